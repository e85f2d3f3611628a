package com.dortavik.cms.service.impl;

import static com.dortavik.cms.constants.PrimeContractRouteStatus.ACTIVE;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.APPROVED;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.DISCARDED;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.EXPIRED;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.PENDING_CONTRACT_APPROVAL;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.REJECTED;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.RouteInfoDto;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClonedRouteStatus;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.ClonedRouteStatusRepository;
import com.dortavik.cms.repository.mysql.EntityActionLedgerRepositoryTemp;
import com.dortavik.cms.repository.mysql.PrimeContractRouteAttributeRepository;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mysql.EntityActionLedger;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.meta.dtos.CityDTO;

import dto.ContractRouteDTO;
import dto.ContractRouteDTO.ContractDTO;
import dto.ContractRouteDTO.RouteDTO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

    private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

    @Autowired
    private PrimeContractRouteRepository primeContractRouteRepository;
    @Autowired
    private PrimeContractRouteAttributeRepository primeContractRouteAttributeRepository;
    @Autowired
    private EntityApprovalService entityApprovalService;
    @Autowired
    private ClientContractService clientContractService;
    @Autowired
    private MetaStoreService metaStoreService;
    @Autowired
    private EntityActionLedgerRepositoryTemp entityActionLedgerRepositoryTemp;
    @Autowired
    private ClonedRouteStatusRepository clonedRouteStatusRepository;

    /**
     * A null route is ignored. Otherwise its status must be non-null, because its name becomes the
     * target state.
     */
    private void createRouteLedger(PrimeContractRoute pcr) {
        if(pcr == null) return;

        EntityAction entityAction = EntityAction.builder()
                .entityCode(pcr.getCode())
                .entityType(EntityType.ROUTE)
                .toStateCode(pcr.getStatus().name())
                .build();
        entityApprovalService.recordTransition(entityAction);
    }

    /**
     * Gives the statuses a route in the given status is checked against for overlaps. Pending,
     * rejected and not-submitted routes compare among themselves. ACTIVE and APPROVED compare
     * against ACTIVE, APPROVED and EXPIRED. Any other input throws, including EXPIRED, DISCARDED
     * and PENDING_CONTRACT_APPROVAL.
     */
    private List<PrimeContractRouteStatus> getValidOverlapStatus(PrimeContractRouteStatus status){

        switch (status){
            case PENDING_FINANCE_MANAGER:
            case PENDING_BD_OWNER:
            case REJECTED:
            case NOT_SUBMITTED:
                    return getNonApprovedStatuses();
            case ACTIVE:
            case APPROVED:
                return getApprovedStatuses();
            default:
                throw new CMSException("Invalid Status "+status+". Does not qualify for overlapping logic.");

        }
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
     */
    private List<PrimeContractRouteStatus> getApprovedStatuses(){
        return Arrays.asList(PrimeContractRouteStatus.ACTIVE,PrimeContractRouteStatus.APPROVED,PrimeContractRouteStatus.EXPIRED);
    }

    private List<PrimeContractRouteStatus> getNonApprovedStatuses() {
        return Arrays.asList(PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,PrimeContractRouteStatus.PENDING_BD_OWNER,
                PrimeContractRouteStatus.REJECTED,PrimeContractRouteStatus.NOT_SUBMITTED);
    }

    @Override
    public List<RouteInfoDto> getRouteInfoOfRouteIds(List<String> pcrCodes) {
        // At most 200 codes per call. Codes with no matching route are left out of the result, and
        // the result follows repository order rather than input order.
        if(pcrCodes.size()>200)
            throw new CMSException(String.format("Requested route codes allowed %s exceeded max limit %s", pcrCodes.size(),
                    200));
        List<RouteInfoDto> routeInfoDtoList = new ArrayList<>();
        List<PrimeContractRoute> pcrList = primeContractRouteRepository.findByCodeIn(pcrCodes);
        Map<String, CityDTO> cityDtoMap = metaStoreService.getCityCodeMap();

        List<Long> contractIds = pcrList.stream().map(PrimeContractRoute::getContractId).collect(Collectors.toList());
        List<ClientContract> contracts = clientContractService.getContractsByContractIds(contractIds);
        // toMap throws on a duplicate contract id.
        Map<Long, ClientContract> clientContractMap = contracts.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

        pcrList.forEach(pcr-> {
            List<String> routeCityCodes = pcr.getPrimeContractRouteDetail()
                    .stream()
                    .map(PrimeContractRouteDetail::getContractNodeCode)
                    .collect(Collectors.toList());
            // A single route whose contract is not returned fails the whole request, not just that
            // route.
            if (clientContractMap.containsKey(pcr.getContractId())) {
                ClientContract cc = clientContractMap.get(pcr.getContractId());
                RouteInfoDto routeInfoDto = RouteInfoDto.builder()
                        .contractRouteCode(pcr.getCode())
                        .freightCharges(pcr.getFreightCharges())
                        .nodeCodes(routeCityCodes)
                        .nodeNames(routeCityCodes.stream()
                                .map(s -> cityDtoMap.get(s).getName())
                                .collect(Collectors.toList()))
                        .routeEffectiveDate(pcr.getRouteEffectiveDate().getMillis())
                        .routeExpiryDate(pcr.getRouteExpiryDate().getMillis())
                        .tripType(CommonUtils.convertToPrimeBillingTripType(pcr.getFreightType(),pcr.getTripType()))
                        .clientCode(cc.getClientCode())
                        .vehicleType(pcr.getVehicleType())
                        .tatInHours(pcr.getTat())
                        .build();
                routeInfoDtoList.add(routeInfoDto);
            }else {
                throw new CMSException(String.format("Contract is either Expired or does not exist. Contract ID: %s", pcr.getContractId()));
            }
        });

        return routeInfoDtoList;
    }


    @Override
    public List<ContractRouteDTO> getRouteAndContract(List<String> primeContractRouteCodes) {
        List<PrimeContractRoute> routes = primeContractRouteRepository.findByCodeIn(primeContractRouteCodes);
        // Returns early so no contract lookup is made when no route matches.
        if (routes.isEmpty()) return new ArrayList<>(0);
        Map<Long, ClientContract> contractsMap = clientContractService.getClientContractsById(
                routes.stream().map(r -> r.getContractId()).collect(Collectors.toList())
        );
        List<ContractRouteDTO> contractRouteDTOS = new ArrayList<>();
        for (PrimeContractRoute route : routes) {
            ContractRouteDTO contractRouteDTO = new ContractRouteDTO();
            ClientContract clientContract = contractsMap.get(route.getContractId());
            ContractDTO contractDTO = ContractDTO.builder()
                    .clientCode(clientContract.getClientCode())
                    .code(clientContract.getCode())
                    .type(clientContract.getType() != null ? clientContract.getType().toString() : null)
                    .serviceType(clientContract.getServiceType() != null ? clientContract.getServiceType().name() : null)
                    .clientCategory(clientContract.getClientCategory() != null ? clientContract.getClientCategory().name() : null)
                    .billingCycle(clientContract.getBillingCycle() != null ? clientContract.getBillingCycle().name() : null)
                    .creditPeriod(clientContract.getCreditPeriod())
                    .commodityType(clientContract.getCommodityType())
                    .temperatureRange(clientContract.getTemperatureRange())
                    .signedTimestamp(clientContract.getSignedTimestamp() != null ? clientContract.getSignedTimestamp().getMillis() : null)
                    .activationTimestamp(clientContract.getActivationTimestamp() != null ? clientContract.getActivationTimestamp().getMillis() : null)
                    .expiryTimestamp(clientContract.getExpiryTimestamp() != null ? clientContract.getExpiryTimestamp().getMillis() : null)
                    .status(clientContract.getStatus().name())
                    .currentSequence(clientContract.getCurrentSequence())
                    .updatedTimestamp(clientContract.getUpdatedTimestamp() != null ? clientContract.getUpdatedTimestamp().getMillis() : null)
                    .createdTimestamp(clientContract.getCreatedTimestamp() != null ? clientContract.getCreatedTimestamp().getMillis() : null)
                    .score(clientContract.getScore())
                    .build();

            List<RouteDTO.RouteDetailDTO> routeDetailDTOs = new ArrayList<>();
            for (PrimeContractRouteDetail primeContractRouteDetail : route.getPrimeContractRouteDetail()) {
                RouteDTO.RouteDetailDTO routeDetailDTO = RouteDTO.RouteDetailDTO.builder()
                        .contractNodeCode(primeContractRouteDetail.getContractNodeCode())
                        .contractNodeName(primeContractRouteDetail.getContractNodeName())
                        .contractRouteSequence(primeContractRouteDetail.getContractRouteSequence())
                        .build();
                routeDetailDTOs.add(routeDetailDTO);
            }

            RouteDTO routeDTO = RouteDTO.builder()
                    .code(route.getCode())
                    .chargeBasis(route.getChargeBasis())
                    .standardUomQuantity(route.getStandardUomQuantity())
                    .freightCharges(route.getFreightCharges())
                    .greenTax(route.getGreenTax())
                    .entryTypeInDelhi(route.getEntryTypeInDelhi() != null ? route.getEntryTypeInDelhi().name() : null)
                    .vehicleType(route.getVehicleType())
                    .tat(route.getTat())
                    .routeDetails(routeDetailDTOs)
                    .build();

            contractRouteDTO.setContractDTO(contractDTO);
            contractRouteDTO.setRouteDTO(routeDTO);
            contractRouteDTOS.add(contractRouteDTO);
        }
        return contractRouteDTOS;
    }

    /**
     * Runs the same query and status filter as readContractRoutesForDownload, so the two must be
     * changed together. Unlike the async method, it throws when the contract or routes are
     * missing.
     */
    @Override
    public void readContractRouteForDownloadValidation(String contractCode, TripType tripType) {
        ClientContract clientContract = clientContractService.getClientContract(contractCode);
        if (clientContract == null)
            throw new CMSException("No Contract exists with code " + contractCode);
        List<PrimeContractRoute> primeContractRoutes = primeContractRouteRepository.readByContractIdAndTripTypeAndStatusInAndIsActiveIsTrue(
                clientContract.getId(), tripType, Lists.newArrayList(ACTIVE, EXPIRED));
        if (CollectionUtils.isEmpty(primeContractRoutes))
            throw new CMSException(String.format("No Active/Expired %s exists for contract %s", tripType.getStr(), contractCode));
    }

    @Override
    @Async
    public void readContractRoutesForDownload(String contractCode, TripType tripType, String recipient) {
        // The recipient is set as the email on the UserContext of the thread running this method.
        UserContext.current().setEmail(recipient);
        ClientContract clientContract = clientContractService.getClientContract(contractCode);
        List<PrimeContractRoute> primeContractRoutes = primeContractRouteRepository.readByContractIdAndTripTypeAndStatusInAndIsActiveIsTrue(
                clientContract.getId(), tripType, Lists.newArrayList(ACTIVE, EXPIRED));
        if(CollectionUtils.isEmpty(primeContractRoutes)) {
            log.info("No {} routes found to be downloaded for contract {}", tripType, contractCode);
            return;
        }
        // Only one-way routes trigger a download. ROUND_TRIP and any other trip type do nothing.
        switch (tripType){
            case ONE_WAY_TRIP:
                triggerRouteDownload(primeContractRoutes);
                break;
            case ROUND_TRIP:
                // Round trip routes are not downloaded
        }
    }

    @Override
    public void cloneRoutes(ClientContract originalContract, ClientContract clonedContract) {
        List<PrimeContractRoute> existingRoutes = getEligibleRoutesForCloning(originalContract, clonedContract.getActivationTimestamp(), clonedContract.getExpiryTimestamp());
        List<String> existingRouteCodes = existingRoutes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
        MultiValueMap<String, PrimeContractRouteAttribute> attributeMap = getAttributes(existingRouteCodes);
        Map<String, List<EntityActionLedgerDTO>> ledgerMap = entityApprovalService.getEntityLedgers(existingRouteCodes, EntityType.ROUTE.name());

        List<PrimeContractRoute> clonedRoutes = new ArrayList<>();
        List<PrimeContractRouteAttribute> clonedRouteAttributes = new ArrayList<>();
        List<ClonedRouteStatus> clonedRouteStatuses = new ArrayList<>();
        List<EntityActionLedger> clonedLedgers = new ArrayList<>();
        Map<String, String> existingToClonedRoute = new HashMap<>();

        // Each clone gets copies of the original's active attributes and ledger entries. It also
        // gets one extra ledger entry moving it from the original status to
        // PENDING_CONTRACT_APPROVAL. The original status is kept in ClonedRouteStatus so
        // activation can restore it.
        for(PrimeContractRoute route: existingRoutes) {
            String clonedRouteCode = constructNewCode(clonedContract, route.getFreightType(), route.getTripType());
            existingToClonedRoute.put(route.getCode(), clonedRouteCode);
            clonedRoutes.add(cloneRoute(route, clonedRouteCode, clonedContract));
            clonedRouteStatuses.add(buildOriginalStatus(clonedRouteCode, route));
            if (attributeMap.containsKey(route.getCode())) {
                clonedRouteAttributes.addAll(cloneAttributes(clonedRouteCode, attributeMap.get(route.getCode())));
            }
            if (ledgerMap.containsKey(route.getCode())) {
                clonedLedgers.addAll(cloneLedgers(clonedRouteCode, ledgerMap.get(route.getCode())));
            }
            clonedLedgers.add(createLedger(clonedRouteCode, route.getStatus(), PENDING_CONTRACT_APPROVAL, "Route Cloned leading to Pending Contract Activation"));
        }
        // The saved list is used from here on because updateClonedRoundRoutes links round-trip
        // legs by the ids that saveAll assigns. The round-trip update must therefore run after
        // this save.
        clonedRoutes = (List<PrimeContractRoute>) primeContractRouteRepository.saveAll(clonedRoutes);
        updateClonedRoundRoutes(existingRoutes, clonedRoutes, existingToClonedRoute);
        primeContractRouteAttributeRepository.saveAll(clonedRouteAttributes);
        entityActionLedgerRepositoryTemp.saveAll(clonedLedgers);
        clonedRouteStatusRepository.saveAll(clonedRouteStatuses);
    }

    /**
     * Groups active attributes by route code. LinkedMultiValueMap keeps every attribute of a code
     * in query order, so a route can have several.
     */
    private MultiValueMap<String, PrimeContractRouteAttribute> getAttributes(List<String> routeCodes) {
        List<PrimeContractRouteAttribute> attributes = primeContractRouteAttributeRepository.findByPrimeContractRouteCodeInAndIsActiveIsTrue(routeCodes);
        MultiValueMap<String, PrimeContractRouteAttribute> attributeMap = new LinkedMultiValueMap<>();
        attributes.forEach(attribute -> attributeMap.add(attribute.getPrimeContractRouteCode(), attribute));
        return attributeMap;
    }

    /**
     * Code and display name of both states are set to the enum name. The creator is the email on
     * the current UserContext, so it must be set before cloning runs.
     */
    private EntityActionLedger createLedger(String routeCode, PrimeContractRouteStatus fromStatus, PrimeContractRouteStatus toStatus, String remarks) {
        EntityActionLedger ledger = new EntityActionLedger();
        ledger.setEntityCode(routeCode);
        ledger.setEntityType(EntityType.ROUTE.name());
        ledger.setFromStateCode(fromStatus.name());
        ledger.setFromStateName(fromStatus.name());
        ledger.setToStateCode(toStatus.name());
        ledger.setToStateName(toStatus.name());
        ledger.setCreatedBy(UserContext.current().getEmail());
        ledger.setCreatedTimestamp(DateTime.now());
        ledger.setRemarks(remarks);
        return ledger;
    }

    /**
     * A route qualifies when its validity strictly overlaps the cloned contract's window. For
     * example, a route from day 10 to day 20 is taken for a contract from day 15 to day 30. It is
     * not taken for a contract starting on day 20, because touching ends do not count. DISCARDED,
     * REJECTED and inactive routes are never cloned.
     */
    private List<PrimeContractRoute> getEligibleRoutesForCloning(ClientContract originalContract, DateTime effectiveDate, DateTime expiryDate) {
        List<PrimeContractRoute> existingRoutes = primeContractRouteRepository.findByContractIdAndStatusNotInAndIsActive(
                originalContract.getId(),
                Lists.newArrayList(DISCARDED, REJECTED),
                true);
        return existingRoutes.stream().filter(route -> route.getRouteExpiryDate().isAfter(effectiveDate) &&
                route.getRouteEffectiveDate().isBefore(expiryDate)).collect(Collectors.toList());
    }

    /**
     * Points each cloned round-trip leg at the cloned copy of its return leg. Both legs must be
     * among existingRoutes, since the return leg is found by id in existingRouteMap. A return leg
     * dropped by the date filter leaves exReturnRoute null.
     */
    private void updateClonedRoundRoutes(List<PrimeContractRoute> existingRoutes,
                                         List<PrimeContractRoute> clonedRoutes,
                                         Map<String, String> existingToClonedRoute) {
        Map<Long, PrimeContractRoute> existingRouteMap = existingRoutes.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
        // Collectors.toMap throws IllegalStateException on a duplicate key, so constructNewCode
        // must give every cloned route a distinct code.
        Map<String, PrimeContractRoute> clonedRouteMap = clonedRoutes.stream().collect(Collectors.toMap(PrimeContractRoute::getCode, Function.identity()));
        List<PrimeContractRoute> updatedRoutes = new ArrayList<>();

        existingRoutes.stream()
                .filter(exRoute -> exRoute.getRoundTripRefId() != null)
                .forEach(exRoute -> {
                    PrimeContractRoute clonedRoute = clonedRouteMap.get(existingToClonedRoute.get(exRoute.getCode()));
                    PrimeContractRoute exReturnRoute = existingRouteMap.get(exRoute.getRoundTripRefId());
                    PrimeContractRoute clonedReturnRoute = clonedRouteMap.get(existingToClonedRoute.get(exReturnRoute.getCode()));
                    // The reference is the id of the saved clone, not its code. This is why
                    // clonedRoutes must hold entities returned by saveAll.
                    clonedRoute.setRoundTripRefId(clonedReturnRoute.getId());
                    updatedRoutes.add(clonedRoute);
        });
        if (!CollectionUtils.isEmpty(updatedRoutes))
            primeContractRouteRepository.saveAll(updatedRoutes);
    }

    /**
     * Runs when the cloned contract goes live. Old routes in REJECTED, DISCARDED or EXPIRED are
     * left as they are. APPROVED and ACTIVE become EXPIRED, and every other status becomes
     * DISCARDED.
     */
    @Override
    public void updateRouteStatusOnClonedContractActivation(ClientContract expiredContract, ClientContract clonedContract) {
        List<PrimeContractRoute> expiredContractRoutes = primeContractRouteRepository.findByContractIdAndIsActive(expiredContract.getId(), true);
        List<EntityAction> entityActions = new ArrayList<>();

        Set<PrimeContractRouteStatus> statusWithNoAction = Sets.newHashSet(REJECTED, DISCARDED, EXPIRED);
        Set<PrimeContractRouteStatus> statusToBeExpired = Sets.newHashSet(APPROVED, ACTIVE);

        expiredContractRoutes.stream()
                .filter(route-> !statusWithNoAction.contains(route.getStatus()))
                .forEach(route-> {
                    // The action is built before setStatus, while the route still holds its old
                    // status.
                    PrimeContractRouteStatus toStatus = DISCARDED;
                    if (statusToBeExpired.contains(route.getStatus()))
                        toStatus = EXPIRED;
                    entityActions.add(buildEntityAction(route, toStatus));
                    route.setStatus(toStatus);
                    log.info("Changing status of route {} to {} ", route.getCode(), toStatus);
                });

        List<PrimeContractRoute> clonedRoutes = primeContractRouteRepository.findByContractIdAndIsActive(clonedContract.getId(), true);
        List<String> clonedRouteCodes = clonedRoutes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
        log.info("Activating Cloned Routes {} for contract {}", clonedRouteCodes, clonedContract.getCode());

        List<ClonedRouteStatus> clonedRouteStatuses = clonedRouteStatusRepository.findByClonedRouteCodeInAndIsActiveIsTrue(clonedRouteCodes);
        // toMap throws if two active ClonedRouteStatus rows share a cloned route code.
        Map<String, PrimeContractRouteStatus> routeToStatus = clonedRouteStatuses.stream().collect(Collectors.toMap(ClonedRouteStatus::getClonedRouteCode, ClonedRouteStatus::getStatus));

        // Only clones still waiting on the contract are restored, each to the status saved at
        // cloning time. Clones with no saved status stay PENDING_CONTRACT_APPROVAL.
        clonedRoutes.stream()
                .filter(route -> PENDING_CONTRACT_APPROVAL.equals(route.getStatus()) && routeToStatus.containsKey(route.getCode()))
                .forEach(route -> {
                    PrimeContractRouteStatus toStatus = routeToStatus.get(route.getCode());
                    entityActions.add(buildEntityAction(route, toStatus));
                    route.setStatus(toStatus);
                    // An APPROVED clone whose effective date has already passed goes straight to
                    // ACTIVE. Two transitions are recorded for it: one to APPROVED and one to
                    // ACTIVE.
                    if (toStatus.equals(APPROVED) && route.getRouteEffectiveDate().isBeforeNow()) {
                        entityActions.add(buildEntityAction(route, ACTIVE));
                        route.setStatus(ACTIVE);
                    }
                });
        // Transitions are recorded before either route list is saved.
        entityApprovalService.recordTransitions(entityActions);
        primeContractRouteRepository.saveAll(expiredContractRoutes);
        primeContractRouteRepository.saveAll(clonedRoutes);
    }

}
