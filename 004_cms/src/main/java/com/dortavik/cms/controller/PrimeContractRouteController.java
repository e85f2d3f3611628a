package com.dortavik.cms.controller;

import com.dortavik.cms.annotation.ValidatePayload;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ClientRouteInfoDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoRequestDTO;
import com.dortavik.cms.dtos.RouteDetailsDTO;
import com.dortavik.cms.dtos.RouteExtensionParamDTO;
import com.dortavik.cms.dtos.RouteRecommendationRequestDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import dto.ContractRouteDTO;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/primecontractroutes")
public class PrimeContractRouteController {

  private static final String AUTHORIZATION_KEY = "Authorization";
  private static final String BUSINESS_HEADER_KEY = "Business";
  @Autowired
  private PrimeContractRouteService primeContractRouteService;

  /**
   * This Api for reading the prime contract route details.
   *
   * @param primeContractRouteCode Request data containing the particulars of contract Route.
   * @return PrimeContractRouteRequestDTO Response with the requested details.
   */
  @RequestMapping(value = "/{code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<PrimeContractRouteRequestDTO> getPrimeContractRoutesByContractRouteId
  (@PathVariable("code") String primeContractRouteCode) {

    PrimeContractRouteRequestDTO pCRTTDTO = primeContractRouteService.
        getPrimeContractRoute(primeContractRouteCode);
    if (pCRTTDTO == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("%s not found", "Route"));
    }
    return new Response<>(pCRTTDTO);
  }

  /**
   * This Api for reading the prime contract route details with contractcode.
   *
   * @param primeContractCode Request data containing the particulars of contract.
   * @return List Response with the requested details.
   */
  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List> getAllPrimeContractRoutesByContractId
  (@RequestParam("contractcode") String primeContractCode) {
    return new Response<>(primeContractRouteService.getAllContractRoutes(primeContractCode));
  }

  /**
   * This Api for reading the prime contract route details with contractcode and other parameters
   *
   * @param primeContractCode Request data containing the particulars of contract.
   * @param routeCode         routeCode is searchString to search in route code
   * @param pageNumber        search page number
   * @param pageSize          searchResultsPerPage Size
   * @param tripType          triptype condition
   * @param vehicleType       vehicle condition
   * @param routeDetailHash   hash condition
   * @param freightTypeList   freight condition
   * @param statusList        status condition
   * @return PaginatedResponse<PrimeContractRouteRequestDTO> Response containing list of
   * the requested route details wrapped with pagination info
   */
  @RequestMapping(value = "/search", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public PaginatedResponse<PrimeContractRouteRequestDTO> getAllPrimeContractRoutesByContractIdAndSearch
  (@RequestParam("contractcode") String primeContractCode,
      @RequestParam(value = "routecode", required = false) String routeCode,
      @RequestParam(value = "page", defaultValue = "1") Integer pageNumber,
      @RequestParam(value = "size", defaultValue = "5") Integer pageSize,
      @RequestParam(value = "triptype", required = false) TripType tripType,
      @RequestParam(value = "vehicletype", required = false) String vehicleType,
      @RequestParam(value = "routedetailhash", required = false) String routeDetailHash,
      @RequestParam(value = "freighttype", required = false) List<FreightType> freightTypeList,
      @RequestParam(value = "status", required = false) List<PrimeContractRouteStatus> statusList) {

    pageNumber = (pageNumber >= 1) ? pageNumber : 1;
    pageSize = (pageSize >= 1 && pageSize <= 100) ? pageSize : 5;
    return primeContractRouteService.getAllContractRoutesAndSearch(primeContractCode, tripType,
        routeDetailHash, freightTypeList, statusList, routeCode, vehicleType, pageNumber, pageSize);
  }

  /**
   * This above api is used for create prime contract route.
   *
   * @param primeContractRouteRequestDTO Request data containing the particulars of prime
   * contract Route.
   * @param bindingResult        bindingResult for processing.
   * @return PrimeContractRouteRequestDTO Response with the requested details.
   */
  @PreAuthorize(value = "hasAuthority('ROLE_ROUTE_MAKER')")
  @RequestMapping(value = "", method = RequestMethod.POST)
  @ValidatePayload
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<PrimeContractRouteRequestDTO> createPrimeContractRoute(@Valid
  @RequestBody PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      BindingResult bindingResult) {

    return new Response<>(primeContractRouteService.
        createPrimeContractRoute(primeContractRouteRequestDTO));
  }

  /**
   * This Api for updating the prime contract route details.
   *
   * @param primeContractCode contract route code of the route to update.
   * @return PrimeContractRouteRequestDTO Response with the updated prime contract route details
   */
  @PreAuthorize(value = "hasAnyAuthority('ROLE_ROUTE_MAKER', 'ROLE_ROUTE_CHECKER_2')")
  @RequestMapping(value = "update", method = RequestMethod.PUT)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<PrimeContractRouteRequestDTO> updatePrimeContractRoute
  (@RequestParam("contractroutecode") String primeContractCode,
      @RequestBody PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {

    PrimeContractRouteRequestDTO pCRTTDTO = primeContractRouteService.
        updatePrimeContractRoute(primeContractCode, primeContractRouteRequestDTO);

    if (pCRTTDTO == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("%s not found", "Route"));
    }
    return new Response<>(pCRTTDTO);
  }

  /**
   * This Api for reading the prime contract route details.
   *
   * @param primeContractCode       contractroutecode.
   * @param onlyUsedForRouteCreated filter on route type
   * @return List of object Response with the requested details.
   */
  @RequestMapping(value = "/details", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List<RouteDetailsDTO>> getAllPrimeContractRouteDetails
  (@RequestParam("contractroutecode") String primeContractCode,
      @RequestParam(value = "filterroutetype", required = false, defaultValue = "false")
          Boolean onlyUsedForRouteCreated) {
    return new Response<>(primeContractRouteService.
        getAllPrimeContractRouteDetails(primeContractCode, onlyUsedForRouteCreated));
  }

  /**
   * This Api for reading the prime contract route details by matching route
   *
   * @param primeContractCode contractroutecode.
   * @return List of object Response with the requested details
   */
  @RequestMapping(value = "/details/v2", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List<RouteDetailsDTO>> getAllPrimeContractRouteDetailsByMatchingRoute
  (@RequestParam("contractroutecode") String primeContractCode) {
    return new Response<>(primeContractRouteService.
        getAllPrimeContractRouteDetailsByMatchingRoute(primeContractCode));
  }

  /**
   * This above api is used for updating status of contract routes.
   *
   * @param primeContractRouteCodeList contractroutecode.
   * @param to status to be changed into
   * @return List Response with the updated details.
   */
  @RequestMapping(value = "/changestatus", method = RequestMethod.PUT)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List> approvePrimeContractRoutesById
  (@RequestParam("primecontractroutecodelist") List<String> primeContractRouteCodeList,
      @RequestParam("tostatus") PrimeContractRouteStatus to) {
    //Start change status of all route
    return new Response<>(primeContractRouteService.
        changeListOfPrimeContractRouteStatus(primeContractRouteCodeList, to));
  }

  /**
   * This Api will check existing overlapping route
   *
   * @param primeContractRouteRequestDTO Request data containing the particulars of prime contract
   * @param bindingResult        bindingResult for processing.
   * @return List Response with the overlapping routes.
   */
  @RequestMapping(value = "/checkoverlappingroutes", method = RequestMethod.POST)
  @ValidatePayload
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List> checkOverlappingRoutes(@Valid
  @RequestBody PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      BindingResult bindingResult) {

    return new Response<>(primeContractRouteService.
        checkOverlappingRouteExistWithDTO(primeContractRouteRequestDTO));
  }

  /**
   * This Api will check existing overlapping route
   *
   * @param routeCodes route codes to check
   * @return Map Response with the overlapping routes.
   */
  @RequestMapping(value = "/checkoverlappingroutes/routecodes", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<Map> checkOverlappingMultipleRoutes(@RequestBody List<String> routeCodes) {
    return new Response<>(primeContractRouteService.checkOverlappingRouteExistWithCode(routeCodes));
  }

  /**
   * This Api for reading the prime contract route details
   *
   * @param primeIndentInfoDTOS
   * @return List of object Response with the indent details.
   */
  @RequestMapping(value = "/indentsContractRoute", method = RequestMethod.POST)
  public Response<List> getPrimeContractForIndents(
      @RequestBody List<PrimeIndentInfoDTO> primeIndentInfoDTOS) {
    return new Response<>(primeContractRouteService.getContractRouteForIndents(primeIndentInfoDTOS));
  }

  /**
   * This Api for giving route info for prime indents
   *
   * @param primeIndentInfoDTO
   * @return List of object Response with the indent details.
   */
  @RequestMapping(value = "/indentinfo", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List> getRouteInfoForIndents(
      @RequestBody PrimeIndentInfoRequestDTO primeIndentInfoDTO) {
    return new Response<>(primeContractRouteService.getRouteInfoForIndents(primeIndentInfoDTO));
  }



  /**
   * This Api returns paginated client route info.
   *
   * @param page page number
   * @param size page size
   * @return PaginatedResponse of client route info.
   */
  @RequestMapping(value = "/client-route-info", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public PaginatedResponse<ClientRouteInfoDTO> getClientRouteInfo
  (@RequestParam(value = "page", defaultValue = "1") Integer page,
      @RequestParam(value = "size", defaultValue = "200") Integer size) {
    return primeContractRouteService.getClientRouteInfo(page, size);
  }

  /**
   * This Api for give route recommendation
   * @param routeRecommendationRequestDTOList
   * @return List object Response with the route details.
   */
  @RequestMapping(value = "/route-recommendation", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List> getRouteRecommendation(
      @RequestBody List<RouteRecommendationRequestDTO> routeRecommendationRequestDTOList) {
    return new Response<>(primeContractRouteService.getRouteRecommendation(
        routeRecommendationRequestDTOList));
  }

  /**
   * This Api is used to get all route information
   * @param routeCodes
   * @return List Response with the route information.
   */
  @RequestMapping(value = "/all-route-info", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List> getRouteInfoList(@RequestParam List<String> routeCodes) {
    return new Response<>(primeContractRouteService.getRouteInfoOfRouteIds(routeCodes));
  }

  /**
   * This Api will return list of routes and respective contract information.
   *
   * @param primeContractRouteCodes
   * @return List<ContractRouteDTO> list of route and contract information.
   */
  @RequestMapping(value = "/client-contract", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List<ContractRouteDTO>> getRouteAndContract(@RequestParam(value = "routecodes")
      List<String> primeContractRouteCodes) {
    if (CollectionUtils.isEmpty(primeContractRouteCodes)) {
      throw new CMSException("Route codes are required.");
    }
    return new Response<>(primeContractRouteService.getRouteAndContract(primeContractRouteCodes));
  }


  /**
   * This Api for downloading contract route details.
   *
   * @param primeContractCode Request data containing the particulars of contract.
   * @param tripType        trip type .
   */
  @RequestMapping(value = "/{contract-code}/download/{trip-type}", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public void readContractRouteForDownload
  (@PathVariable(value = "contract-code") String primeContractCode,
      @PathVariable(value = "trip-type") TripType tripType) {
    primeContractRouteService.readContractRouteForDownloadValidation(primeContractCode, tripType);
    primeContractRouteService.readContractRoutesForDownload(primeContractCode,tripType,
        UserContext.current().getEmail());
  }

  /**
   * This above api is used for extending routes
   *
   * @param contractCode
   * @param routeExtensionParamDTO
   * @return list of route.
   */
  @RequestMapping(value = "/extend/{contract-code}",method = RequestMethod.PUT)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<List<String>> extendExistingRoutes(@PathVariable(value = "contract-code")
      String contractCode, @RequestBody RouteExtensionParamDTO routeExtensionParamDTO) {
    return new Response<>(primeContractRouteService.extendRoutes(contractCode,
        routeExtensionParamDTO));
  }

}
