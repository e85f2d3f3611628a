/*
 * Exposes REST endpoints under /clientcontracts for reading, creating, cloning, updating,
 * filtering and changing the status of client contracts. It also serves overlap lookup,
 * invoice-setting sync, VAS validity, pincode serviceability, ODA/OPA category and
 * reference/MM-code backfills. Each handler binds path, query, header and body values, may gate
 * the call through hasAccess, and delegates to ClientContractHelperService or
 * ClientContractService. Results are wrapped in Response, except the filter listing, which returns
 * the service's PaginatedResponse directly. For its role check, the single-contract read takes the
 * service type from the loaded contract, while the create, clone and filter handlers take it from
 * the Business header.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityRequestDTO;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityResponseDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.VasValidityRequestDTO;
import com.dortavik.cms.dtos.VasValidityResponseDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractHelperService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.finance.zoom.enums.CNMovementType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/clientcontracts")
public class ContractController {

	private static final String AUTHORIZATION_KEY = "Authorization";
	/**
	 * Header whose text Spring binds to the ServiceType enum by constant name, so a value that
	 * names no constant fails binding before the handler runs.
	 */
	private static final String BUSINESS_HEADER_KEY = "Business";

	/**
	 * Serves search, overlap, invoice-sync and VAS checks; the helper service below covers
	 * contract reads and writes, status changes, filtering, serviceability and backfills.
	 */
	@Autowired
	private ClientContractService contractService;

	@Autowired
	private ClientContractHelperService clientContractHelperService;

	private boolean hasAccess(ServiceType serviceType, Role zoomPermission, Role primePermission) {
		return hasAccess(serviceType, zoomPermission, primePermission, null);
	}

	/**
	 * Chooses which role to require from the service type. FTL membership is tested first and
	 * needs primePermission. ZOOM_RETAIL accepts either the consignor role or zoomPermission.
	 * Franchise, corporate, ecommerce and DORTAVIK_AIR need zoomPermission. Any other type falls
	 * through every branch and is denied. Roles are matched by enum constant name against
	 * UserContext's access role set, so a retail user holding only
	 * ROLE_ZOOM_CONSIGNOR_CONTRACT_VIEW passes a view check.
	 */
	private boolean hasAccess(ServiceType serviceType, Role zoomPermission, Role primePermission, Role zoomConsignorPermission) {
		boolean bAccess = false;
		if(ServiceType.getFTLServices().contains(serviceType)){
			bAccess = UserContext.current().getAccessRoleSet().contains(primePermission.name());
		}
		else if(serviceType.equals(ServiceType.ZOOM_RETAIL)){
			bAccess = (UserContext.current().getAccessRoleSet().contains(zoomConsignorPermission.name())
					|| UserContext.current().getAccessRoleSet().contains(zoomPermission.name()));
		}
		//for other zoom services (franchise, corporate, ecommerce), role check will be on basis of zoom-contract specific roles
		else if(serviceType.equals(ServiceType.ZOOM_FRANCHISE) ||
				serviceType.equals(ServiceType.ZOOM_CORPORATE)  ||
				serviceType.equals(ServiceType.ZOOM_ECOMMERCE) || serviceType.equals(ServiceType.DORTAVIK_AIR)){
			bAccess = UserContext.current().getAccessRoleSet().contains(zoomPermission.name());
		}
		return bAccess;
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/{contractCode}", method = RequestMethod.GET )
	public Response<ClientContractDTO> getClientContractById(@PathVariable("contractCode") String code) {
		// The contract is loaded before the access check because the role to require depends on
		// the contract's own service type, which this request does not carry.
		ClientContractDTO dto = clientContractHelperService.getClientContractByCode(code, true);
		if(!hasAccess(dto.getServiceType(),
				Role.ROLE_ZOOM_CONTRACT_VIEW, Role.ROLE_CONTRACT_VIEW, Role.ROLE_ZOOM_CONSIGNOR_CONTRACT_VIEW)) {
			throw new CMSException("Cannot access the required resource!");
		}
		return new Response<>(dto);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "", method = RequestMethod.POST )
	public Response<ClientContractDTO> createClientContract(@RequestBody ClientContractDTO clientContractDTO,
															@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) {
		// Maker roles are required, and the Business header, not the body, decides which one the
		// check uses.
		if(!hasAccess(serviceType, Role.ROLE_ZOOM_CONTRACT_MAKER, Role.ROLE_CONTRACT_MAKER, Role.ROLE_ZOOM_CONSIGNOR_CONTRACT_MAKER)) {
			throw new CMSException("Access denied for this service type!");
		}
		return new Response<>(clientContractHelperService.createClientContract(clientContractDTO, serviceType));
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/duplicate/{contractcode}", method = RequestMethod.POST )
	public void cloneClientContract(@RequestBody ClientContractDTO clientContractDTO,
									@PathVariable("contractcode") String contractCode,
									@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) {
		// Cloning needs the same maker roles as creation; the source contract code comes from the
		// path and the new contract's data from the body.
		if(!hasAccess(serviceType, Role.ROLE_ZOOM_CONTRACT_MAKER, Role.ROLE_CONTRACT_MAKER, Role.ROLE_ZOOM_CONSIGNOR_CONTRACT_MAKER)) {
			throw new CMSException("Access denied for this service type!");
		}
		clientContractHelperService.cloneClientContract(contractCode, clientContractDTO, serviceType);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/{contractCode}", method = RequestMethod.PUT )
	public Response<ClientContractDTO> updateClientContract(@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
															@PathVariable("contractCode") String contractCode,
															@RequestBody ClientContractDTO clientContractDTO) {
		// A body whose code is missing or differs from the path is rejected, so path and body
		// always name the same contract; PUT /clientcontracts/C1 with body code C2 throws before
		// any update.
		if(clientContractDTO.getCode() == null || !contractCode.equals(clientContractDTO.getCode())) {
			throw new CMSException("Something went wrong. Please refresh and try again!");
		}
		return new Response<>(clientContractHelperService.updateClientContract(contractCode, clientContractDTO, serviceType));
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/{contractCode}/changestatus", method = RequestMethod.POST )
	public Response<StateTransitionResponseCode> changeStatusOfClientContractsById(@PathVariable("contractCode") String contractCode,
																				   @RequestParam("tostatus") ContractStatus toStatus,
																			 	   @RequestParam(value = "comment", required = false) String comment) {
		// The helper service performs the transition and supplies the outcome code; the comment is
		// optional and passed through as given, possibly null.
		return new Response<>(clientContractHelperService.changeStatus(contractCode, toStatus, comment));
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "", method = RequestMethod.GET)
	public PaginatedResponse<ClientContractDTO> getContractByFilters(@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
																	 @RequestParam(value = "clientcode", required = false) String clientCode,
																	 @RequestParam(value = "parentcode", required = false) String parentCode,
																	 @RequestParam(value = "statuses", required = false) List<ContractStatus> statuses,
																	 @RequestParam(value = "codepattern", required = false) String codePattern,
																	 @RequestParam(value = "zoomconsignorcodes", required = false) List<String> zoomConsignorCodes,
																	 @RequestParam(value = "page", defaultValue = "1") Integer page,
																	 @RequestParam(value = "size", defaultValue = "20") Integer size) {
		// Paging defaults to page 1 with 20 rows, and every filter is optional and passed through
		// unchanged, including absent lists.
		if(!hasAccess(serviceType, Role.ROLE_ZOOM_CONTRACT_VIEW, Role.ROLE_CONTRACT_VIEW, Role.ROLE_ZOOM_CONSIGNOR_CONTRACT_VIEW)) {
			throw new CMSException("Access denied for this service type!");
		}
		return clientContractHelperService.getPaginatedContractsByFilters(clientCode, parentCode, statuses, serviceType, codePattern,
																zoomConsignorCodes, page, size);
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/search", method = RequestMethod.GET)
	public Response<List<String>> search(@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
										 @RequestParam("pattern") String pattern) {
		// Delegates the pattern and the header service type, and returns the service's list of
		// strings as is.
		return new Response<>((contractService.searchByContractCode(pattern, serviceType)));
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/overlapped", method = RequestMethod.GET)
	public Response<List<String>> getOverlappingContracts(@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
														  @RequestParam("clientCode") String clientCode,
														  @RequestParam(value = "retailtype", required = false) String retailtype,
														  @RequestParam(value = "cnmovementtype", required = false) String cnMovementType,
														  @RequestParam(value = "fallbackstandardrate", required = false) String fallbackStandardRate,
														  @RequestParam(value = "zoommmcode", required = false) String zoomMMCode,
														  @RequestParam(value = "zoomconsignorcode", required = false) String zoomConsignorCode,
														  @RequestParam("activationtimestamp") Long activationTimestamp,
														  @RequestParam("expirytimestamp") Long expiryTimestamp) {
		// An absent or empty movement type is replaced by the name of CNMovementType.FORWARD
		// before the overlap query.
		if(StringUtils.isEmpty(cnMovementType)){
			cnMovementType = CNMovementType.FORWARD.name();
		}
		// The two Long timestamps become Joda DateTime values read as milliseconds since the
		// epoch; for example 1000 becomes one second after the epoch, in the default time zone.
		return new Response<>(contractService.getOverlappedContracts(clientCode, serviceType, retailtype, zoomMMCode, zoomConsignorCode,
				cnMovementType, fallbackStandardRate,
				new DateTime(activationTimestamp), new DateTime(expiryTimestamp)));
	}

	@RequestMapping(value = "/{code}/invoice-settings/sync", method = RequestMethod.POST)
	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	public Response<String> syncInvoiceSettings(@PathVariable("code") String contractCode){
		// Success yields "SUCCESS". Any exception runs the service's error handler for this
		// contract and then yields a normal Response whose text is "FAILED :- " plus the exception
		// message.
		try{
			contractService.syncInvoiceSettingsForActiveContract(contractCode);
			return new Response<>("SUCCESS");
		}
		catch (Exception e){
			// If this handler throws, its exception leaves the method and no FAILED text is
			// returned.
			contractService.handleInvoiceSettingSyncError(contractCode);
			return new Response<>("FAILED :- " + e.getMessage());
		}
	}

	@RequestMapping(value = "/vas-validity", method = RequestMethod.POST)
	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	public Response<VasValidityResponseDTO> checkVasValidity(@RequestBody VasValidityRequestDTO vasValidityRequestDTO) {
		/*
		  Service type for the "ERETL" client code is overridden and passed as "ZOOM_CORPORATE".
		*/
		if(vasValidityRequestDTO != null && "ERETL".equals(vasValidityRequestDTO.getClientCode())){
			// The caller's DTO is changed in place before delegation; a null request skips this
			// branch and is passed on as null.
			vasValidityRequestDTO.setServiceType(ServiceType.ZOOM_CORPORATE.name());
		}
		return new Response<>(contractService.checkVasValidity(vasValidityRequestDTO));
	}

	@PostMapping(value = "/serviceability")
	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	public Response<BulkPincodeServiceabilityResponseDTO> getBulkPincodeServiceability(@RequestBody BulkPincodeServiceabilityRequestDTO
																							  bulkPincodeServiceabilityRequestDTO) {
		// The request DTO goes to the helper service unchanged.
		return new Response<> (clientContractHelperService.getBulkPincodeServiceability(bulkPincodeServiceabilityRequestDTO));
	}

	/*
	 * Sets reference numbers and MM codes for the contracts in the given range
	 */
	@PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
	@RequestMapping(value = "/reference", method = RequestMethod.POST)
	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	public Response setReferenceAndMmCodes(@RequestParam(value = "from", required = false, defaultValue = "0") Integer from,
										   @RequestParam(value = "to", required = false) Integer to,
										   @RequestParam(value = "size", required = false, defaultValue = "100") Integer size) {
		// from defaults to 0 and size to 100, while to stays null when omitted; only holders of
		// ROLE_COMPASS_DEV_ACTION reach this call.
		clientContractHelperService.setReferenceAndMmCodes(from, to, size);
		// Returns an empty Response with no payload.
		return new Response<>();
	}

	/*
	 * Sets reference numbers and MM codes for the supplied contract codes
	 */
	@PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
	@RequestMapping(value = "/reference/codes", method = RequestMethod.POST)
	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	public Response setReferenceAndMmCodes(@RequestBody List<String> contractCodes) {
		// Same backfill as the range variant, but for the listed codes, under the same authority.
		clientContractHelperService.setReferenceAndMmCodes(contractCodes);
		return new Response<>();
	}

	@ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
	@RequestMapping(value = "/oda-opa/{contractCode}", method = RequestMethod.POST)
	public Response<Pair<String, String>> getOdaOpaCategory(@PathVariable("contractCode") String contractCode) {
		// Answers a POST that takes no body and returns the pair the helper service computes for
		// the contract code.
		return new Response<>(clientContractHelperService.getOdaOpaCategory(contractCode));
	}

}
