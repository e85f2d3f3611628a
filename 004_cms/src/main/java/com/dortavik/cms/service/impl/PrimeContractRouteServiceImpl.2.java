package com.dortavik.cms.service.impl;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.IndentPrimeContractRouteDTO;
import com.dortavik.cms.dtos.IndentPrimeContractRouteDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoRequestDTO;
import com.dortavik.cms.entity.mongo.ClientProperties;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientPropertiesService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.meta.dtos.VehicleTypeDTO;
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
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service for {@link PrimeContractRoute}
 */
@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

  private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

  @Autowired
  private PrimeContractRouteRepository primeContractRouteRepository;

  @Autowired
  private ClientContractService clientContractService;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private ClientPropertiesService clientPropertiesService;

  private void assignCodesAndCreateRoute(PrimeContractRoute forwardRoute,
                                         PrimeContractRoute returnRoute, ClientContract clientContract) {
    assignRouteCodes(forwardRoute, returnRoute, clientContract);
    createRouteLedger(forwardRoute);
    if (returnRoute != null) {
      // The return leg is saved first so its generated id exists and can be stored on the forward
      // leg as roundTripRefId before the forward leg is saved.
      returnRoute = save(returnRoute);
      forwardRoute.setRoundTripRefId(returnRoute.getId());
      createRouteLedger(returnRoute);
    }
    save(forwardRoute);
  }

  /**
   * Settles clashes between a new route and stored routes in the given statuses. An old route the
   * new one fully covers is discarded. If the new one starts no later than the old one, the old
   * start moves past the new end. Otherwise the old route's expiry is cut to just before the new
   * start. If the new route lies strictly inside an old one, this last case applies, so the old
   * route's period after the new end is not kept.
   */
  private void doHandleOverlapped(List<PrimeContractRouteStatus> applicableStatuses,
                                  PrimeContractRoute forwardRoute, PrimeContractRoute returnRoute) {
    List<PrimeContractRoute> overlappedForwardRoutes = new ArrayList<>();
    if (returnRoute==null) {
      overlappedForwardRoutes = this.getOverlappingContractRoutes(applicableStatuses, forwardRoute);
    }
    else {
      overlappedForwardRoutes = this.getForwardOverlappingRoutesForRoundTrips(applicableStatuses,
          forwardRoute, returnRoute);
    }
    if (CollectionUtils.isEmpty(overlappedForwardRoutes)){
      return;
    }

    // If its a round trip
    Map<Long, PrimeContractRoute> forwardToReturnOverlappedRoutes = new HashMap<>();
    if (returnRoute != null) {
      // Fetch Overlapped Return Routes as well
      List<PrimeContractRoute> overlappedReturnRoutes
          = primeContractRouteRepository.findByIdInAndIsActiveIsTrue(overlappedForwardRoutes.stream()
          .map(PrimeContractRoute::getRoundTripRefId).collect(Collectors.toList()));
      Map<Long, PrimeContractRoute> idToOverlappedReturnRoute =
          overlappedReturnRoutes.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
      // The value is null when the overlapped forward route has no active return leg. The update
      // methods then change only the forward route.
      overlappedForwardRoutes.forEach(fr -> forwardToReturnOverlappedRoutes.put(fr.getId(), idToOverlappedReturnRoute.get(fr.getRoundTripRefId())));
    }

    for (PrimeContractRoute forwardOverlapped : overlappedForwardRoutes) {
      // New route fully covers the old one: discard the old route
      if (newShadowsOld(forwardRoute, forwardOverlapped)){
        updateRouteStatusAndHandleOverlaps(PrimeContractRouteStatus.DISCARDED,
            forwardOverlapped, forwardToReturnOverlappedRoutes.get(forwardOverlapped.getId()), "Shadowed by Route " + forwardRoute.getCode(), true);
      }
      else if (overlapsOnLeft(forwardRoute, forwardOverlapped)) {
        updateRouteEffectiveDate(forwardOverlapped, forwardToReturnOverlappedRoutes.get(forwardOverlapped.getId()), forwardRoute);
      } else {
        // Update End Date Of Old Contract
        updateRouteExpiryDate(forwardOverlapped, forwardToReturnOverlappedRoutes.get(forwardOverlapped.getId()), forwardRoute);
      }
    }
  }

  private void updateRouteEffectiveDate(PrimeContractRoute forwardOverlapped,
                                        PrimeContractRoute returnOverlapped, PrimeContractRoute overlapper) {

    // Starting the old route just after the overlapper's expiry keeps the two windows from sharing
    // an instant.
    DateTime newEffectiveDate = (new DateTime(overlapper.getRouteExpiryDate())).plusMillis(Constants.ONE);

    forwardOverlapped.setRouteEffectiveDate(newEffectiveDate);

    // Save routes
    save(forwardOverlapped);
    if (returnOverlapped != null) {
      returnOverlapped.setRouteEffectiveDate(newEffectiveDate);
      save(returnOverlapped);
    }

    // A route that was in force but now starts in the future is not yet in effect, so it goes back
    // to APPROVED on both legs.
    if (CommonUtils.equalsAny(forwardOverlapped.getStatus(), PrimeContractRouteStatus.ACTIVE,
        PrimeContractRouteStatus.APPROVED) &&
        newEffectiveDate.isAfter(DateTime.now())) {
      updateStatusForForwardAndReturn(forwardOverlapped, returnOverlapped,
          PrimeContractRouteStatus.APPROVED, "Route is overlapped by " + overlapper.getCode(), true);
    }
  }

  private void updateRouteExpiryDate(PrimeContractRoute forwardOverlapped,
                                     PrimeContractRoute returnOverlapped, PrimeContractRoute overlapper) {

    DateTime newExpiryDate = (new DateTime(overlapper.getRouteEffectiveDate())).minusMillis(Constants.ONE);

    forwardOverlapped.setRouteExpiryDate(newExpiryDate);

    // Save routes
    save(forwardOverlapped);
    if (returnOverlapped != null) {
      returnOverlapped.setRouteExpiryDate(newExpiryDate);
      save(returnOverlapped);
    }

    // Only routes whose trimmed window has already ended are touched. ACTIVE and APPROVED routes
    // become EXPIRED. Any other status still open becomes DISCARDED. Routes already DISCARDED or
    // EXPIRED keep their status.
    if (newExpiryDate.isBefore(DateTime.now()) &&
        !CommonUtils.equalsAny(forwardOverlapped.getStatus(), PrimeContractRouteStatus.DISCARDED,
            PrimeContractRouteStatus.EXPIRED)) {
      if (CommonUtils.equalsAny(forwardOverlapped.getStatus(), PrimeContractRouteStatus.ACTIVE,
          PrimeContractRouteStatus.APPROVED)) {
        updateStatusForForwardAndReturn(forwardOverlapped, returnOverlapped,
            PrimeContractRouteStatus.EXPIRED, "Route is overlapped and expired by " + overlapper.getCode(), true);
      }
      else {
        updateStatusForForwardAndReturn(forwardOverlapped, returnOverlapped,
            PrimeContractRouteStatus.DISCARDED, "Route is overlapped and discarded by " + overlapper.getCode(), true);

      }
    }

  }

  /**
   * Each leg gets its own code, built from its own freight type and trip type.
   */
  private void assignRouteCodes(PrimeContractRoute primeContractRouteOneWay,
                                PrimeContractRoute primeContractRouteRoundTrip, ClientContract clientContract) {
    primeContractRouteOneWay.setCode(constructNewCode(clientContract,
        primeContractRouteOneWay.getFreightType(), primeContractRouteOneWay.getTripType()));

    if (primeContractRouteRoundTrip != null) {
      primeContractRouteRoundTrip.setCode(constructNewCode(clientContract,
          primeContractRouteRoundTrip.getFreightType(), primeContractRouteRoundTrip.getTripType()));
    }
  }

  /**
   * Changes the shared current user context. The returned name must be passed to removeSystemRole
   * afterwards, or the SYSTEM name and role stay on the context.
   */
  private String addSystemRole() {
    String oldUserName = UserContext.current().getUsername();

    UserContext.current().getAccessRoleSet().add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    UserContext.current().setUsername("SYSTEM");
    return oldUserName;
  }

  private void removeSystemRole(String oldUserName) {
    UserContext.current().setUsername(oldUserName);
    UserContext.current().getAccessRoleSet().remove(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
  }

  /**
   * An equal start counts as overlapping on the left.
   */
  private boolean overlapsOnLeft(PrimeContractRoute overlapper, PrimeContractRoute overlapped) {
    return overlapper.getRouteEffectiveDate().isBefore(overlapped.getRouteEffectiveDate()) ||
        overlapper.getRouteEffectiveDate().isEqual(overlapped.getRouteEffectiveDate());
  }

  private List<PrimeContractRoute> getOverlappingContractRoutes(
      List<PrimeContractRouteStatus> pcrStatus, PrimeContractRoute primeContractRoute) {
    // An unsaved route has no id or return reference yet, so -1 is passed in their place.
    return primeContractRouteRepository.getOverlappingRoutesForClient(
        primeContractRoute.getId() != null ? primeContractRoute.getId(): -1,
        primeContractRoute.getRoundTripRefId() != null ? primeContractRoute.getRoundTripRefId() : -1,
        primeContractRoute.getContractRouteHash(), pcrStatus,
        primeContractRoute.getRouteEffectiveDate(), primeContractRoute.getRouteExpiryDate());
  }

  private List<PrimeContractRoute> getForwardOverlappingRoutesForRoundTrips(
      List<PrimeContractRouteStatus> applicableStatuses, PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute) {
    return primeContractRouteRepository.getOverlappingForwardRoutesForRoundTrips(
        forwardRoute.getId() != null ? forwardRoute.getId(): -1,
        forwardRoute.getContractRouteHash(),
        returnRoute.getContractRouteHash(), applicableStatuses,
        forwardRoute.getRouteEffectiveDate(), forwardRoute.getRouteExpiryDate());
  }

  /**
   * Both bounds are inclusive. The new route shadows the old one when it starts no later and ends
   * no earlier.
   */
  private boolean newShadowsOld(PrimeContractRoute primeContractRoute, PrimeContractRoute overlapped) {
    DateTime submittedExpiryTimestamp = primeContractRoute.getRouteExpiryDate();
    return this.overlapsOnLeft(primeContractRoute, overlapped) &&
        (submittedExpiryTimestamp.isAfter(overlapped.getRouteExpiryDate()) ||
            submittedExpiryTimestamp.isEqual(overlapped.getRouteExpiryDate()));
  }

  /**
   * Builds the routes in memory as NOT_SUBMITTED without saving them. It then lists clashes
   * against routes in non-approved statuses.
   */
  @Override
  public List<String> checkOverlappingRouteExistWithDTO(PrimeContractRouteRequestDTO pcrTripTypeDTO) {
    PrimeContractRoute primeContractRoute = new PrimeContractRoute();
    PrimeContractRoute roundTripPrimeContractRoute = null;
    ClientContract clientContract = clientContractService.getClientContract(pcrTripTypeDTO.getContractCode());
    if (clientContract == null) {
      throw new CMSException("No contract exist with contract code : " + pcrTripTypeDTO.getContractCode());
    }

    this.validatePrimeRouteTripTypeDto(pcrTripTypeDTO, clientContract, false);

    primeContractRoute = this.convertToPrimeContractRoute(primeContractRoute, pcrTripTypeDTO,
        pcrTripTypeDTO.getPrimeContractRouteDTOOneWay(), clientContract.getId(), clientContract.getClient().getCode(),
        cacheFactory.getVehicleTypesCodesMap(), clientContract.getServiceType(),
        PrimeContractRouteStatus.NOT_SUBMITTED);

    // A return leg is built only for ROUND_TRIP. For any other trip type the check is one-way.
    if (pcrTripTypeDTO.getTripType().equals(TripType.ROUND_TRIP)) {
      roundTripPrimeContractRoute = new PrimeContractRoute();
      roundTripPrimeContractRoute = this.convertToPrimeContractRoute(roundTripPrimeContractRoute, pcrTripTypeDTO,
          pcrTripTypeDTO.getPrimeContractRouteDTORoundTrip(), clientContract.getId(), clientContract.getClient().getCode(),
          cacheFactory.getVehicleTypesCodesMap(),clientContract.getServiceType(),
          PrimeContractRouteStatus.NOT_SUBMITTED);
    }


    return fetchOverlappingRoutes(primeContractRoute, roundTripPrimeContractRoute, this.getNonApprovedStatuses());
  }

  /**
   * Throws on the first unknown route code or contract, so no partial map is returned. Clashes are
   * checked only against approved statuses.
   */
  @Override
  public Map<String, List<String>> checkOverlappingRouteExistWithCode(List<String> routeCodes) {
    Map<String, List<String>> overlappedRouteCodeMap = new HashMap<>();
    for (String routeCode : routeCodes){
      List<String> overlappedRouteCodes = new ArrayList<>();
      PrimeContractRoute forwardRoute =
          primeContractRouteRepository.findByCodeAndIsActive(routeCode,Boolean.TRUE);
      if (forwardRoute == null) {
        throw new CMSException("No contract route exist with route code : " + routeCode);
      }
      ClientContract clientContract = clientContractService.getClientContract(forwardRoute.getContractId());
      if (clientContract == null) {
        throw new CMSException("No contract exist with contract id : " + forwardRoute.getContractId());
      }
      PrimeContractRoute returnRoute = null;
      if (forwardRoute.getTripType().name().equals(TripType.ROUND_TRIP.name()) &&
          forwardRoute.getRoundTripRefId() != null) {
        // This stays null if the return leg is inactive, and the route is then checked as one-way.
        returnRoute = primeContractRouteRepository.findByIdAndIsActive(forwardRoute.getRoundTripRefId(),Boolean.TRUE);
      }
      overlappedRouteCodes.addAll(fetchOverlappingRoutes(forwardRoute, returnRoute,
          this.getApprovedStatuses()));
      overlappedRouteCodeMap.put(routeCode, overlappedRouteCodes);
    }
    return overlappedRouteCodeMap;
  }

  @Override
  public List<IndentPrimeContractRouteDTO> getContractRouteForIndents(List<PrimeIndentInfoDTO> primeIndentInfoDTOS){

    List<IndentPrimeContractRouteDTO> indentPCRDTOList = new ArrayList<>();

    int cityListIterator = 0;

    for (PrimeIndentInfoDTO primeIndentInfoDTO : primeIndentInfoDTOS){
      log.info("Fetching contract routes: {}",primeIndentInfoDTO.toString());
      boolean invalidCityList = false;
      IndentPrimeContractRouteDTO indentPrimeContractRouteDTO = new IndentPrimeContractRouteDTO();
      List<IndentPrimeContractRouteDetailDTO> indentPCRDetailList = new ArrayList<>();
      ServiceType serviceType = CommonUtils.getServiceType(primeIndentInfoDTO.getClientType());
      TripType tripType = CommonUtils.convertPrimeTripType(primeIndentInfoDTO.getTripType());
      FreightType freightType = CommonUtils.convertPrimeFreightType(primeIndentInfoDTO.getTripType());
      ClientProperties cp = clientPropertiesService.getClientProperties(primeIndentInfoDTO.getClientCode());
      String clientCode = null;
      // The client code from client properties takes precedence over the code sent in the request.
      if (cp != null) {
        clientCode = cp.getClientCode();
        if (cp.isRouteCodeMandatory()) {
          indentPrimeContractRouteDTO.setRouteCodeMandatory(true);
        }
      }
      if(clientCode == null){
        clientCode = primeIndentInfoDTO.getClientCode();
      }
      // Route hash layout: client_service_trip%vehicleId, then the cities joined by "_". For
      // example, client "C1", service S, trip T, vehicle "V9" and cities [A, A, B] give
      // "C1_S_T%V9_A_B". A null client code or trip type is written as "-".
      StringBuilder routeHash = new StringBuilder()
          .append((clientCode!=null)?clientCode:"-")
          .append("_")
          .append(serviceType.name())
          .append("_")
          .append((tripType!=null)?tripType.name():"-")
          .append("%")
          .append(this.getVehicleId(primeIndentInfoDTO));

      if(primeIndentInfoDTO.getCityCodeList().size() > 0){
        if(primeIndentInfoDTO.getCityCodeList().get(0) == null) {
          invalidCityList = true;
        }else {
          routeHash.append("_");
          routeHash.append(primeIndentInfoDTO.getCityCodeList().get(0));
        }
      }
      // A city equal to the one before it is not repeated in the hash. Any null city marks the
      // whole list invalid.
      for(cityListIterator=1;cityListIterator < primeIndentInfoDTO.getCityCodeList().size();
          cityListIterator++){
        if((primeIndentInfoDTO.getCityCodeList().get(cityListIterator) == null) || invalidCityList){
          invalidCityList = true;
          break;
        }else if(!primeIndentInfoDTO.getCityCodeList().get(cityListIterator - 1).
            contentEquals(primeIndentInfoDTO.getCityCodeList().get(cityListIterator))){
          routeHash.append("_");
          routeHash.append(primeIndentInfoDTO.getCityCodeList().get(cityListIterator));
        }
      }
      // An invalid city list still adds one entry, with no route details set. This keeps the
      // output at one entry per input indent, in input order.
      if(invalidCityList){
        indentPCRDTOList.add(indentPrimeContractRouteDTO);
      } else {
        // Only ACTIVE or APPROVED routes matching the hash at the placement time are considered.
        List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository
            .getContractRouteWithDateTime(routeHash.toString(),
                Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED),
                primeIndentInfoDTO.getPlacementTime());
        // Sorts by the FreightType enum's declaration order, so the detail list follows that
        // order.
        primeContractRouteList.sort(Comparator.comparing(PrimeContractRoute::getFreightType));

        for (PrimeContractRoute pcr : primeContractRouteList) {
          // REGULAR indents match only REGULAR routes. Every other freight type, null included,
          // matches only non-REGULAR routes.
          if (FreightType.REGULAR.equals(freightType) ? !FreightType.REGULAR.equals(pcr.getFreightType()) :
              FreightType.REGULAR.equals(pcr.getFreightType())) {
            //if REGULAR continue if pcr is not REGULAR
            // otherwise, continue if pcr is REGULAR
            continue;
          }
          List<String> cityNames = new ArrayList<>();

          pcr.getPrimeContractRouteDetail().forEach(x -> cityNames.add(x.getContractNodeName()));

          IndentPrimeContractRouteDetailDTO indentPrimeContractRouteDetailDTO =
              IndentPrimeContractRouteDetailDTO.builder()
              .primeContractRouteCode(pcr.getCode())
              .chargeBasis(pcr.getChargeBasis())
              .freightCharge(pcr.getFreightCharges())
              .freightType(pcr.getFreightType().name())
              .cities(cityNames)
              .build();

          indentPCRDetailList.add(indentPrimeContractRouteDetailDTO);
        }
        indentPrimeContractRouteDTO.setIndentPrimeContractRouteDetailDTOS(indentPCRDetailList);
        indentPCRDTOList.add(indentPrimeContractRouteDTO);
      }
    }
    return indentPCRDTOList;
  }

  private String getVehicleId(PrimeIndentInfoRequestDTO primeIndentInfoDTO){
    return getVehicleId(primeIndentInfoDTO.getVehicleType(), primeIndentInfoDTO.getVehicleLength(),
        primeIndentInfoDTO.getReefer(), primeIndentInfoDTO.getAxle(), primeIndentInfoDTO.getLadenWeightInTon());
  }

  private String getVehicleId(PrimeIndentInfoDTO primeIndentInfoDTO){
    return getVehicleId(primeIndentInfoDTO.getVehicleType(), primeIndentInfoDTO.getVehicleLength(),
        primeIndentInfoDTO.getReefer(), primeIndentInfoDTO.getAxle(), primeIndentInfoDTO.getLadenWeightInTon());
  }

  /**
   * Returns the first cached vehicle type whose code matches, or whose length, reefer, axle and
   * weight all match. The cache's list order decides ties. Throws if nothing matches.
   */
  private String getVehicleId(String vehicleType, Integer vehicleLength, Boolean refer, String axle,
                              Double weight){
    List<VehicleTypeDTO> vehicleTypeDTOs = cacheFactory.getVehicleTypes();
    for(VehicleTypeDTO vehicleTypeDTO : vehicleTypeDTOs){
      if(vehicleTypeDTO.getCode().equals(vehicleType) ||
          matchVehicleProperties(vehicleTypeDTO, vehicleLength, refer, axle, weight) ) {
        return vehicleTypeDTO.getVehicleId();
      }
    }
    throw new CMSException("No vehicle type found with matching properties");
  }

  private boolean matchVehicleProperties(VehicleTypeDTO vehicleTypeDTO, Integer vehicleLength,
                                         Boolean refer, String axle, Double weight){
    // Weight is compared with Double.equals, so it must match exactly; 9.0 and 9.000001 do not
    // match.
    return vehicleTypeDTO.getLength().equals(vehicleLength) &&
        vehicleTypeDTO.getReefer().equals(refer) &&
        vehicleTypeDTO.getAxle().equals(axle) &&
        vehicleTypeDTO.getLadenWeightInTon().equals(weight);
  }


}
