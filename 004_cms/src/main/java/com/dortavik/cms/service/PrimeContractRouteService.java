/*
 * Declares the prime contract route operations: CRUD by route code, single and bulk status
 * transitions, selection of routes to expire, force-expire or activate, overlap checks, paginated
 * search, and route lookups for indents, recommendations, failed trips and tagging. Routes belong
 * to a ClientContract, and several methods tie route state to contract events. These include force
 * expiry at a base time, cloning routes between contracts, and status updates when a cloned
 * contract activates. Only save carries @Transactional at the interface level.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ClientRouteInfoDTO;
import com.dortavik.cms.dtos.IndentPrimeContractRouteDTO;
import com.dortavik.cms.dtos.PilotAppInfoResponseDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoRequestDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoResponseDTO;
import com.dortavik.cms.dtos.RouteDetailsDTO;
import com.dortavik.cms.dtos.RouteExtensionParamDTO;
import com.dortavik.cms.dtos.RouteInfoDto;
import com.dortavik.cms.dtos.RouteRecommendationRequestDTO;
import com.dortavik.cms.dtos.RouteRecommendationResponseDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.response.PaginatedResponse;

import dto.ContractRouteDTO;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.data.util.Pair;
import org.springframework.transaction.annotation.Transactional;

public interface PrimeContractRouteService {
  // CRUD Interface methods

  List<PrimeContractRouteRequestDTO> getAllContractRoutes(String contractCode);

  /**
   * Takes a list of contract ids as Longs, unlike getUnexpiredRoutesOfContract, which takes the
   * ClientContract entity.
   */
  List<PrimeContractRoute> getRoutesToForceExpire(List<Long> clientContractId);

  List<PrimeContractRoute> getUnexpiredRoutesOfContract(ClientContract clientContract);

  /**
   * Needs a base DateTime alongside the contract, and returns a String-to-Long map rather than the
   * updated routes.
   */
  Map<String, Long> updateForceExpiryOfRoutes(ClientContract clientContract,
      DateTime baseTime);

  PrimeContractRouteRequestDTO getPrimeContractRoute(String code);

  PrimeContractRouteRequestDTO createPrimeContractRoute(PrimeContractRouteRequestDTO requestEntity);

  PrimeContractRouteRequestDTO updatePrimeContractRoute(String code,
      PrimeContractRouteRequestDTO requestEntity);

  /**
   * Returns a boxed Boolean, so the type permits null besides true and false.
   */
  Boolean removeContractRoute(String code);

  /**
   * Both status methods return a StateTransitionResponseCode. This one works from a route code,
   * while updateRouteStatus takes the loaded route, its ClientContract and an updatedBy string.
   */
  StateTransitionResponseCode changePrimeContractRouteStatus(String code,
      PrimeContractRouteStatus status);

  StateTransitionResponseCode updateRouteStatus(PrimeContractRouteStatus status,
      PrimeContractRoute primeContractRoute,
      ClientContract contract, String updatedBy);

  /**
   * The bulk status change returns a list of raw Pair, so the compiler does not check its element
   * types.
   */
  List<Pair> changeListOfPrimeContractRouteStatus(List<String> routeCodes,
      PrimeContractRouteStatus status);

  /**
   * Takes a list of statuses, whereas the expiry-range query below takes a single status; both
   * bound their window with DateTime values.
   */
  List<PrimeContractRoute> getPrimeContractRouteByStatusInAndLastUpdatedTimestampRange(
      List<PrimeContractRouteStatus> statuses,
      DateTime occuringAfter,
      DateTime occuringBefore);

  List<RouteDetailsDTO> getAllPrimeContractRouteDetailsByMatchingRoute(String query);

  List<PrimeContractRoute> getPrimeContractRouteByStatusAndExpiryDateRange(
      PrimeContractRouteStatus status, DateTime validFrom,
      DateTime validTill);

  /**
   * These three selectors take no arguments, unlike the MicroMarketService counterparts, which
   * take a DateTime.
   */
  List<PrimeContractRoute> getToBeExpiredPrimeContractRoutes();

  List<PrimeContractRoute> getForceExpiredPrimeContractRoutes();

  List<PrimeContractRoute> getToBeActivatedPrimeContractRoutes();

  /**
   * The contractExpired flag passes the owning contract's expiry state together with the route.
   */
  void checkForAutoStateChange(PrimeContractRoute primeContractRoute, boolean contractExpired);

  /**
   * Combines a contract code with trip type, route detail hash, freight type and status lists,
   * route code and vehicle type, and returns a PaginatedResponse. Page and size are boxed
   * Integers.
   */
  PaginatedResponse<PrimeContractRouteRequestDTO> getAllContractRoutesAndSearch(String contractCode,
      TripType tripType, String routeDetailHash,
      List<FreightType> freightType,
      List<PrimeContractRouteStatus> statuses,
      String routeCode, String vehicleType, Integer page, Integer size);

  /**
   * Keyed by PrimeContractRouteStatus with Long values, for the contract identified by its numeric
   * id.
   */
  Map<PrimeContractRouteStatus, Long> getPrimeContractRouteStatusMap(Long contractId);

  /**
   * Takes a forward route and a return route together, plus the list of statuses treated as
   * applicable.
   */
  void overlappingRoutesHandling(PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute,
      List<PrimeContractRouteStatus> applicableStatuses);

  @Transactional
  PrimeContractRoute save(PrimeContractRoute primeContractRoute);

  /**
   * Checks overlap for a request DTO and returns a list of strings, while the variant below takes
   * a list of active route codes and returns a String-to-list map.
   */
  List<String> checkOverlappingRouteExistWithDTO(PrimeContractRouteRequestDTO routeRequestDTO);

  Map<String, List<String>> checkOverlappingRouteExistWithCode(List<String> activeRouteCodes);

  /**
   * Indent lookups come in two shapes: a list of PrimeIndentInfoDTO in and
   * IndentPrimeContractRouteDTO out, or one PrimeIndentInfoRequestDTO in and a
   * PrimeIndentInfoResponseDTO list out.
   */
  List<IndentPrimeContractRouteDTO> getContractRouteForIndents(
      List<PrimeIndentInfoDTO> indentInfos);

  List<PrimeIndentInfoResponseDTO> getRouteInfoForIndents(
      PrimeIndentInfoRequestDTO requestDTO);

  PaginatedResponse<ClientRouteInfoDTO> getClientRouteInfo(Integer page, Integer size);

  List<RouteRecommendationResponseDTO> getRouteRecommendation(
      List<RouteRecommendationRequestDTO> requestDTOs);

  /**
   * Matches on a hash string and a placement time given as a Long.
   */
  List<String> searchPrimeContractRouteForFailedTrips(String hash, Long placementTime);

  /**
   * filterRouteType is a boxed Boolean, so the type permits null.
   */
  List<RouteDetailsDTO> getAllPrimeContractRouteDetails(String contractRouteCode, Boolean filterRouteType);

  List<RouteInfoDto> getRouteInfoOfRouteIds(List<String> routeIds);

  List<ContractRouteDTO> getRouteAndContract(List<String> routeIds);

  void readContractRouteForDownloadValidation(String contractCode, TripType tripType);

  /**
   * Shares the contract code and TripType with the validation call above; only this one takes a
   * recipient.
   */
  void readContractRoutesForDownload(final String contractCode, final TripType tripType,
      final String recipient);

  /**
   * Takes the source contract and its clone as separate ClientContract arguments.
   */
  void cloneRoutes(final ClientContract original,
      final ClientContract cloned);

  /**
   * Pairs the expired contract with its clone, the same two-contract shape that cloneRoutes uses.
   */
  void updateRouteStatusOnClonedContractActivation(final ClientContract expiredContract,
      final ClientContract clonedContract);

  PilotAppInfoResponseDTO getPilotAppInfo(final String routeCode);

  /**
   * Takes a route code and a trip start time as a Long, and returns a single String.
   */
  String suggestContractRouteForTagging(String contractRouteCode, Long tripStartTimestamp);

  /**
   * Returns a list of strings for a contract code and a RouteExtensionParamDTO.
   */
  List<String> extendRoutes(String contractCode, RouteExtensionParamDTO requestDTO);
}
