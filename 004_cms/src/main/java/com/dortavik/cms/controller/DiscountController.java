/*
 * Exposes REST endpoints under /discounts for creating, updating, changing the status of, listing
 * and checking the applicability of discounts, and for listing discount components. Each handler
 * binds request values and delegates to DiscountService. Spring's @PreAuthorize checks roles
 * before the create, update, status and list handlers run. Create and update share one upsert call
 * and differ only in its boolean flag.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.DiscountComponent;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.DiscountDTO;
import com.dortavik.cms.dtos.DiscountInfoDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.DiscountService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/discounts")
public class DiscountController {

	private static final String AUTHORIZATION_KEY = "Authorization";

	@Autowired
	private DiscountService discountService;

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "", method = RequestMethod.POST )
	@PreAuthorize("hasAuthority('ROLE_DISCOUNT_MAKER')")
	public Response<DiscountDTO> upsert(@RequestBody DiscountDTO discountDTO) {
		// The true flag marks the create path; the PUT handler calls the same method with false.
		DiscountDTO discount = discountService.upsert(discountDTO, true);
		return new Response<>(discount);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/{id}", method = RequestMethod.PUT )
	@PreAuthorize("hasAnyAuthority('ROLE_DISCOUNT_MAKER', 'ROLE_DISCOUNT_CHECKER')")
	public Response<DiscountDTO> upsert(@PathVariable("id") Long id,
										@RequestBody DiscountDTO discountDTO) {
		// Path id and body id must match. PUT /discounts/7 with body id 8, or with a body that has
		// no id, fails with BAD_REQUEST before the service is called.
		if(id == null || !id.equals(discountDTO.getId())) {
			throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"Something wrong with the request. Refresh and try again!");
		}
		DiscountDTO discount = discountService.upsert(discountDTO, false);
		return new Response<>(discount);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/change-statuses", method = RequestMethod.POST )
	@PreAuthorize("hasAnyAuthority('ROLE_DISCOUNT_MAKER', 'ROLE_DISCOUNT_CHECKER')")
	public Response<Map<String, String>> changeStatus(@RequestParam("ids") List<Long> ids,
													 @RequestParam("tostatus") DiscountStatus toStatus,
													 @RequestParam(value = "comments", required = false) String comments) {
		// Several discounts change status in one call, and the service's string-to-string map is
		// returned unchanged.
		Map<String, String> responseMap = discountService.changeStatuses(ids, toStatus, comments);
		return new Response<>(responseMap);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "", method = RequestMethod.GET)
	@PreAuthorize("hasAuthority('ROLE_DISCOUNT_VIEW')")
	public PaginatedResponse<DiscountDTO> get(@RequestParam(value = "code", required = false) List<String> codes,
											  @RequestParam(value = "type", required = false) DiscountType type,
											  @RequestParam(value = "page", defaultValue = "1") Integer pageNumber,
											  @RequestParam(value = "size", defaultValue = "5") Integer pageSize,
											  @RequestParam(value = "effectiveFrom", required = false) Long effectiveFrom,
											  @RequestParam(value = "effectiveTo", required = false) Long effectiveTo,
											  @RequestParam(value = "statuses", required = false) List<DiscountStatus> statuses) {
		// Page defaults to 1 with 5 rows. effectiveFrom and effectiveTo stay raw Long values, and
		// every filter may be null. The service takes the dates and statuses before the paging
		// values, unlike the order of this method's parameters.
		return discountService.getDiscounts(codes, type, effectiveFrom, effectiveTo, statuses, pageNumber, pageSize);

	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/{code}/applicable", method = RequestMethod.GET)
	public Response<DiscountInfoDTO> checkApplicability(@PathVariable("code") String code) {
		// The service's result for the code in the path is returned as is.
		DiscountInfoDTO discountInfoDTO = discountService.checkApplicability(code);
		return new Response<>(discountInfoDTO);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/components", method = RequestMethod.GET)
	public Response<List<DiscountComponent>> getDiscountComponents() {
		// The component list comes straight from the service.
		return new Response<>(discountService.getDiscountComponents());
	}
}
