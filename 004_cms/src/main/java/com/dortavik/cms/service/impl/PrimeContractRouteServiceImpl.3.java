package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.CollectionServiceClient;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ClientRouteInfoDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoRequestDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoResponseDTO;
import com.dortavik.cms.dtos.RouteInfoDto;
import com.dortavik.cms.dtos.RouteRecommendationRequestDTO;
import com.dortavik.cms.dtos.RouteRecommendationResponseDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Resolves contract routes for prime indents, for client route listings and for route
 * recommendations with charges, using routes whose status is ACTIVE or APPROVED (ACTIVE or EXPIRED
 * for failed trips).
 */
@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

  private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

  @Autowired
  private PrimeContractRouteRepository primeContractRouteRepository;

  @Autowired private ClientContractService clientContractService;

  @Autowired private ClientService clientService;

  @Autowired private ICacheFactory cacheFactory;

  @Autowired private CollectionServiceClient collectionServiceClient;

  @Override
  public List<PrimeIndentInfoResponseDTO> getRouteInfoForIndents(PrimeIndentInfoRequestDTO primeIndentInfoDTO) {
    ServiceType serviceType = CommonUtils.getServiceType(primeIndentInfoDTO.getClientType());
    TripType tripType = CommonUtils.convertPrimeTripType(primeIndentInfoDTO.getTripType());
    FreightType freightType = CommonUtils.convertPrimeFreightType(primeIndentInfoDTO.getTripType());
    Client client = clientService.getClientByCode(primeIndentInfoDTO.getCmsClientCode());
    if (client == null) {
      log.info("Client does not exist for client code = {}", primeIndentInfoDTO.getCmsClientCode());
      // An unknown client code yields null, not an empty list.
      return null;
    }
    // valueOf throws if the state code is not a ClientStatus constant. PENDING, INACTIVE and
    // REJECTED clients are refused, and every other status falls through to the credit check.
    switch (ClientStatus.valueOf(client.getState().getCode())) {
      case PENDING:
      case INACTIVE:
      case REJECTED:
        {
          log.info(
              "Client: {} is {}. No indents can be raised",
              client.getCode(),
              client.getState().getCode());
          throw new CMSException(
              ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Client is in " + client.getState().getCode() + " state." + "please reach out to Finance team.");
        }
    }
    // A service halted for a credit-limit breach blocks indents even when the client state allows
    // them.
    Boolean isDisabled = collectionServiceClient.isServiceDisabled(client.getCode(),
        serviceType.name()).getResponse();
    if (isDisabled) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "The clients' services have been halted due to a breach in the credit limits. Please contact the Finance team for further actions.");
    }
    List<PrimeIndentInfoResponseDTO> primeIndentInfoResponseDTOs = new ArrayList<>();

    // The trailing % makes this a prefix match: any route hash that starts with the client code,
    // "_" and the service type name.
    String contractRouteHash = client.getCode() + "_" + serviceType.name() + "%";
    // Route lookup is restricted to the client's ACTIVE or APPROVED contracts of this service
    // type. An empty result is refused before any route query runs.
    List<BigInteger> approvedContractIds =
        clientContractService.getContractIdsByClientCodeAndStatusAndServiceType(
            client.getCode(),
            Lists.newArrayList(ContractStatus.ACTIVE, ContractStatus.APPROVED),
            serviceType);

    if (CollectionUtils.isEmpty(approvedContractIds)) {
      log.info("Client: {} has no active/ approved contracts. No indents can be raised", client.getCode());
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Contract for this customer is not active. Please reach out to Finance team to get the contract activated in "
              + "Compass before raising indents");
    }

    List<PrimeContractRoute> primeContractRoutes =
        primeContractRouteRepository.findByContractRouteHashLikeAndStatusInAndTripTypeAndVehicleTypeAndFreightTypeAndContractIdInAndIsActiveIsTrue(
                contractRouteHash,
            Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED),
            tripType,
            getVehicleId(primeIndentInfoDTO),
            freightType,
            approvedContractIds);
    if (primeContractRoutes == null || primeContractRoutes.isEmpty()) {
      log.info(
          "No Contract Routes found for client {}, vehicle type {}, trip type {}",
          primeIndentInfoDTO.getCmsClientCode(),
          primeIndentInfoDTO.getVehicleType(),
          primeIndentInfoDTO.getTripType());
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No contract route available, please reach out to Finance Team to get the contract route created in Compass");
    }
    HashMap<Long, PrimeContractRoute> forwardTripMap = new HashMap<>();
    HashMap<Long, PrimeContractRoute> returnTripMap = new HashMap<>();
    // For round trips, a route that has a roundTripRefId is a forward leg and a route without one
    // is a return leg. Both maps are keyed by route id so a forward leg can find its return leg
    // through that ref id. For any other trip type every route is treated as a forward leg.
    createForwardAndRoundTripMap(primeContractRoutes, tripType, forwardTripMap, returnTripMap);

    for (PrimeContractRoute forwardContractRoute : forwardTripMap.values()) {
      PrimeIndentInfoResponseDTO primeIndentInfoResponseDTO =   new PrimeIndentInfoResponseDTO();
      RouteInfoDto forwardRouteInfo = RouteInfoDto.builder()
              .contractRouteCode(forwardContractRoute.getCode())
              .routeEffectiveDate(forwardContractRoute.getRouteEffectiveDate().getMillis())
              .routeExpiryDate(forwardContractRoute.getRouteExpiryDate().getMillis())
              .freightCharges(forwardContractRoute.getFreightCharges())
              .build();

      // Without route details the DTO gets no forward info but is still added to the response.
      if (forwardContractRoute.getPrimeContractRouteDetail() != null) {
        // Sorts the entity's own list in place so node names and codes follow the contract route
        // sequence.
        forwardContractRoute.getPrimeContractRouteDetail().sort(
                Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
        forwardRouteInfo.setNodeNames(forwardContractRoute.getPrimeContractRouteDetail().stream()
                .map(x -> x.getContractNodeName())
                .collect(Collectors.toList()));
        forwardRouteInfo.setNodeCodes(forwardContractRoute.getPrimeContractRouteDetail().stream()
                .map(x -> x.getContractNodeCode())
                .collect(Collectors.toList()));
        primeIndentInfoResponseDTO.setForwardRouteInfo(forwardRouteInfo);
      }

      // A forward leg whose return leg is missing from the results still goes into the response,
      // without return info.
      if (forwardContractRoute.getRoundTripRefId() != null) {
        PrimeContractRoute returnContractRoute = returnTripMap.get(forwardContractRoute.getRoundTripRefId());
        if (returnContractRoute != null) {
            RouteInfoDto returnRouteInfo = RouteInfoDto.builder()
                  .contractRouteCode(returnContractRoute.getCode())
                  .routeEffectiveDate(returnContractRoute.getRouteEffectiveDate().getMillis())
                  .routeExpiryDate(returnContractRoute.getRouteExpiryDate().getMillis())
                  .freightCharges(returnContractRoute.getFreightCharges())
                  .build();
            if (returnContractRoute.getPrimeContractRouteDetail() != null) {
              returnContractRoute.getPrimeContractRouteDetail().sort(
                    Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
              returnRouteInfo.setNodeNames(returnContractRoute.getPrimeContractRouteDetail().stream()
                    .map(x -> x.getContractNodeName())
                    .collect(Collectors.toList()));
              returnRouteInfo.setNodeCodes(returnContractRoute.getPrimeContractRouteDetail().stream()
                    .map(x -> x.getContractNodeCode())
                    .collect(Collectors.toList()));
              primeIndentInfoResponseDTO.setReturnRouteInfo(returnRouteInfo);
            }
        }
      }
      primeIndentInfoResponseDTOs.add(primeIndentInfoResponseDTO);
    }
    return primeIndentInfoResponseDTOs;
  }

  private void createForwardAndRoundTripMap(
      List<PrimeContractRoute> primeContractRoutes,
      TripType tripType,
      HashMap<Long, PrimeContractRoute> forwardTripMap,
      HashMap<Long, PrimeContractRoute> returnTripMap) {
    for (PrimeContractRoute primeContractRoute : primeContractRoutes) {
      if (TripType.ROUND_TRIP.equals(tripType)) {
        if (primeContractRoute.getRoundTripRefId() != null) {
          forwardTripMap.put(primeContractRoute.getId(), primeContractRoute);
        } else {
          returnTripMap.put(primeContractRoute.getId(), primeContractRoute);
        }
      } else {
        forwardTripMap.put(primeContractRoute.getId(), primeContractRoute);
      }
    }
  }

  @Override
  public PaginatedResponse<ClientRouteInfoDTO> getClientRouteInfo(Integer page, Integer size) {
    // Page numbers are 1-based here and PageRequest is 0-based, hence page - 1 below. A page below
    // 1 becomes 1.
    page = page < 1 ? 1 : page;
    // A size outside 1..500 falls back to 200, e.g. 0 or 1000 both become 200.
    size = (size >= 1 && size <= 500) ? size : 200;
    List<PrimeContractRouteStatus> validRouteStates = new ArrayList<>();
    validRouteStates.add(PrimeContractRouteStatus.ACTIVE);
    validRouteStates.add(PrimeContractRouteStatus.APPROVED);
    List<PrimeContractRoute> primeContractRoutes =
        primeContractRouteRepository.findByStatusInAndIsActiveIsTrue(
            validRouteStates, new PageRequest(page - 1, size));
    List<Long> contractIds =
        primeContractRoutes.stream()
            .map(route -> route.getContractId())
            .collect(Collectors.toList());
    List<ClientContract> contracts = clientContractService.getContractsByContractIds(contractIds);
    Map<Long, ClientContract> clientContractMap =
        contracts.stream().collect(Collectors.toMap(ClientContract::getId, Function.identity()));
    Map<PrimeContractRoute, ClientContract> routeContractMap = new HashMap<>();
    for (PrimeContractRoute primeContractRoute : primeContractRoutes) {
      ClientContract clientContract = clientContractMap.get(primeContractRoute.getContractId());
      routeContractMap.put(primeContractRoute, clientContract);
    }
    List<ClientRouteInfoDTO> clientRouteInfoDTOs =
        primeContractRoutes.stream()
            .map(
                primeContractRoute ->
                    ClientRouteInfoDTO.builder()
                        .clientCode(routeContractMap.get(primeContractRoute).getClientCode())
                        .nodeCodes(
                            primeContractRoute.getPrimeContractRouteDetail().stream()
                                .map(PrimeContractRouteDetail::getContractNodeCode)
                                .collect(Collectors.toList()))
                        .build())
            .collect(Collectors.toList());
    // count is the number of routes on this page only, not the total across all pages.
    int count = primeContractRoutes.size();
    if (count > 0) {
      return new PaginatedResponse<>(clientRouteInfoDTOs, count, page, size);
    }
    return new PaginatedResponse<>(new ArrayList<>(), count, page, size);
  }

  @Override
  public List<RouteRecommendationResponseDTO> getRouteRecommendation(List<RouteRecommendationRequestDTO> routeRecommendationRequestDTOList) {
    List<RouteRecommendationResponseDTO>  routeRecommendationResponseDTOs = new ArrayList<>();
    if (CollectionUtils.isEmpty(routeRecommendationRequestDTOList)){
      return routeRecommendationResponseDTOs;
    }

    // A client code may repeat here, once per requested client route. Contracts are fetched in a
    // single query and grouped by client code afterwards.
    List<String> clientCodes = routeRecommendationRequestDTOList.stream().map(
        RouteRecommendationRequestDTO::getClientCode).collect(Collectors.toList());
    List<ClientContract> clientContractsAll = clientContractService
        .getClientContractByClientCodeInAndStatusIn(clientCodes,
            Arrays.asList(ContractStatus.ACTIVE, ContractStatus.APPROVED));
    if (CollectionUtils.isEmpty(clientContractsAll)){
      return routeRecommendationResponseDTOs;
    }
    Map<String, List<ClientContract>> contractMap = clientContractsAll.stream()
        .collect(Collectors.groupingBy(ClientContract::getClientCode, HashMap::new,
            Collectors.toCollection(ArrayList::new)));
    List<Long> contractIds = clientContractsAll.stream().map(
        BaseEntity::getId).collect(Collectors.toList());
    List<PrimeContractRoute> primeContractRoutesAll = primeContractRouteRepository.findByContractIdInAndStatusIn(contractIds, Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED));
    if (CollectionUtils.isEmpty(primeContractRoutesAll)){
      return routeRecommendationResponseDTOs;
    }
    Map<Long, List<PrimeContractRoute>> routeMap = primeContractRoutesAll.stream()
        .collect(Collectors.groupingBy(PrimeContractRoute::getContractId, HashMap::new,
            Collectors.toCollection(ArrayList::new)));
    // Vehicle capacities are only read for routes charged on the higher of weight or vehicle
    // capacity.
    Map<String, Double> vehicleTypesCapacityMap = cacheFactory.getVehicleTypesCapacityMap();

    for (RouteRecommendationRequestDTO routeRecommendationRequestDTO: routeRecommendationRequestDTOList){
      String clientCode = routeRecommendationRequestDTO.getClientCode();
      TripType tripType = TripType.getTripType(routeRecommendationRequestDTO.getTripType());
      FreightType freightType = FreightType.getFreightType(routeRecommendationRequestDTO.getFreightType());
      List<ClientContract> clientContracts = contractMap.get(clientCode);
      if (CollectionUtils.isEmpty(clientContracts)){
        continue;
      }
      for (ClientContract clientContract: clientContracts){
        String multiplePickupDeliveryApplicability = null;
        String pickupCharges = null;
        String deliveryCharges = null;
        String pickupDeliveryCharges = null;
        // If an attribute name occurs more than once, the last value read wins. A missing
        // attribute leaves its charge as null.
        for (ClientContractAttribute clientContractAttribute: clientContract.getAttributes()){
          if ("PICKUP_DELIVERY_CHARGES_APPLICABILITY".equals(clientContractAttribute.getName())){
            multiplePickupDeliveryApplicability = clientContractAttribute.getValue();
          }
          if ("PICKUP_CHARGES".equals(clientContractAttribute.getName())){
            pickupCharges = clientContractAttribute.getValue();
          }
          if ("DELIVERY_CHARGES".equals(clientContractAttribute.getName())){
            deliveryCharges = clientContractAttribute.getValue();
          }
          if ("PICKUP_DELIVERY_CHARGES".equals(clientContractAttribute.getName())){
            pickupDeliveryCharges = clientContractAttribute.getValue();
          }
        }
        List<PrimeContractRoute> primeContractRoutes = routeMap.get(clientContract.getId());
        if (CollectionUtils.isEmpty(primeContractRoutes)){
          continue;
        }
        for (PrimeContractRoute primeContractRoute: primeContractRoutes) {
          // Routes whose trip or freight type differs from the request are skipped. A request type
          // that resolves to null therefore matches no route.
          if (!primeContractRoute.getTripType().equals(tripType)){
            continue;
          }
          if (!primeContractRoute.getFreightType().equals(freightType)){
            continue;
          }
          // distinct() keeps the first occurrence of each code, so the request's node order
          // survives.
          List<String> distinctNodes = routeRecommendationRequestDTO.getNodeCodes().stream().distinct().collect(Collectors.toList());
          List<String> nodesInContractRoute = primeContractRoute.getPrimeContractRouteDetail().stream()
              .map(PrimeContractRouteDetail::getContractNodeCode)
              .collect(Collectors.toList());
          // Counts repeated request nodes, since a match needs the distinct request nodes to equal
          // the route nodes. Example: request [A, B, B, C] against route [A, B, C] gives 4 - 3 = 1
          // extra warehouse. It is never negative when a charge is computed.
          int noOfExtraWarehouses = routeRecommendationRequestDTO.getNodeCodes().size() - nodesInContractRoute.size();
          // The match is order-sensitive: distinct request nodes must equal the route's node codes
          // in the same order, so [A, B, C] never matches a route stored as [A, C, B].
          if (distinctNodes.equals(nodesInContractRoute)) {
            RouteRecommendationResponseDTO routeRecommendationResponseDTO = new RouteRecommendationResponseDTO();
            routeRecommendationResponseDTO.setClientCode(clientCode);
            routeRecommendationResponseDTO.setClientRouteId(routeRecommendationRequestDTO.getClientRouteId());
            routeRecommendationResponseDTO.setVehicleType(primeContractRoute.getVehicleType());
            BigDecimal totalCharge = computeTotalRouteCharge(primeContractRoute, vehicleTypesCapacityMap,
                multiplePickupDeliveryApplicability, pickupCharges, deliveryCharges, pickupDeliveryCharges, noOfExtraWarehouses);
            routeRecommendationResponseDTO.setCharge(totalCharge);
            routeRecommendationResponseDTOs.add(routeRecommendationResponseDTO);
          }
        }
      }
    }
    return routeRecommendationResponseDTOs;
  }

  private BigDecimal computeTotalRouteCharge(PrimeContractRoute primeContractRoute,
      Map<String, Double> vehicleTypesCapacityMap, String multiplePickupDeliveryApplicability,
      String pickupCharges, String deliveryCharges, String pickupDeliveryCharges,
      int noOfExtraWarehouses) {
    BigDecimal totalCharge = new BigDecimal(0);
    // PER_TRIP uses freight charges as they are. HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY multiplies
    // them by the vehicle type's capacity, e.g. 2.5 x 9.0 = 22.5. Any other basis adds nothing to
    // the total.
    if (ChargeBasis.PER_TRIP.getStr().equals(primeContractRoute.getChargeBasis())) {
      totalCharge = totalCharge.add(primeContractRoute.getFreightCharges());
    } else if (ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY.getStr()
        .equals(primeContractRoute.getChargeBasis())) {
      totalCharge= totalCharge.add(primeContractRoute.getFreightCharges()
          .multiply(new BigDecimal(vehicleTypesCapacityMap.get(primeContractRoute.getVehicleType()))));
    }
    // A null applicability passes this check but matches none of the branches below, so no extra
    // charge is added. The selected charge attribute must hold a decimal string, because new
    // BigDecimal rejects null and non-numeric text.
    if (!MultiplePickupDeliveryApplicability.NOT_APPLICABLE.name()
        .equals(multiplePickupDeliveryApplicability)) {
      if (MultiplePickupDeliveryApplicability.APPLICABLE_ON_PICKUP.name()
          .equals(multiplePickupDeliveryApplicability)) {
        // Each extra warehouse adds the flat per-stop charge. Example: pickup charge "500" with 2
        // extra warehouses adds 1000.
        totalCharge = totalCharge.add(new BigDecimal(pickupCharges).multiply(new BigDecimal(noOfExtraWarehouses)));
      }
      if (MultiplePickupDeliveryApplicability.APPLICABLE_ON_DELIVERY.name()
          .equals(multiplePickupDeliveryApplicability)) {
        totalCharge = totalCharge.add(new BigDecimal(deliveryCharges).multiply(new BigDecimal(noOfExtraWarehouses)));
      }
      if (MultiplePickupDeliveryApplicability.APPLICABLE_ON_PICKUP_DELIVERY.name()
          .equals(multiplePickupDeliveryApplicability)) {
        totalCharge = totalCharge.add(new BigDecimal(pickupDeliveryCharges)
            .multiply(new BigDecimal(noOfExtraWarehouses)));
      }
    }
    return totalCharge;
  }

  @Override
  @Transactional
  public List<String> searchPrimeContractRouteForFailedTrips(String hash, Long placementTime) {
    // Only ACTIVE or EXPIRED routes matching the hash at the placement time are considered. No
    // match returns an empty list.
    List<PrimeContractRoute> routeList =
        primeContractRouteRepository.getContractRouteWithDateTime(
            hash,
            Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.EXPIRED),
            new DateTime(placementTime));
    if (CollectionUtils.isEmpty(routeList)) {
      return new ArrayList<String>(0);
    }
    // Puts ACTIVE routes ahead of the rest, so the first code returned is the preferred route.
    routeList.sort(new FailedTripRouteSorter());
    return routeList.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
  }

  /** Active routes first, otherwise the most recently updated route first. */
  public static class FailedTripRouteSorter implements Comparator<PrimeContractRoute> {
    /**
     * Any ACTIVE route ranks before a non-active one. Between two non-active routes the more
     * recently updated one ranks first.
     */
    @Override
    public int compare(PrimeContractRoute r1, PrimeContractRoute r2) {
      if (r1.getStatus().equals(PrimeContractRouteStatus.ACTIVE)) {
        return -1;
      } else if (r2.getStatus().equals(PrimeContractRouteStatus.ACTIVE)) {
        return 1;
      }
      // The arguments are swapped so timestamps sort newest first.
      return Long.compare(r2.getUpdatedTimestamp().getMillis(), r1.getUpdatedTimestamp().getMillis());
    }
  }
}
