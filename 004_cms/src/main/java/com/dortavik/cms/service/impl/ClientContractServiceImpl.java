/*
 * Runs the client contract lifecycle: lookups by id, code, client and service type, creation and
 * update with validation and overlap checks, and status changes approved by the entity approval
 * service. Each contract has a per-type service reference, built from CN_MOVEMENT_TYPE or from
 * RETAIL_TYPE and consignor code, which the lookup queries match on. Creation saves first, then
 * links lane mappings, remarks, documents, a ledger entry and notifications. changeStatus saves
 * the new status, then can chain further transitions, sync invoice settings, fire activation side
 * effects and send the RCS notice. VAS and pincode checks compare contract attributes with the
 * charge buckets returned by the datastore service.
 */
package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dortavik.cms.client.InvoicingClient;
import com.dortavik.cms.client.PrimeBillingClient;
import com.dortavik.cms.client.ZoomBillingClient;
import com.dortavik.cms.constants.ChargeWeightBasis;
import com.dortavik.cms.constants.Constants;
import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.constants.ContractAttributeValue;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.DetentionAttributeKey;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dao.ClientContractDao;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityRequestDTO;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityResponseDTO;
import com.dortavik.cms.dtos.ClientBusinessTypeDTO;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientServiceTimestampDTO;
import com.dortavik.cms.dtos.ContractCustomFieldDTO;
import com.dortavik.cms.dtos.ContractRequestDTO;
import com.dortavik.cms.dtos.ContractScoreDto;
import com.dortavik.cms.dtos.OdaOpaPincodeDTO;
import com.dortavik.cms.dtos.PincodeServiceabilityResponseDTO;
import com.dortavik.cms.dtos.VasValidityRequestDTO;
import com.dortavik.cms.dtos.VasValidityResponseDTO;
import com.dortavik.cms.entity.mongo.TrainingFallbackResponse;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.entity.mysql.MicroMarketContractRelation;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.RetailType;
import com.dortavik.cms.event.publish.ClientUpdatePublisher;
import com.dortavik.cms.event.publish.ContractUpdatePublisher;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.ClientContractAttributeRepository;
import com.dortavik.cms.repository.mysql.ClientContractRepository;
import com.dortavik.cms.service.ClientContractLaneMappingService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.DynamicPropertyService;
import com.dortavik.cms.service.MicroMarketContractRelationService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.service.ZoomDatastoreService;
import com.dortavik.cms.service.erp.ErpIntegrationService;
import com.dortavik.cms.service.notification.ContractNotificationService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.finance.zoom.enums.CNMovementType;
import com.dortavik.invoicing.dtos.InvoiceSettingSyncDTO;
import com.dortavik.prime.billing.dto.LoadingUnloadingApplicabilityDto;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.zoom.billing.enums.ODACategory;
import com.dortavik.zoom.datastore.client.dto.request.ExternalServiceabilityRequestDto;
import com.dortavik.zoom.datastore.client.dto.response.ExternalServiceabilityResponseDto;
import com.dortavik.zoom.datastore.enums.PincodeServiceType;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class ClientContractServiceImpl implements ClientContractService {

    private static final Logger log = LoggerFactory.getLogger(ClientContractServiceImpl.class);

    /**
     * Attribute name that syncInvoiceSettingsForActiveContract looks for. Its value picks one of
     * the six template cases in doSync below.
     */
    private static final String BILLING_ANNEXURE_TEMPLATE_ATTRIBUTE = "BILLING_ANNEXURE_TEMPLATE";

    /**
     * Six annexure template values that doSync matches. Each one sets the customInvoiceTemplate
     * flag. The four values with an annexure part also set isCustomAnnexure, while the two
     * NO_ANNEXURE values leave it unset.
     */
    private static final String DORTAVIK_INVOICE_DORTAVIK_ANNEXURE = "DORTAVIK_INVOICE_DORTAVIK_ANNEXURE";

    private static final String CUSTOM_CLIENT_FORMAT_DORTAVIK_ANNEXURE = "CUSTOM_CLIENT_FORMAT_DORTAVIK_ANNEXURE";

    private static final String DORTAVIK_INVOICE_CUSTOM_CLIENT_ANNEXURE = "DORTAVIK_INVOICE_CUSTOM_CLIENT_ANNEXURE";

    private static final String CUSTOM_CLIENT_FORMAT_CUSTOM_CLIENT_ANNEXURE =
            "CUSTOM_CLIENT_FORMAT_CUSTOM_CLIENT_ANNEXURE";

    private static final String DORTAVIK_INVOICE_NO_ANNEXURE = "DORTAVIK_INVOICE_NO_ANNEXURE";

    private static final String CUSTOM_CLIENT_FORMAT_NO_ANNEXURE = "CUSTOM_CLIENT_FORMAT_NO_ANNEXURE";

    /**
     * Stored as the handler class of the ScheduleTask that handleInvoiceSettingSyncError creates
     * when a sync to invoicing fails. The task payload is the contract code.
     */
    private static final String INVOICE_SETTING_RETRY_SYNC_HANDLER = "invoiceSettingRetrySyncHandler";

    public static final String RECTIFIED_CONTRACT_SUFFIX = "-RECT";

    public static final String RECTIFIED_CONTRACT_S3_PATH_IDENTIFIER = "CONTRACT-RECT";

    private static final List<String> serviceableODAs = Arrays.asList(ODACategory.SERVICEABLE.name(),
            ODACategory.ODA_0_1.name(), ODACategory.ODA_0_2.name(), ODACategory.ODA_0_3.name(),
            ODACategory.ODA_0_4.name(), ODACategory.ODA_0_5.name(), ODACategory.ODA_0_6.name(),
            ODACategory.ODA_0_7.name(), ODACategory.ODA_0_8.name(), ODACategory.ODA_0_9.name(),
            ODACategory.ODA_0_10.name(), ODACategory.ODA_0_11.name(), ODACategory.ODA_0_12.name(),
            ODACategory.ODA_0_13.name(), ODACategory.ODA_0_14.name(), ODACategory.ODA_0_15.name());

    private static final Set<String> ODA_3_TO_7 =
            Sets.newHashSet("ODA_3", "ODA_4", "ODA_5", "ODA_6", "ODA_7");
    /**
     * Maps each DetentionAttributeKey's default key to its constant, so filterAttributes can spot
     * a stored detention attribute by name in one lookup. Collectors.toMap has no merge function,
     * so two constants sharing a default key would throw IllegalStateException when the class
     * loads.
     */
    private static final Map<String, DetentionAttributeKey> DETENTION_DEFAULT_KEY_MAP =
            Arrays.stream(DetentionAttributeKey.values())
                    .collect(Collectors.toMap(DetentionAttributeKey::getDefaultKey, Function.identity()));

    /**
     * Suffix passed into a detention key's updated-attribute format to name the loading copy that
     * buildDetentionAttributes creates. UNLOADING_DETENTION_ATTRIBUTE_FORMAT names the unloading
     * copy in the same way.
     */
    private static final String LOADING_DETENTION_ATTRIBUTE_FORMAT = "_LOADING";

    private static final String UNLOADING_DETENTION_ATTRIBUTE_FORMAT = "_UNLOADING";

    @Autowired
    private ClientContractRepository clientContractRepository;

    @Autowired
    private ClientContractAttributeRepository clientContractAttributeRepository;

    @Autowired
    private ClientContractDao clientContractDao;

    @Autowired
    private EntityApprovalService entityApprovalService;

    @Autowired
    private RemarkService remarkService;

    @Autowired
    private DocumentsUploadService documentsUploadService;

    @Autowired
    private ContractNotificationService contractNotificationService;

    @Autowired
    private ClientService clientService;

    @Autowired
    private InvoicingClient invoicingClient;

    @Autowired
    private ScheduleTaskService scheduleTaskService;

    @Value("${finance.aws.bucket}")
    private String financeBucket;

    @Autowired
    @Qualifier("contractUpdatePublisher")
    private ContractUpdatePublisher<ClientContractDTO> contractUpdatePublisher;
    @Autowired
    private ClientUpdatePublisher clientUpdatePublisher;

    @Autowired
    private ErpIntegrationService erpIntegrationService;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private PrimeBillingClient primeBillingClient;

    @Autowired
    private ZoomBillingClient zoomBillingClient;

    @Autowired
    private DynamicPropertyService dynamicPropertyService;

    @Autowired
    private TrainingFallbackService trainingFallbackService;

    @Autowired
    private MicroMarketContractRelationService microMarketContractRelationService;

    @Autowired
    private ClientContractLaneMappingService clientContractLaneMappingService;

    @Autowired
    private ZoomDatastoreService zoomDatastoreService;

    @Override
    public ClientContract getClientContract(Long clientContractId) {
        // Returns null when no active row has this id. Callers must handle that, because nothing
        // is thrown.
        return clientContractRepository.findByIdAndIsActiveIsTrue(clientContractId);
    }

    @Override
    public Map<Long, ClientContract> getClientContractsById(List<Long> clientContractIds) {
        // Ids that match no active contract simply have no entry in the returned map. An empty
        // result gives a new empty map rather than null.
        List<ClientContract> clientContracts =
                clientContractRepository.findByIdInAndIsActiveIsTrue(clientContractIds);

        if (CollectionUtils.isEmpty(clientContracts)) {
            return new HashMap<>(0);
        }
        Map<Long, ClientContract> contractMap = new HashMap<>();
        clientContracts.forEach(cc -> {
            ClientContract contract = contractMap.put(cc.getId(), cc);
        });
        return contractMap;
    }

    @Override
    @Transactional
    public Map<String, ClientContractAttribute> getAttributesByContractAndName(ClientContract clientContract,
                                                                               Set<String> attributeNames) {
        // The names are copied into a list for the IN query. The map is keyed by attribute name
        // with no merge function, so two active rows with the same name (for example slab rows
        // that differ only by sequence) make Collectors.toMap throw IllegalStateException.
        List<ClientContractAttribute> attributes =
                clientContractAttributeRepository.findByContractAndNameInAndIsActiveIsTrue(clientContract,
                        new ArrayList<>(attributeNames));
        return attributes.stream().collect(Collectors.toMap(ClientContractAttribute::getName, Function.identity()));
    }

    @Override
    public ClientContractAttribute readAttributeByContractCodeAndName(String code, String attributeName) {
        // Goes through the read-prefixed repository query, unlike
        // getAttributeByContractCodeAndName, which uses the find-prefixed one inside a
        // transaction. Both throw CMSException when no active contract has the code.
        ClientContract contract = readClientContract(code);

        if (contract == null) {
            throw new CMSException("Cannot find attribute as contract not found with code -" + code);
        }
        return clientContractAttributeRepository.readByContractIdAndName(contract.getId(), attributeName);
    }

    @Override
    @Transactional
    public ClientContractAttribute getAttributeByContractCodeAndName(String code, String attributeName) {
        ClientContract contract = clientContractRepository.findByCodeAndIsActiveIsTrue(code);

        if (contract == null) {
            throw new CMSException("Cannot find attribute as contract not found with code -" + code);
        }
        return clientContractAttributeRepository.findByContractIdAndName(contract.getId(), attributeName);
    }

    @Override
    @Transactional
    public List<ClientContractAttribute> getAttributes(ClientContract clientContract, List<String> attributeNames) {
        return clientContractAttributeRepository.findByContractAndNameInAndIsActiveIsTrue(clientContract,
                attributeNames);
    }

    @Override
    public ClientContract getClientContract(String contractCode, boolean failFast) {
        // An empty code always throws, even when failFast is false. With failFast false, a code
        // that matches no contract returns null.
        if (StringUtils.isEmpty(contractCode)) {
            throw new CMSException("Invalid request to fetch contract. contract code is empty");
        }
        ClientContract contract = clientContractRepository.findByCodeAndIsActiveIsTrue(contractCode);
        if (failFast && contract == null) {
            throw new CMSException("No contract found with code [" + contractCode + "]");
        }
        return contract;
    }

    @Override
    public ClientContract readClientContract(String contractCode, boolean failFast) {
        // Unlike getClientContract(String, boolean), this does not reject an empty code up front.
        // It only throws when failFast is set and nothing was found.
        ClientContract clientContract = readClientContract(contractCode);
        if (failFast && clientContract == null) {
            throw new CMSException("No contract found with code [" + contractCode + "]");
        }
        return clientContract;
    }

    @Override
    public ClientContract readClientContract(String contractCode) {
        return clientContractRepository.readByCodeAndIsActiveIsTrue(contractCode);
    }

    @Override
    public ClientContract getClientContract(String contractCode) {
        return clientContractRepository.findByCodeAndIsActiveIsTrue(contractCode);
    }

    /**
     * Used only to build the client/service grouping key (getCCBTHashCode) for getCreditPeriodMap.
     * The contract must have an activation timestamp, because getMillis is called on it.
     */
    private ClientServiceTimestampDTO buildFromContract(ClientContract contract) {
        return ClientServiceTimestampDTO.builder()
                .clientCode(contract.getClientCode())
                .serviceType(contract.getServiceType())
                .timestamp(contract.getActivationTimestamp().getMillis())
                .build();
    }

    @Override
    public Integer getCreditPeriod(ClientServiceTimestampDTO clientServiceTimestampDTO) {
        // Asks the repository for the last active contract for this client and service type before
        // the timestamp and returns its credit period. When there is none, it throws CMSException
        // naming the request's CCBT hash code instead of returning null.
        return Optional.ofNullable(clientContractRepository.findLastActiveContractBeforeTimestamp(
                clientServiceTimestampDTO.getClientCode(),
                clientServiceTimestampDTO.getServiceType().name(),
                clientServiceTimestampDTO.getTimestamp()
        ))
                .map(ClientContract::getCreditPeriod)
                .orElseThrow(() -> new CMSException("No recent contract found for " + clientServiceTimestampDTO.getCCBTHashCode()));
    }

    @Override
    public Map<String, Integer> getCreditPeriodMap(Set<ClientServiceTimestampDTO> clientServiceTimestampDTOS) {
        // Resolves many credit-period requests with one query. It fetches ACTIVE and EXPIRED
        // contracts for every requested client and service type, groups them by CCBT key, sorts
        // each group by activation time, and binary-searches each request's timestamp. A request
        // gets the credit period of the latest contract activated at or before its timestamp.
        Map<String, Integer> response = new HashMap<>();
        Set<String> clientCodes = new HashSet<>();
        Set<ServiceType> serviceTypes = new HashSet<>();
        clientServiceTimestampDTOS.forEach(clientServiceTimestampDTO -> {
            // Client codes are upper-cased for the query. The lookup further down also upper-cases
            // the request's CCBT key, so key case has to line up on both sides.
            clientCodes.add(clientServiceTimestampDTO.getClientCode().toUpperCase());
            serviceTypes.add(clientServiceTimestampDTO.getServiceType());
        });

        // The query covers every pairing of the collected codes and service types, so a group can
        // hold contracts for pairings no request asked for. Those groups are built and sorted but
        // never read.
        List<ClientContract> contracts = clientContractRepository.findByClientCodeInAndServiceTypeInAndStatusIn(Lists.newArrayList(clientCodes), Lists.newArrayList(serviceTypes), Lists.newArrayList(ContractStatus.ACTIVE, ContractStatus.EXPIRED));
        Map<String, List<ClientContract>> ccbtMap = new HashMap<>();
        contracts.forEach(contract -> ccbtMap
                .computeIfAbsent(buildFromContract(contract).getCCBTHashCode(), k -> Lists.newArrayList())
                .add(contract));

        // Orders by activation time and breaks ties by id, which gives a total order.
        // Collections.binarySearch needs that order, and it lets the search probe land after every
        // real contract with the same activation time.
        Comparator<ClientContract> activationTimestampComparator = (o1, o2) -> {
            if (!o1.getActivationTimestamp().equals(o2.getActivationTimestamp())) {
                return o1.getActivationTimestamp().compareTo(o2.getActivationTimestamp());
            }
            return o1.getId().compareTo(o2.getId());
        };

        // Each group must be sorted with the same comparator before binarySearch, or the returned
        // index means nothing.
        ccbtMap.keySet().forEach(key -> ccbtMap.get(key).sort(activationTimestampComparator));

        clientServiceTimestampDTOS.forEach(req -> {
            List<ClientContract> sortedContracts = ccbtMap.get(req.getCCBTHashCode().toUpperCase());
            // A request with no matching group is left out of the response map instead of causing
            // an error.
            if (sortedContracts == null) {
                return;
            }
            ClientContract compareTo = ClientContract.builder()
                    .activationTimestamp(new DateTime(req.getTimestamp()))
                    .build();
            // The probe carries the request timestamp and the largest id. On an activation-time
            // tie it sorts after every real contract, so the search falls on the last contract
            // activated at exactly that time.
            compareTo.setId(Long.MAX_VALUE);
            int index = Collections.binarySearch(sortedContracts, compareTo, activationTimestampComparator);
            // Converts binarySearch's negative insertion point into the index just before it.
            // Example: activations 100, 200, 300 and a request at 250 give a search result of -3.
            // That becomes -(-3+1)-1 = 1, the contract activated at 200. A request at 50 gives -1,
            // which becomes -1, and nothing is put.
            index = index >= 0 ? index : (-1 * (index + 1) - 1);
            if (index >= 0) {
                // The response is keyed by the request's own hash code, not by the CCBT group key
                // used for grouping.
                response.put(req.getHashCode(), sortedContracts.get(index).getCreditPeriod());
            }
        });

        return response;
    }

    @Override
    public List<ClientContract> getClientContracts(List<String> contractCodes) {
        return clientContractRepository.findByCodeInAndIsActiveIsTrue(contractCodes);
    }

    @Override
    public List<ClientContract> getClientContractDTOs(Set<String> contractCodes) {
        return clientContractRepository.findByCodeInAndIsActiveIsTrue(Lists.newArrayList(contractCodes));
    }

    @Override
    public ClientContract getClientContractById(Long id) {
        return clientContractRepository.findByIdAndIsActiveIsTrue(id);
    }

    @Override
    public ClientContract getByCode(String code) {
        return clientContractRepository.findByCodeAndIsActiveIsTrue(code);
    }

    @Override
    public ClientContract getClientContractByCode(String code) {
        ClientContract clientContract = clientContractRepository.findByCodeAndIsActiveIsTrue(code);
        if (clientContract == null) {
            // Unlike getByCode, a missing contract raises CMSException with
            // CONTRACT_NOT_FOUND_ERROR_CODE instead of returning null.
            throw new CMSException(Constants.CONTRACT_NOT_FOUND_ERROR_CODE, "No contract exists with code " + code);
        }
        return clientContract;
    }

    @Override
    public List<ClientContract> getClientContractByClientCode(String clientCode) {
        return clientContractRepository.findByClientCodeAndIsActiveIsTrue(clientCode);
    }

    @Override
    public List<ClientContract> getClientContractByClientCodeAndStatusIn(String clientCode, List<ContractStatus> contractStatuses) {
        return clientContractRepository.findByClientCodeAndStatusIn(clientCode, contractStatuses);
    }

    @Override
    public List<ClientContract> getClientContractByClientCodeInAndStatusIn(
            List<String> clientCodes,
            List<ContractStatus> contractStatuses
    ) {
        return clientContractRepository.findByClientCodeInAndStatusIn(clientCodes, contractStatuses);
    }

    @Override
    public List<String> getClientsAvailingServices(List<ServiceType> serviceTypes) {
        return clientContractRepository.getClientsAvailingServices(serviceTypes);
    }

    @Override
    public Set<String> getServicesAvailedByClient(String clientCode) {
        // An empty or null client code returns an empty immutable set without querying the
        // repository.
        if (StringUtils.isEmpty(clientCode)) {
            return Collections.emptySet();
        }

        List<String> servicesAvailed =
                clientContractRepository.getServicesAvailedByClient(clientCode);
        // Copies the repository's list into a HashSet, so duplicate service names returned by the
        // query collapse to one.
        return new HashSet<>(servicesAvailed);
    }

    @Override
    public Set<String> getServicesAvailedByClientIncludingPast(String clientCode) {
        if (StringUtils.isEmpty(clientCode)) {
            return Collections.emptySet();
        }
        return clientContractRepository.getServicesAvailedByClientIncludingPast(clientCode);
    }

    @Override
    public Map<String, Set<ServiceType>> getServicesAvailedByClients(List<String> clientCodes) {
        if (CollectionUtils.isEmpty(clientCodes)) {
            return Collections.emptyMap();
        }

        Map<String, Set<ServiceType>> res = new HashMap<>(0);
        // Each row is [clientCode, serviceType name]. ServiceType.valueOf throws
        // IllegalArgumentException if a stored name is not an enum constant. Clients with no rows
        // are absent from the map.
        List<Object[]> clientIdToService = clientContractRepository.getServicesAvailedByClients(clientCodes);
        for (Object[] each : clientIdToService) {
            res.computeIfAbsent((String) each[0], k -> new HashSet<>())
                    .add(ServiceType.valueOf((String) each[1]));
        }

        return res;
    }

    @Override
    public List<ClientContract> getClientContractByStatusInAndLastUpdatedTimestampRange(
            List<ContractStatus> statuses, DateTime fromTime, DateTime toTime) {
        return clientContractRepository.findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue
                (statuses, fromTime, toTime);
    }

    @Override
    public List<ClientContract> getClientContractByStatusAndExpiryDateRange(
            ContractStatus status, DateTime fromTime, DateTime toTime) {
        return clientContractRepository.findByStatusAndExpiryTimestampBetweenAndIsActiveIsTrue(status, fromTime, toTime);
    }

    @Override
    public List<ClientContract> getClientContractByStatusAndServiceType(ContractStatus status, List<ServiceType> serviceTypes) {
        return
                clientContractRepository.findByStatusAndServiceTypeInAndIsActiveIsTrue(status, serviceTypes);
    }

    @Override
    public List<ClientContract> getByClientCodeAndStatusAndServiceTypes(String clientCode,
                                                                        ContractStatus contractStatus, List<ServiceType> serviceTypes) {
        return
                clientContractRepository.findByClientCodeAndStatusAndServiceTypeInAndIsActiveIsTrue
                        (clientCode, contractStatus, serviceTypes);
    }

    @Override
    public List<ClientContract> getToBeExpiredContracts() {
        // Picks every pending, approved, active or rejected contract whose expiry is already past.
        // DRAFTED, EXPIRED and DISCARDED contracts are not returned.
        return clientContractRepository.findByStatusInAndExpiryTimestampIsBeforeAndIsActiveIsTrue(
                Arrays.asList(ContractStatus.PENDING_FINANCE_MANAGER, ContractStatus.PENDING_BD_OWNER,
                        ContractStatus.ACTIVE, ContractStatus.APPROVED, ContractStatus.REJECTED), DateTime.now());
    }

    @Override
    public List<ClientContract> getToBeActivatedContracts() {
        // APPROVED contracts whose activation time has passed but whose expiry has not.
        // DateTime.now() is evaluated twice, so the two bounds can differ by a few milliseconds.
        return clientContractRepository.findByStatusAndActivationTimestampIsBeforeAndExpiryTimestampIsAfterAndIsActiveIsTrue(
                ContractStatus.APPROVED, DateTime.now(), DateTime.now());

    }

    @Override
    @Transactional
    public List<ClientContract> getByFilters(String clientCode, String parentCode,
                                             List<ContractStatus> statuses, ServiceType serviceType,
                                             String codePattern, List<String> zoomConsignorCodes, Integer page, Integer size) {
        return clientContractDao.getClientContractByCriteria(clientCode, parentCode, statuses, serviceType,
                codePattern, zoomConsignorCodes, page, size);

    }

    @Override
    public List<String> searchByContractCode(String pattern, ServiceType serviceType) {
        return clientContractRepository.findByCodePatternAndServiceType(pattern, serviceType);
    }

    @Override
    public List<String> getOverlappedContracts(String clientCode, ServiceType serviceType, String retailType,
                                               String zoomMMCode, String zoomConsignorCode, String cnMovementType,
                                               String fallbackStandardRate, DateTime activationTimestamp, DateTime expiryTimestamp) {
        // Returns the codes of contracts whose validity window overlaps the given one for the same
        // client and service type. Each service type uses its own query and filter.
        log.info("Checking overlapping contracts if exist for client id : {}, activation time : {}, expiry " +
                "time : {}", clientCode, activationTimestamp.toString(), expiryTimestamp.toString());
        List<ClientContract> overlappingContracts = Lists.newArrayList();
        // Retail overlap also depends on the retail type and, after the query, on micro-market and
        // consignor attributes. A missing retail type is rejected because the query needs it.
        if (ServiceType.ZOOM_RETAIL.equals(serviceType)) {
            if (StringUtils.isEmpty(retailType)) {
                throw new CMSException("Retail type is required to check overlapping contracts for Retail.");
            }
            overlappingContracts =
                    clientContractRepository.findRetailOverlappingContracts(clientCode, serviceType.name(),
                            Arrays.asList(ContractStatus.ACTIVE.name(),
                                    ContractStatus.APPROVED.name(), ContractStatus.PENDING_BD_OWNER.name(),
                                    ContractStatus.PENDING_FINANCE_MANAGER.name()), activationTimestamp.getMillis(),
                            expiryTimestamp.getMillis(), retailType);
            // Narrows the date-range hits to contracts that share the new contract's micro-market
            // (for BOX/BIKE) and its consignor code. Contracts for a different consignor therefore
            // do not count as overlapping.
            overlappingContracts = this.filterRetailContractsByAttributes(overlappingContracts, retailType,
                    zoomMMCode, zoomConsignorCode);
        } else if (ServiceType.ZOOM_CORPORATE.equals(serviceType) || ServiceType.DORTAVIK_AIR.equals(serviceType)) {
            if (StringUtils.isEmpty(cnMovementType)) {
                throw new CMSException("CN Movement type is required to check overlapping contracts for Corporate.");
            }
            // For corporate and air, EXPIRED is in the status list too, so
            // filterCorporateContractsByAttributes can flag an expired contract whose fallback
            // setting blocks the new one.
            overlappingContracts = clientContractRepository.findCorporateOverlappingContracts(clientCode,
                    serviceType.name(),
                    Arrays.asList(ContractStatus.ACTIVE.name(),
                            ContractStatus.APPROVED.name(), ContractStatus.PENDING_BD_OWNER.name(),
                            ContractStatus.PENDING_FINANCE_MANAGER.name(), ContractStatus.EXPIRED.name()), activationTimestamp.getMillis(),
                    expiryTimestamp.getMillis(), cnMovementType);
            overlappingContracts =
                    filterCorporateContractsByAttributes(overlappingContracts, fallbackStandardRate);
        } else {
            // Other service types use a plain DateTime range query over the four live statuses and
            // apply no attribute filtering.
            overlappingContracts =
                    clientContractRepository.findByStatusInAndExpiryTimestampBetweenOrActivationTimestampBetween(
                            clientCode, serviceType, Arrays.asList(ContractStatus.ACTIVE, ContractStatus.APPROVED,
                                    ContractStatus.PENDING_BD_OWNER, ContractStatus.PENDING_FINANCE_MANAGER), activationTimestamp,
                            expiryTimestamp);
        }
        List<String> overlappedContractCodes = overlappingContracts.stream()
                .map(ClientContract::getCode)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(overlappingContracts)) {
            log.info("Overlapped with another contracts, ids : {}", overlappedContractCodes);
        } else {
            log.info("No overlapping contracts found");
        }
        return overlappedContractCodes;
    }

    private List<ClientContract> filterCorporateContractsByAttributes(List<ClientContract> contracts,
                                                                      String newFallbackStandardRate) {
        // Keeps every non-expired contract. An expired contract is kept only when its
        // FALLBACK_TO_STD_RATE was YES and the new contract's is NO. Examples: old YES, new NO
        // counts as overlap; old NO, new NO does not; a new YES ignores all expired contracts.
        if (CollectionUtils.isEmpty(contracts)) {
            return new ArrayList<>();
        }
        List<ClientContract> overlappingContracts = new ArrayList<>();
        contracts.forEach(contract -> {
            if (ContractStatus.EXPIRED.equals(contract.getStatus())) {
                String oldfallbackStandardRate = getAttributeValue(contract, "FALLBACK_TO_STD_RATE");
                if (StringUtils.isEmpty(oldfallbackStandardRate)) {
                    // setting old contract to NO if not set during creation.
                    oldfallbackStandardRate = "NO";
                }
                if ("YES".equals(oldfallbackStandardRate) && "NO".equals(newFallbackStandardRate)) {
                    // If old contract was YES and new is NO then new contract should not be created beyond the old contracts expiry.
                    overlappingContracts.add(contract);
                }
            } else {
                overlappingContracts.add(contract);
            }
        });

        return overlappingContracts;
    }

    @Override
    public List<ClientContract> filterRetailContractsByAttributes(List<ClientContract> contracts, String retailType,
                                                                  String zoomMMCode, String zoomConsignorCode) {

        // An empty or null input gives a new empty list, so callers can always work with the
        // result.
        if (CollectionUtils.isEmpty(contracts)) {
            return new ArrayList<>();
        }
        //Filtering the contracts by zoomMMCode
        if ("BOX".equals(retailType) || "BIKE".equals(retailType)) {
            // For BOX and BIKE only, keeps contracts whose comma-separated ZOOM_MM_CODE list holds
            // the given code exactly. Items are not trimmed: "MM1,MM2" matches "MM2", but "MM1,
            // MM2" does not. sanitizeContractAttributes strips spaces on create and update for
            // that reason.
            contracts = contracts.stream().filter(contract -> {
                String contractMMCodes = getAttributeValue(contract, "ZOOM_MM_CODE");
                if (contractMMCodes != null) {
                    List<String> contractMMCodeList = Arrays.asList(contractMMCodes.split(","));
                    return contractMMCodeList.contains(zoomMMCode);
                }
                return false;
            }).collect(Collectors.toList());
        }

        //filtering the contracts by consignor code
        if (StringUtils.isNotEmpty(zoomConsignorCode)) {
            // With a consignor code given, only contracts carrying that exact ZOOM_CONSIGNOR_CODE
            // remain. Without one, only contracts with no or an empty consignor code remain, so
            // consignor-specific contracts never match a request that has no consignor.
            contracts = contracts.stream().filter(
                    contract -> zoomConsignorCode.equals(
                            getAttributeValue(contract, "ZOOM_CONSIGNOR_CODE")
                    )
            ).collect(Collectors.toList());
        } else {
            contracts = contracts.stream().filter(
                    contract -> StringUtils.isEmpty(
                            getAttributeValue(contract, "ZOOM_CONSIGNOR_CODE")
                    )
            ).collect(Collectors.toList());
        }

        return contracts;
    }

    @Override
    public List<ClientContract> filterRetailContractsByZoomMMCode(List<ClientContract> overlappingContracts,
                                                                  String zoomMMCodes) {
        // Keeps contracts whose ZOOM_MM_CODE list shares at least one code with the given
        // comma-separated list. Example: "A,B" against a contract's "B,C" is kept; against "C,D"
        // it is dropped.
        List<ClientContract> overlappingContractsWithSameZoomMMCode = new ArrayList<>();

        if (CollectionUtils.isEmpty(overlappingContracts)) {
            return overlappingContractsWithSameZoomMMCode;
        }

        Set<String> zoomMMCodesSet = new HashSet<>(Arrays.asList(zoomMMCodes.split(",")));

        overlappingContracts.forEach(overlappingContract -> {
            String contractZoomMMCodes = getAttributeValue(overlappingContract, "ZOOM_MM_CODE");
            Set<String> contractZoomMMCodesSet = new HashSet<>(
                    Arrays.asList
                            (contractZoomMMCodes.split(",")));
            if (!Collections.disjoint(zoomMMCodesSet, contractZoomMMCodesSet)) {
                overlappingContractsWithSameZoomMMCode.add(overlappingContract);
            }
        });

        return overlappingContractsWithSameZoomMMCode;
    }

    @Override
    @Transactional
    public ContractCustomFieldDTO getCustomFieldsForClient(String clientCode, ServiceType serviceType,
                                                           boolean includeExpired) {
        // Gathers custom client and POD field names from a client's contracts. With includeExpired
        // it takes the latest contracts per movement or retail type, whatever their status, as
        // returned by the findLatestActive queries. Otherwise it takes only ACTIVE contracts. It
        // returns null when none are found.
        List<ClientContract> clientContractsIncludingExpired = new ArrayList<>();
        if (includeExpired) {
            switch (serviceType) {
                case ZOOM_CORPORATE:
                case DORTAVIK_AIR:
                    // Corporate and air contracts are fetched separately for FORWARD and RETURN
                    // references, so both movement directions contribute fields.
                    List<ClientContract> forwardContracts =
                            clientContractRepository.findLatestActiveCorporateContractCode(clientCode,
                                    serviceType.name(), CNMovementType.FORWARD.name());
                    List<ClientContract> returnContracts =
                            clientContractRepository.findLatestActiveCorporateContractCode(clientCode,
                                    serviceType.name(), CNMovementType.RETURN.name());
                    if (!CollectionUtils.isEmpty(forwardContracts)) {
                        clientContractsIncludingExpired.addAll(forwardContracts);
                    }
                    if (!CollectionUtils.isEmpty(returnContracts)) {
                        clientContractsIncludingExpired.addAll(returnContracts);
                    }
                    break;

                case ZOOM_RETAIL:
                    // Retail contracts are fetched for each of the four retail types, so fields
                    // from NORMAL, HOUSEHOLD, BOX and BIKE contracts are merged together.
                    List<ClientContract> normalContracts =
                            clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                    "NORMAL");
                    List<ClientContract> houeseholdContracts =
                            clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                    "HOUSEHOLD");
                    List<ClientContract> boxContracts =
                            clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                    "BOX");
                    List<ClientContract> bikeContracts =
                            clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                    "BIKE");
                    if (!CollectionUtils.isEmpty(normalContracts)) {
                        clientContractsIncludingExpired.addAll(normalContracts);
                    }
                    if (!CollectionUtils.isEmpty(houeseholdContracts)) {
                        clientContractsIncludingExpired.addAll(houeseholdContracts);
                    }
                    if (!CollectionUtils.isEmpty(boxContracts)) {
                        clientContractsIncludingExpired.addAll(boxContracts);
                    }
                    if (!CollectionUtils.isEmpty(bikeContracts)) {
                        clientContractsIncludingExpired.addAll(bikeContracts);
                    }
                    break;

                default:
                    List<ClientContract> clientContracts =
                            clientContractRepository.findLatestActiveContractCode(clientCode, serviceType.name());
                    if (!CollectionUtils.isEmpty(clientContracts)) {
                        clientContractsIncludingExpired.addAll(clientContracts);
                    }
            }
        }

        List<ClientContract> contracts = includeExpired ?
                clientContractsIncludingExpired :
                clientContractRepository.readByClientCodeAndServiceTypeAndStatusAndIsActiveIsTrue(
                        clientCode, serviceType, ContractStatus.ACTIVE);

        if (CollectionUtils.isEmpty(contracts)) {
            return null;
        }
        Set<String> customClientFields = new HashSet<>();
        Set<String> customPodFields = new HashSet<>();
        // Attribute names are composite keys. Both client-custom-field keys feed one set, and the
        // sets remove duplicate field names across contracts, so the output lists have no fixed
        // order.
        contracts.forEach(contract -> contract.getAttributes().forEach(attribute -> {
            switch (attribute.getName()) {
                case "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME":
                case "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_NAME":
                    customClientFields.add(attribute.getValue());
                    break;
                case "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME":
                    customPodFields.add(attribute.getValue());
                    break;
                default:
                    break;
            }
        }));
        return ContractCustomFieldDTO.builder()
                .customClientFields(new ArrayList<>(customClientFields))
                .customPodFields(new ArrayList<>(customPodFields))
                .build();
    }

    @Override
    public LoadingUnloadingApplicabilityDto getLoadingUnloadingApplicability(String clientCode,
                                                                             ServiceType serviceType) {
        // Only the first ACTIVE contract in the repository's order is read. Any others for the
        // same client and service type are ignored.
        List<ClientContract> contracts =
                clientContractRepository.readByClientCodeAndServiceTypeAndStatusAndIsActiveIsTrue(
                        clientCode, serviceType, ContractStatus.ACTIVE);

        if (CollectionUtils.isEmpty(contracts)) {
            return null;
        }
        ClientContract contract = contracts.get(0);
        LoadingUnloadingApplicabilityDto applicabilityDto = new LoadingUnloadingApplicabilityDto();

        for (ClientContractAttribute attribute : contract.getAttributes()) {
            // Blank values leave the matching applicability field null. A value that is not a
            // LoadingUnloadingChargeApplicability constant makes valueOf throw
            // IllegalArgumentException.
            if (!StringUtils.isEmpty(attribute.getValue())) {
                if (ContractAttributeKey.LOADING_CHARGES.name().equals(attribute.getName())) {
                    applicabilityDto.setLoadingChargeApplicability(
                            LoadingUnloadingChargeApplicability.valueOf(attribute.getValue()));
                } else if (ContractAttributeKey.UNLOADING_CHARGES.name().equals(attribute.getName())) {
                    applicabilityDto.setUnloadingChargeApplicability(
                            LoadingUnloadingChargeApplicability.valueOf(attribute.getValue()));
                }
            }
        }
        return applicabilityDto;
    }

    private void ensureFiltersApplied(String clientCode, String parentCode, List<ContractStatus> statuses,
                                      ServiceType serviceType, String codePattern) {
        // Requires a service type, then at least one narrowing filter. Users holding either
        // major-search role may use the status list as that filter. Everyone else must give a
        // client code, parent code or code pattern. A request that fails either rule throws
        // CMSException with the BAD_REQUEST error code.
        Set<String> accesses = UserContext.current().getAccessRoleSet();
        if (serviceType == null) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Missing mandatory service type filter!");
        }
        if (accesses.contains(Role.ROLE_SEARCH_MAJOR.name()) ||
                accesses.contains(Role.ROLE_ZOOM_SEARCH_MAJOR.name())) {
            if (clientCode != null || parentCode != null
                    || !CollectionUtils.isEmpty(statuses) || null != codePattern) {
                return;
            }
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Atleast one filter required! (Code, ParentClientCode, Status, ServicesAvailed)");
        }

        if (clientCode != null || parentCode != null || null != codePattern) {
            return;
        }
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                "Atleast one filter required! (Code, ParentClientCode)");
    }

    @Override
    @Transactional
    public ClientContract createClientContract(ClientContractDTO clientContractDto,
                                               ServiceType serviceType, String originalContractCode) {
        // The steps run in a fixed order. Validation and the overlap check come before any write.
        // The contract is saved before documents are uploaded because the upload uses the new id.
        // The ledger entry and notification come last, once the stored status is final.
        log.info("Request for creating contract with payload : {}", clientContractDto.toString());

        // Not a rectification, so expiry must be in the future and the overlap check runs.
        // originalContractCode, when given, is dropped from the overlap list so a replacement does
        // not clash with the contract it replaces.
        checkValidationOnInput(clientContractDto, originalContractCode, serviceType, Boolean.FALSE);
        // Runs after validation, which has already required RETAIL_TYPE and, for BOX or BIKE,
        // ZOOM_MM_CODE. sanitizeContractAttributes reads both with Optional.get.
        sanitizeContractAttributes(clientContractDto, serviceType);

        validateServicePOCs(serviceType, clientContractDto.getClientCode());

        ClientContract clientContract = convertFrom(clientContractDto, serviceType);

        // Code format CON-<client>-<first letter of service type><sequence padded to three
        // digits>. Example: client ABC, ZOOM_RETAIL, sequence 7 gives "CON-ABC-Z007", and sequence
        // 1234 gives "CON-ABC-Z1234". The sequence counts per client, so two service types sharing
        // a first letter still get distinct numbers.
        clientContract.setCode(constructNewCode(clientContract.getClientCode(), clientContract.getServiceType().name()));
        // The code is set first because getContractInitStatus logs it. The status is either
        // APPROVED (auto-approval passed) or PENDING_BD_OWNER.
        clientContract.setStatus(getContractInitStatus(serviceType, clientContract));
        clientContract = clientContractRepository.save(clientContract);

        // Looks up the most recently created EXPIRED contract with the same client, service type
        // and service reference. When one exists, its lane-mapping references are copied onto the
        // new contract.
        ClientContract lastActiveClientContract =
                clientContractRepository.findFirstByClientCodeAndServiceTypeAndStatusAndServiceReferenceAndIsActiveIsTrueOrderByCreatedTimestampDesc
                        (clientContract.getClientCode(), clientContract.getServiceType(), ContractStatus.EXPIRED,
                                clientContract.getServiceReference());

        if (lastActiveClientContract != null) {
            clientContractLaneMappingService.duplicateActiveContractReferences(lastActiveClientContract.getCode(),
                    clientContract.getCode());
        }

        log.info("Creation of contract is successful, code : {}", clientContract.getCode());

        log.info("Associating contracts to remarks : {}", clientContractDto.getRemarksIds());
        // Associate with remarks if present
        remarkService.associateWithEntity(clientContractDto.getRemarksIds(), EntityType.CONTRACT.toString(),
                clientContract.getCode(), clientContract.getStatus().toString());

        log.info("Uploading supporting documents : {}", clientContractDto.getAttachmentFileNamePathMaps());
        // Needs the id assigned by the save above. When an attachment URL comes back, a second
        // save stores it on the contract.
        String attachmentUrl = documentsUploadService.uploadEntityDocuments(
                clientContractDto.getAttachmentFileNamePathMaps(), clientContract.getId(),
                EntityType.CONTRACT.name());
        log.info("Uploaded supporting documents S3 url : {}", attachmentUrl);
        if (null != attachmentUrl) {
            clientContract.setAttachmentBaseUrl(attachmentUrl);
            //save url of uploaded supporting docs
            clientContractRepository.save(clientContract);
        }
        log.info("Successfully created contract with contract id : {}", clientContract.getId());

        // Records the initial status as a transition with no from-state. recordTransition is
        // called directly, so no approval check is made here.
        createContractLedger(clientContract.getCode(), clientContract.getStatus());

        log.info("Sending notification for status update for contract id : {}", clientContract.getId());
        // A null previous status tells the notification service this is a new contract, not a
        // transition.
        contractNotificationService.notifyContractStatusUpdate(clientContract, null);

        return clientContract;
    }

    private String constructNewCode(String clientCode, String serviceType) {
        // Reads and advances a per-client sequence for CMSEntityType.CONTRACT, so each call for
        // the same client yields a new number.
        int nextSeq = sequenceService.getAndUpdateNextSequence(CMSEntityType.CONTRACT, clientCode);
        return String.format("CON-%s-%c%03d", clientCode, serviceType.charAt(0), nextSeq);
    }

    @Override
    @Transactional
    public ClientContract updateClientContract(ClientContractDTO oldDTO, ClientContractDTO clientContractDto) {
        // Validation and sanitizing use the stored contract's service type, not the DTO's, so a
        // service type in the request payload has no effect here.
        log.info("Request for updating contract with id : {} and payload : {}", clientContractDto.getCode(),
                clientContractDto.toString());

        // originalContractCode is null here. Instead the overlap check drops the DTO's own code,
        // so a contract never overlaps itself.
        checkValidationOnInput(clientContractDto, null, oldDTO.getServiceType(), Boolean.FALSE);
        sanitizeContractAttributes(clientContractDto, oldDTO.getServiceType());

        ClientContract clientContract = clientContractRepository.findByCodeAndIsActiveIsTrue(oldDTO.getCode());
        ContractStatus oldStatus = clientContract.getStatus();

        // Throws when the current roles do not permit this edit. A null contract (unknown code)
        // makes isUpdateAuthorized throw "Invalid contract id" instead.
        if (!isUpdateAuthorized(clientContract, clientContractDto.getStatus())) {
            log.info("Update is not authorized for contract id : {}", clientContract.getId());
            throw new CMSException("Contract update is not authorized");
        }

        // Clone DTO to a full fledged object
        switch (clientContract.getStatus()) {
            case REJECTED:
            case DRAFTED:
                clientContract.update(clientContractDto);
                break;
            case APPROVED:
            case ACTIVE:
                clientContract.setExpiryTimestamp(clientContractDto.getExpiryTimestamp());
                break;
            default:
                break;
        }

        // Attributes are replaced for every status, including APPROVED and ACTIVE, whose other
        // fields the switch above left as they were.
        updateAttributes(clientContractDto, clientContract);

        log.info("Uploading supporting documents : {}", clientContractDto.getAttachmentFileNamePathMaps());
        String entityTypeS3PathKey = EntityType.CONTRACT.name();
        String attachmentUrl = documentsUploadService.uploadEntityDocuments(
                clientContractDto.getAttachmentFileNamePathMaps(), clientContract.getId(), entityTypeS3PathKey);
        log.info("Uploaded supporting documents S3 url : {}", attachmentUrl);
        if (null != attachmentUrl) {
            clientContract.setAttachmentBaseUrl(attachmentUrl);
        }

        // Listed attachments are deleted before the save. Failures are only logged, so a document
        // that cannot be removed does not stop the update.
        deleteS3Attachments(clientContractDto.getAttachmentFileNamePathMapsToDelete());

        clientContract = clientContractRepository.save(clientContract);

        log.info("Associating contracts to remarks : {}", clientContractDto.getRemarksIds());
        // Associate with remarks if present
        remarkService.associateWithEntity(clientContractDto.getRemarksIds(), EntityType.CONTRACT.toString(),
                clientContract.getCode(), clientContract.getStatus().toString());

        return clientContract;
    }

    private ClientContract updateAttributes(ClientContractDTO clientContractDto, ClientContract clientContract) {
        // Does a soft replace. Every existing row is flagged inactive but left in the collection,
        // and new rows built from the DTO are appended active. setReferenceValue then recomputes
        // the service reference from active rows only, so it reflects the new values.
        List<ClientContractAttribute> clientContractAttributes = new ArrayList<>();
        if (!CollectionUtils.isEmpty(clientContractDto.getAttributes())) {
            for (ClientContractAttributeDTO dto : clientContractDto.getAttributes()) {
                ClientContractAttribute attribute = new ClientContractAttribute(dto);
                attribute.setContract(clientContract);
                attribute.setIsActive(Boolean.TRUE);
                clientContractAttributes.add(attribute);
            }
        }

        MultiValueMap<String, ClientContractAttribute> oldAttributeMap = new LinkedMultiValueMap();
        clientContract.getAttributes().forEach(att -> oldAttributeMap.add(att.getName(), att));
        //disable old attributes
        clientContract.getAttributes().forEach(a -> a.setIsActive(Boolean.FALSE));
        //append new attributes
        clientContract.getAttributes().addAll(clientContractAttributes);
        setReferenceValue(clientContract);
        return clientContract;

    }

    private void deleteS3Attachments(Map<String, String> attachmentsToDeleteMap) {
        // A null map means nothing to delete. Each entry is tried on its own: a missing file is
        // logged as a warning, any other exception is logged as an error, and the loop moves on to
        // the next file.
        if (attachmentsToDeleteMap == null) {
            return;
        }
        String filePath = null;
        for (Map.Entry<String, String> attachmentMap : attachmentsToDeleteMap.entrySet()) {
            try {
                filePath = attachmentMap.getValue();
                documentsUploadService.removeCMSSupportingDocumentFromS3(filePath);
            } catch (FileNotFoundException fnfe) {
                log.warn("File not found at specified path to delete but continuing: {}", filePath);
            } catch (Exception e) {
                log.error("Error occured while updating s3 attachments for contract. Error - {}", e);
            } finally {
                log.info("Deleted to be removed supporting documents from s3");
            }
        }

    }

    private boolean isUpdateAuthorized(ClientContract clientContract, ContractStatus toStatus) {
        // Any change on approved contract will need user to be maker of the contract
        if (null == clientContract) {
            throw new CMSException("Invalid contract id, no contract in database");
        }
        boolean isUpdateValid = false;
        Set<String> authorities = UserContext.current().getAccessRoleSet();
        // An empty role set leaves isUpdateValid false. The three checks below can each set it,
        // and they only look at the contract's current status and the target status.
        if (!CollectionUtils.isEmpty(authorities)) {
            // When user is maker and contract is active / approved
            if (ContractStatus.APPROVED.equals(clientContract.getStatus()) ||
                    ContractStatus.ACTIVE.equals(clientContract.getStatus())) {
                if (isMaker(clientContract.getServiceType(), authorities)) {
                    isUpdateValid = true;
                }
            }
            // A DRAFTED contract can only be edited while submitting it to PENDING_BD_OWNER, and
            // only when the approval service returns SUCCESS for that transition. A
            // DRAFTED-to-DRAFTED edit is refused.
            if (ContractStatus.DRAFTED.equals(clientContract.getStatus()) &&
                    isMaker(clientContract.getServiceType(), authorities) &&
                    ContractStatus.PENDING_BD_OWNER.equals(toStatus)) {
                EntityAction entityAction = EntityAction.builder()
                        .fromStateCode(clientContract.getStatus().toString())
                        .toStateCode(toStatus.toString())
                        .entityCode(clientContract.getCode())
                        .entityType(EntityType.CONTRACT)
                        .build();
                log.info("Checking if contract {} submission is allowed", clientContract.getCode());
                StateTransitionResponseCode code = entityApprovalService.getEntityApproval(entityAction);
                if (StateTransitionResponseCode.SUCCESS.equals(code)) {
                    isUpdateValid = true;
                }
            }
            // A REJECTED contract may be edited and kept REJECTED without asking the approval
            // service. Resubmitting it to PENDING_BD_OWNER also needs a SUCCESS from that service.
            if (ContractStatus.REJECTED.equals(clientContract.getStatus()) &&
                    isMaker(clientContract.getServiceType(), authorities) &&
                    (ContractStatus.PENDING_BD_OWNER.equals(toStatus) ||
                            ContractStatus.REJECTED.equals(toStatus))) {
                isUpdateValid = true;
                if (ContractStatus.PENDING_BD_OWNER.equals(toStatus)) {
                    EntityAction entityAction = EntityAction.builder()
                            .fromStateCode(clientContract.getStatus().toString())
                            .toStateCode(toStatus.toString())
                            .entityCode(clientContract.getCode())
                            .entityType(EntityType.CONTRACT)
                            .build();
                    log.info("Checking if contract {} resubmission is allowed", clientContract.getCode());
                    StateTransitionResponseCode code = entityApprovalService.getEntityApproval(entityAction);
                    if (!StateTransitionResponseCode.SUCCESS.equals(code)) {
                        isUpdateValid = false;
                    }
                }
            }
        }
        return isUpdateValid;
    }

    private boolean isChecker2(ServiceType serviceType, Set<String> authorities) {
        // FTL service types need ROLE_CONTRACT_CHECKER_2 and PTL types need the ZOOM checker-2
        // role. A type in neither group always returns false.
        if (ServiceType.getFTLServices().contains(serviceType)) {
            return authorities.contains(Role.ROLE_CONTRACT_CHECKER_2.name());
        } else if (ServiceType.getPTLServices().contains(serviceType)) {
            return authorities.contains(Role.ROLE_ZOOM_CONTRACT_CHECKER_2.name());
        }
        return false;
    }

    private boolean isMaker(ServiceType serviceType, Set<String> authorities) {
        // Maker role depends on service group: ROLE_CONTRACT_MAKER for FTL types,
        // ROLE_ZOOM_CONTRACT_MAKER for PTL types. A type in neither group is never treated as
        // having a maker.
        if (ServiceType.getFTLServices().contains(serviceType)) {
            return authorities.contains(Role.ROLE_CONTRACT_MAKER.name());
        } else if (ServiceType.getPTLServices().contains(serviceType)) {
            return authorities.contains(Role.ROLE_ZOOM_CONTRACT_MAKER.name());
        }
        return false;
    }

    @Override
    @Transactional
    public StateTransitionResponseCode changeStatus(String contractCode, ContractStatus toStatus, String comment) {
        // The approval service decides whether the move is allowed. Only on SUCCESS is the
        // contract saved, and then the follow-up steps run. Any other code is returned with
        // nothing changed.
        log.info("Trying to change status of contract id : {}, toStatus : {}", contractCode, toStatus);

        StateTransitionResponseCode code;

        ClientContract contract = clientContractRepository.findByCodeAndIsActiveIsTrue(contractCode);
        ContractStatus fromState = contract.getStatus();

        EntityAction entityAction = EntityAction.builder()
                .fromStateCode(fromState.toString())
                .toStateCode(toStatus.toString())
                .entityCode(contract.getCode())
                .entityType(EntityType.CONTRACT)
                .remarks(comment)
                .build();
        log.info("Checking whether status change to : {} is allowed for contract id : {}", toStatus, contractCode);
        code = entityApprovalService.getEntityApproval(entityAction);

        if (StateTransitionResponseCode.SUCCESS.equals(code)) {
            // Business and service POCs are checked when moving into pending or approved states,
            // for example PENDING_BD_OWNER or APPROVED. Moves to REJECTED, EXPIRED, ACTIVE or
            // DISCARDED skip the check.
            if (!toStatus.equals(ContractStatus.REJECTED) && !toStatus.equals(ContractStatus.EXPIRED)
                    && !toStatus.equals(ContractStatus.ACTIVE) && !toStatus.equals(ContractStatus.DISCARDED)) {
                validateServicePOCs(contract.getServiceType(), contract.getClientCode());
            }

            contract.setStatus(toStatus);
            contract = clientContractRepository.save(contract);

            log.info("Status change is successful, Sending notifications");
            // fromState, captured before the save, lets the notification describe the transition.
            contractNotificationService.notifyContractStatusUpdate(contract, fromState);

            log.info("Checking for further state change");
            // May call changeStatus again within this call. Example: approving a contract whose
            // activation time has passed moves it straight to ACTIVE in the nested call, which
            // runs the activation steps, before this call goes on.
            checkForAutoStateChange(contract);
            try {
                // Does nothing unless the contract is ACTIVE. On any failure a retry task is
                // queued and the error logged, so the status change still returns SUCCESS.
                syncInvoiceSettingsForActiveContract(contractCode);
            } catch (Exception e) {
                handleInvoiceSettingSyncError(contractCode);
                log.error("An error occoured in syncing invoice settings for contract {}. Error - {}",
                        contractCode, e);
            }
            if (ContractStatus.ACTIVE.equals(toStatus)) {
                // Activation side effects and the micro-market relation entry are created only for
                // moves to ACTIVE, including moves made by checkForAutoStateChange.
                sendNotificationsOnContractActivation(contract);
                microMarketContractRelationService.createEntry(contract);
            }

            try {
                // The RCS notice goes out only when a corporate or air contract is approved and
                // its CONSIGNMENT_LIABILITY is DORTAVIK_LIABILITY. Any failure in this block is
                // logged and the SUCCESS code is still returned.
                if (ContractStatus.APPROVED.equals(toStatus) && (ServiceType.ZOOM_CORPORATE.equals(contract.getServiceType())
                        || ServiceType.DORTAVIK_AIR.equals(contract.getServiceType()))) {
                    List<ClientContractAttribute> clientAttributes = contract.getAttributes();
                    Boolean notifyRCS = false;
                    // Stops at the first CONSIGNMENT_LIABILITY attribute carrying
                    // DORTAVIK_LIABILITY. The order of the other attributes does not matter.
                    for (ClientContractAttribute clientContractAttribute : clientAttributes) {
                        if (ContractAttributeKey.CONSIGNMENT_LIABILITY.name().equals(clientContractAttribute.getName()) &&
                                "DORTAVIK_LIABILITY".equals(clientContractAttribute.getValue())) {
                            notifyRCS = true;
                            break;
                        }
                    }
                    if (notifyRCS) {
                        contractNotificationService.notifyRCSOnContractApproval(contract);
                    }
                    return code;
                }
            } catch (Exception e) {
                log.error("An error occourred while evaluating RCS email for contract {}. Error - {}", contractCode
                        , e);
            }
        }
        return code;
    }

    private ClientBusinessTypeDTO constructClientBusinessTypePayload(ClientContract clientContract, Client client) {
        return ClientBusinessTypeDTO.builder()
                .parentCode(client.getParentCode())
                .clientCode(client.getCode())
                .serviceType(clientContract.getServiceType())
                .build();
    }

    private void sendNotificationsOnContractActivation(ClientContract contract) {
        // The client lookup sits outside the try blocks, so a failure there propagates. After it,
        // the publish/billing step, the ERP push and the client-update publish are each caught on
        // their own, so one failing does not stop the others. A failed publish still skips both
        // addAddress calls, which share its block.
        Client client = clientService.getClient(contract.getClientCode());
        try {
            contractUpdatePublisher.sendContractActiveNotification(
                    constructClientBusinessTypePayload(contract, client));
            primeBillingClient.addAddress(contract.getClientCode());
            zoomBillingClient.addAddress(contract.getClientCode());
        } catch (Exception e) {
            log.error("An error occurred sending trigger to prime billing for client: {}, Error- {}",
                    contract.getClientCode(), e);
        }

        try {
            erpIntegrationService.pushToErp(contract.getClientCode(), contract.getCode());
        } catch (Exception e) {
            log.error("An error occoured in pushing to erp for client {} and contract {}. Error - {}",
                    contract.getClientCode(), contract.getCode(), e);
        }

        try {
            clientUpdatePublisher.publishContractChange(contract);
        } catch (Exception e) {
            log.error("An error occoured in pushing to zoom for client {} and contract {}. Error - {}",
                    contract.getClientCode(), contract.getCode(), e);
        }
    }

    @Override
    public void handleInvoiceSettingSyncError(String contractCode) {
        // Queues a ScheduleTask carrying the contract code, marked with
        // INVOICE_SETTING_RETRY_SYNC_HANDLER, so the sync can be retried later.
        ScheduleTask task = new ScheduleTask();
        task.setPayload(contractCode);
        task.setHandlerClass(INVOICE_SETTING_RETRY_SYNC_HANDLER);
        scheduleTaskService.create(task);
    }

    @Override
    @Transactional(noRollbackFor = Exception.class)
    public void syncInvoiceSettingsForActiveContract(String contractCode) {
        log.info("Syncing invoice setting to invoicing for contract - {}", contractCode);
        // An unknown code throws. A known contract that is not ACTIVE does nothing and sends no
        // sync.
        ClientContract contract = clientContractRepository.findByCodeAndIsActiveIsTrue(contractCode);
        if (contract == null) {
            throw new CMSException("Invalid contract code!");
        }
        if (contract.getStatus().equals(ContractStatus.ACTIVE)) {
            // Each attribute named BILLING_ANNEXURE_TEMPLATE triggers its own invoicing call
            // carrying the contract's client code and service type name.
            contract.getAttributes().forEach(ca -> {
                if (ca.getName().equals(BILLING_ANNEXURE_TEMPLATE_ATTRIBUTE)) {
                    InvoiceSettingSyncDTO dto = new InvoiceSettingSyncDTO();
                    dto.setClientCode(contract.getClientCode());
                    dto.setServiceType(contract.getServiceType().name());
                    doSync(ca.getValue(), dto);
                }
            });
        }
    }

    private void doSync(String value, InvoiceSettingSyncDTO dto) {

        // Maps the template value to two flags. For example,
        // CUSTOM_CLIENT_FORMAT_CUSTOM_CLIENT_ANNEXURE sets both to true. An unrecognised value
        // falls to default, and the DTO is still sent with both flags unset.
        switch (value) {
            case DORTAVIK_INVOICE_DORTAVIK_ANNEXURE:
                dto.setIsCustomAnnexure(Boolean.FALSE);
                dto.setCustomInvoiceTemplate(Boolean.FALSE);
                break;
            case CUSTOM_CLIENT_FORMAT_DORTAVIK_ANNEXURE:
                dto.setIsCustomAnnexure(Boolean.FALSE);
                dto.setCustomInvoiceTemplate(Boolean.TRUE);
                break;
            case DORTAVIK_INVOICE_CUSTOM_CLIENT_ANNEXURE:
                dto.setIsCustomAnnexure(Boolean.TRUE);
                dto.setCustomInvoiceTemplate(Boolean.FALSE);
                break;
            case CUSTOM_CLIENT_FORMAT_CUSTOM_CLIENT_ANNEXURE:
                dto.setIsCustomAnnexure(Boolean.TRUE);
                dto.setCustomInvoiceTemplate(Boolean.TRUE);
                break;
            case DORTAVIK_INVOICE_NO_ANNEXURE:
                dto.setCustomInvoiceTemplate(Boolean.FALSE);
                break;
            case CUSTOM_CLIENT_FORMAT_NO_ANNEXURE:
                dto.setCustomInvoiceTemplate(Boolean.TRUE);
                break;
            default:
                break;
        }
        log.info("Executing invoicing api to sync invoice settings...");
        invoicingClient.syncInvoiceSettings(dto);

    }

    private void createContractLedger(String contractCode, ContractStatus toStatus) {
        log.info("Trying to create contract ledger with contract id : {}, toStatus : {}", contractCode, toStatus);
        // No from-state is set, so the entry stands for an initial state rather than a move
        // between two states.
        EntityAction entityAction = EntityAction.builder()
                .toStateCode(toStatus.toString())
                .entityCode(contractCode)
                .entityType(EntityType.CONTRACT)
                .build();
        log.info("Checking whether status change to : {} is allowed for contract id : {}", toStatus, contractCode);
        entityApprovalService.recordTransition(entityAction);
    }

    @Override
    @Transactional
    public void checkForAutoStateChange(ClientContract contract) {
        log.info("Checking auto state change for contract : {}, activation time : {}, expiry time : {}, current " +
                "time : {}", contract.getCode(), contract.getActivationTimestamp(), contract.getExpiryTimestamp(),
                DateTime.now());
        // Adds the CMS system role to the current user's roles, or to a new set when there are
        // none, and renames the user SYSTEM. Nothing here restores the old values, so later reads
        // of UserContext.current() in the same context see them.
        Set<String> authorities = UserContext.current().getAccessRoleSet();
        if (!CollectionUtils.isEmpty(authorities)) {
            // A non-empty role set is changed in place and then set back below. An empty or null
            // set is replaced with a new set holding only the system role.
            UserContext.current().getAccessRoleSet().add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
        } else {
            authorities = new HashSet<>();
            authorities.add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
        }
        UserContext.current().setAccessRoleSet(authorities);
        UserContext.current().setUsername("SYSTEM");

        ContractStatus status = contract.getStatus();
        // An overdue contract (expiry passed, not already EXPIRED or DISCARDED) becomes EXPIRED if
        // ACTIVE and DISCARDED otherwise. Example: an overdue PENDING_BD_OWNER contract is
        // discarded. If it is not overdue, an APPROVED contract whose activation time has passed
        // is activated.
        if (!ContractStatus.EXPIRED.equals(status) && !ContractStatus.DISCARDED.equals(status)
                && contract.getExpiryTimestamp().isBeforeNow()) {
            if (contract.getStatus().equals(ContractStatus.ACTIVE)) {
                log.info("Contract id : {} should be expired", contract.getId());
                changeStatus(contract.getCode(), ContractStatus.EXPIRED, null);
            } else {
                log.info("Contract id : {} should be discarded", contract.getId());
                changeStatus(contract.getCode(), ContractStatus.DISCARDED, null);
            }
        } else if (ContractStatus.APPROVED.equals(status) && contract.getActivationTimestamp().isBeforeNow()) {
            log.info("Contract id : {} should be activated", contract.getId());
            changeStatus(contract.getCode(), ContractStatus.ACTIVE, null);
        }

    }

    @Override
    public ClientContract expireExistingContract(ClientContract activatedContract) {
        // Looks for other ACTIVE contracts of the same client and service type and expires at most
        // one of them. The pick depends on the service type, and null comes back when none fits.
        List<ClientContract> existingContracts =
                clientContractRepository.findByClientCodeAndServiceTypeAndCodeNotAndStatusAndIsActiveIsTrue(
                        activatedContract.getClientCode(), activatedContract.getServiceType(),
                        activatedContract.getCode(), ContractStatus.ACTIVE);

        if (CollectionUtils.isEmpty(existingContracts)) {
            return null;
        }

        ClientContract existingContract = null;
        switch (activatedContract.getServiceType()) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
                // Corporate and air contracts pair up on equal CN_MOVEMENT_TYPE values. The first
                // existing contract in repository order with the same value is expired.
                String cnMovementTypeNewContract = getAttributeValue(activatedContract, "CN_MOVEMENT_TYPE");
                if (!CollectionUtils.isEmpty(existingContracts)) {
                    for (ClientContract contract : existingContracts) {
                        String cnMovementTypeExistingContract =
                                getAttributeValue(contract, "CN_MOVEMENT_TYPE");
                        if (cnMovementTypeExistingContract.equals(cnMovementTypeNewContract)) {
                            existingContract = contract;
                            break;
                        }
                    }
                }
                break;
            case ZOOM_RETAIL:
                // Retail contracts must first share RETAIL_TYPE. Then
                // filterRetailContractsByAttributes narrows them by micro-market (for BOX/BIKE)
                // and consignor code, and the first survivor is expired.
                String retailTypeNewContract = getAttributeValue(activatedContract, "RETAIL_TYPE");
                List<ClientContract> existingContractsWithSameRetailType = null;
                if (!CollectionUtils.isEmpty(existingContracts)) {
                    existingContractsWithSameRetailType = existingContracts.stream().filter(
                            contract -> getAttributeValue(contract, "RETAIL_TYPE")
                                    .equals(retailTypeNewContract)
                    ).collect(Collectors.toList());

                    if (!CollectionUtils.isEmpty(existingContractsWithSameRetailType)) {
                        String zoomMMCodeNewContract = getAttributeValue(activatedContract, "ZOOM_MM_CODE");
                        String zoomConsignorCodeNewContract = getAttributeValue(activatedContract,
                                "ZOOM_CONSIGNOR_CODE");
                        List<ClientContract> existingContractsWithSameAttribute =
                                filterRetailContractsByAttributes(existingContractsWithSameRetailType,
                                        retailTypeNewContract, zoomMMCodeNewContract, zoomConsignorCodeNewContract);

                        if (!CollectionUtils.isEmpty(existingContractsWithSameAttribute)) {
                            existingContract = existingContractsWithSameAttribute.get(0);
                        }
                    }
                }
                break;
            default:
                // For other service types the first other ACTIVE contract is expired, whatever its
                // service reference.
                if (!CollectionUtils.isEmpty(existingContracts)) {
                    existingContract = existingContracts.get(0);
                }
                break;
        }
        if (existingContract == null) {
            return null;
        }

        log.info("Found Existing Active Contract {}", existingContract.getCode());

        EntityAction entityAction = EntityAction.builder()
                .fromStateCode(existingContract.getStatus().toString())
                .toStateCode(ContractStatus.EXPIRED.toString())
                .entityCode(existingContract.getCode())
                .entityType(EntityType.CONTRACT)
                .build();
        // Records the move to EXPIRED directly, without the approval check or the notifications
        // and follow-ups that changeStatus performs.
        entityApprovalService.recordTransition(entityAction);
        existingContract.setStatus(ContractStatus.EXPIRED);

        log.info("Expired Contract {}", existingContract.getCode());

        return clientContractRepository.save(existingContract);
    }

    private ClientContract convertFrom(ClientContractDTO dto, ServiceType serviceType) {
        // The status is copied from the DTO here, but createClientContract overwrites it. The
        // service type comes from the argument, not the DTO.
        ClientContract clientContract = ClientContract.builder()
                .clientCode(dto.getClientCode())
                .type(dto.getType())
                .clientCategory(dto.getClientCategory())
                .billingCycle(dto.getBillingCycle())
                .creditPeriod(dto.getCreditPeriod())
                .commodityType(dto.getCommodityType())
                .temperatureRange(dto.getTemperatureRange())
                .attachmentBaseUrl(dto.getAttachmentBaseUrl())
                .signedTimestamp(dto.getSignedTimestamp())
                .activationTimestamp(dto.getActivationTimestamp())
                .expiryTimestamp(dto.getExpiryTimestamp())
                .status(dto.getStatus())
                .duplicateOf(dto.getDuplicateOf())
                .currentSequence(dto.getCurrentSequence())
                .score(dto.getScore())
                .build();

        clientContract.setServiceType(serviceType);

        List<ClientContractAttribute> attributes = new ArrayList<>();

        for (ClientContractAttributeDTO attributeDTO : dto.getAttributes()) {
            // Trims the DTO's value in place, so the caller's DTO also ends up with trimmed
            // values.
            trimAttributeValue(attributeDTO);
            ClientContractAttribute attribute = ClientContractAttribute.builder()
                    .displayName(attributeDTO.getDisplayName())
                    .name(attributeDTO.getName())
                    .sequence(attributeDTO.getSequence())
                    .value(attributeDTO.getValue())
                    .contract(clientContract)
                    .build();
            attributes.add(attribute);
        }

        clientContract.setAttributes(attributes);
        // Derives the service reference from the attributes just built, so the new contract can be
        // found by the reference-based queries.
        setReferenceValue(clientContract);
        return clientContract;
    }

    private void setReferenceValue(ClientContract clientContract) {
        // Corporate, air and ecommerce contracts use the first active, non-empty CN_MOVEMENT_TYPE,
        // defaulting to FORWARD. Retail contracts use "<RETAIL_TYPE>:<ZOOM_CONSIGNOR_CODE>" with
        // defaults NORMAL and an empty code, for example "NORMAL:C12" or "BOX:". Other service
        // types keep their current reference.
        switch (clientContract.getServiceType()) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
            case ZOOM_ECOMMERCE:
                String cnMovementType = clientContract.getAttributes().stream().filter(
                        cca -> "CN_MOVEMENT_TYPE".equals(cca.getName()) &&
                                StringUtils.isNotEmpty(cca.getValue()) && cca.getIsActive())
                        .map(ClientContractAttribute::getValue).findFirst().orElse(CNMovementType.FORWARD.name());
                clientContract.setServiceReference(cnMovementType);
                break;
            case ZOOM_RETAIL:
                String cnRetailType = clientContract.getAttributes().stream().filter(
                        cca -> "RETAIL_TYPE".equals(cca.getName()) &&
                                StringUtils.isNotEmpty(cca.getValue()) && cca.getIsActive())
                        .map(ClientContractAttribute::getValue).findFirst().orElse("NORMAL");
                String consignorCode = clientContract.getAttributes().stream().filter(
                        cca -> "ZOOM_CONSIGNOR_CODE".equals(cca.getName()) &&
                                StringUtils.isNotEmpty(cca.getValue()) && cca.getIsActive())
                        .map(ClientContractAttribute::getValue).findFirst().orElse("");
                clientContract.setServiceReference(String.format("%s:%s", cnRetailType, consignorCode));
                break;
        }
    }

    private void trimAttributeValue(ClientContractAttributeDTO attributeDTO) {
        // Null or empty values are left as they are; only non-empty values are trimmed.
        if (!StringUtils.isEmpty(attributeDTO.getValue())) {
            attributeDTO.setValue(attributeDTO.getValue().trim());
        }
    }

    private boolean checkValidationOnInput(ClientContractDTO dto, String originalContractCode,
                                           ServiceType serviceType, Boolean isRectified) {
        // Either returns true or throws CMSException. It checks mandatory fields, per-type
        // required attributes, date order and CFT format, and for non-rectified contracts it runs
        // the overlap check. The derived retail, micro-market, consignor, movement and fallback
        // values feed that overlap check.
        if (null == dto.getActivationTimestamp() || null == dto.getExpiryTimestamp() || null == dto.getBillingCycle() ||
                serviceType == null) {
            log.info("Mandatory fields can not be left blank");
            throw new CMSException("Mandatory fields can not be left blank");
        }

        if (CollectionUtils.isEmpty(dto.getAttributes())) {
            log.info("Empty list of contract attributes sent in the request");
            throw new CMSException("Empty list of contract attributes sent in the request");
        }

        Optional<ClientContractAttributeDTO> optionalRetailType =
                dto.getAttributes().stream().filter(attribute -> attribute.getName().equals("RETAIL_TYPE"))
                        .findFirst();
        String retailType = "";
        String zoomMMCode = "";
        String zoomConsignorCode = "";
        // Retail contracts need RETAIL_TYPE. ZOOM_CONSIGNOR_CODE is optional, and BOX or BIKE also
        // need ZOOM_MM_CODE, which the overlap filter matches on.
        if (ServiceType.ZOOM_RETAIL.equals(serviceType)) {
            if (!optionalRetailType.isPresent()) {
                throw new CMSException("Retail type must be specified for a retail contract.");
            }
            retailType = optionalRetailType.get().getValue();

            Optional<ClientContractAttributeDTO> optionalZoomConsignorCode =
                    dto.getAttributes().stream().filter(attribute -> attribute.getName().equals("ZOOM_CONSIGNOR_CODE"))
                            .findFirst();
            if (optionalZoomConsignorCode.isPresent()) {
                zoomConsignorCode = optionalZoomConsignorCode.get().getValue();
            }

            if ("BOX".equals(retailType) || "BIKE".equals(retailType)) {
                Optional<ClientContractAttributeDTO> optionalZoomMMCode =
                        dto.getAttributes().stream().filter(attribute -> attribute.getName().equals("ZOOM_MM_CODE"))
                                .findFirst();
                if (!optionalZoomMMCode.isPresent()) {
                    throw new CMSException("Zoom micromarket code must be specified for a retail box/bike contract.");
                }
                zoomMMCode = optionalZoomMMCode.get().getValue();
            }
        }

        Optional<ClientContractAttributeDTO> optionalCnMovementType =
                dto.getAttributes().stream().filter(attribute -> attribute.getName().equals("CN_MOVEMENT_TYPE"))
                        .findFirst();
        String cnMovementType = "";
        // For corporate and air the movement type is required. For other types cnMovementType
        // stays empty, so the fallback check below cannot apply to them.
        if (ServiceType.ZOOM_CORPORATE.equals(serviceType) || ServiceType.DORTAVIK_AIR.equals(serviceType)) {
            if (!optionalCnMovementType.isPresent()) {
                throw new CMSException("CN Movement type must be specified for a corporate contract.");
            }
            cnMovementType = optionalCnMovementType.get().getValue();
        }

        Optional<ClientContractAttributeDTO> optionalFallbackStandardRate =
                dto.getAttributes().stream().filter(attribute -> attribute.getName().equals("FALLBACK_TO_STD_RATE"))
                        .findFirst();
        String fallbackStandardRate = "";
        // FALLBACK_TO_STD_RATE is required only for service types in
        // STANDARD_RATE_FALLBACK_SERVICES on a FORWARD movement. For a RETURN movement it stays
        // empty.
        if (com.dortavik.cms.utils.Constants.STANDARD_RATE_FALLBACK_SERVICES.contains(serviceType)
                && CNMovementType.FORWARD.name().equals(cnMovementType)) {
            if (!optionalFallbackStandardRate.isPresent()) {
                throw new CMSException("Fallback standard rate must be specified for a corporate contract.");
            }
            fallbackStandardRate = optionalFallbackStandardRate.get().getValue();
        }

        // Joda's isBefore treats a null argument as the current time, so a missing signed
        // timestamp compares the activation against now.
        if (dto.getActivationTimestamp().isBefore(dto.getSignedTimestamp())) {
            log.info("Effective date can not be before signing date");
            throw new CMSException("Effective date can not be before signing date");
        }
        if (dto.getExpiryTimestamp().isBefore(dto.getActivationTimestamp())) {
            log.info("Expiry date can not be before effective date");
            throw new CMSException("Expiry date can not be before effective date");
        }
        // Only rectified contracts may be saved with an expiry already in the past.
        if (!isRectified && dto.getExpiryTimestamp().isBeforeNow()) {
            log.info("Expiry date can not be in past");
            throw new CMSException("Expiry date can not be in past");
        }

        if (!ServiceType.PRIME.equals(serviceType) && !ServiceType.GREEN.equals(serviceType)) {
            // CFT format is checked only when CHARGE_WEIGHT is VOLUMETRIC. Corporate, air and
            // ecommerce allow up to two decimals: "10" and "10.25" pass, "10.255" fails. Retail
            // and franchise need integer LIGHT_CFT and DENSE_CFT: "12" passes, "12.0" fails. Other
            // service types are not checked.
            if (ChargeWeightBasis.VOLUMETRIC.getStr()
                    .equals(getAttributeValue(dto, "CHARGE_WEIGHT"))) {
                switch (serviceType) {
                    case ZOOM_CORPORATE:
                    case DORTAVIK_AIR:
                    case ZOOM_ECOMMERCE:
                        String cft = getAttributeValue(dto, "CFT");
                        if (cft == null || !cft.matches("^[0-9]*(\\.[0-9]{1,2})?$")) {
                            log.info("CFT can only have upto 2 decimal places");
                            throw new CMSException("CFT can only have upto 2 decimal places");
                        }
                        break;

                    case ZOOM_RETAIL:
                    case ZOOM_FRANCHISE:
                        String lightCFT = getAttributeValue(dto, "LIGHT_CFT");
                        String denseCFT = getAttributeValue(dto, "DENSE_CFT");
                        if (lightCFT == null || denseCFT == null ||
                                !(lightCFT.matches("^\\d+$") &&
                                        denseCFT.matches("^\\d+$"))) {
                            log.info("CFT has to be an integer");
                            throw new CMSException("CFT has to be an integer");
                        }
                        break;
                }
            }
        }

        // A rectification must carry at least one attachment and skips the overlap check entirely.
        if (isRectified && dto.getAttachmentFileNamePathMaps().isEmpty()) {
            throw new CMSException("Main Attachment file not found for contract. Please retry uploading!");
        }

        if (isRectified) {
            return true; // no more checks For rectification apart from above
        }

        List<String> overlapped = getOverlappedContracts(dto.getClientCode(), serviceType, retailType, zoomMMCode,
                zoomConsignorCode, cnMovementType, fallbackStandardRate, dto.getActivationTimestamp(),
                dto.getExpiryTimestamp());
        // Drops the contract's own code and the code it replaces, so neither counts as a clash.
        if (null != dto.getCode()) {
            overlapped.remove(dto.getCode());
        }
        if (!StringUtils.isEmpty(originalContractCode)) {
            overlapped.remove(originalContractCode);
        }
        if (!CollectionUtils.isEmpty(overlapped)) {
            log.info("Overlapped with another contracts, codes : {}", overlapped);
            throw new CMSException("Overlapping with another contract, codes : " + overlapped);
        }

        log.info("Validation successful");
        return true;
    }

    private void validateServicePOCs(ServiceType serviceType, String clientCode) {

        // Corporate, air, retail and ecommerce need business and service POCs. Franchise also
        // needs a primary billing address. Other service types pass with no check.
        switch (serviceType) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
            case ZOOM_RETAIL:
            case ZOOM_ECOMMERCE:
                clientService.assertBusinessPOCsExists(clientCode, serviceType);
                clientService.assertServicePOCsExists(clientCode, serviceType);
                break;
            case ZOOM_FRANCHISE:
                clientService.assertBusinessPOCsExists(clientCode, serviceType);
                clientService.assertServicePOCsExists(clientCode, serviceType);

                if (clientService.getPrimaryBillingAddress(clientCode) == null) {
                    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Please select at least " +
                            "one primary address " +
                            "for franchise client");
                }
                break;
        }

    }

    private String getAttributeValue(ClientContract clientContract, String attributeName) {
        // Returns the first attribute with the name in list order, active or not, or null when
        // none matches.
        for (ClientContractAttribute attribute : clientContract.getAttributes()) {
            if (attributeName.equals(attribute.getName())) {
                return attribute.getValue();
            }
        }
        return null;
    }

    private String getAttributeValue(ClientContractDTO clientContractDTO, String attributeName) {
        for (ClientContractAttributeDTO attribute : clientContractDTO.getAttributes()) {
            if (attributeName.equals(attribute.getName())) {
                return attribute.getValue();
            }
        }
        return null;
    }

    @Override
    @Transactional
    public ClientContract readClientActiveContract(String clientCode, ServiceType serviceType, String retailType, String zoomMMCode, String zoomConsignorCode, CNMovementType cnMovementType) {

        // Returns the currently ACTIVE contract for the client and service type. If none exists,
        // it throws CONTRACT_NOT_FOUND with the client's SPOC contact appended, rather than
        // returning null.
        ClientContract contract = null;
        switch (serviceType) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
                contract = readCorporateOrAirContract(clientCode, serviceType, cnMovementType, null);
                break;
            case ZOOM_RETAIL:
                contract = readRetailContract(clientCode, serviceType, retailType, zoomMMCode, zoomConsignorCode,
                        null);
                break;
            default:
                List<ClientContract> contracts =
                        clientContractRepository.readByClientCodeAndServiceTypeAndStatusAndIsActiveIsTrue(
                                clientCode, serviceType, ContractStatus.ACTIVE);
                if (CollectionUtils.isEmpty(contracts)) {
                    throwErrorWithSamLeadContactInformation(Constants.CONTRACT_NOT_FOUND_ERROR_CODE,
                            "Contract not found for client: " + clientCode + ",service type: " + serviceType.getStr(),
                            clientCode, null);
                }
                // For service types without a reference, the first ACTIVE contract in the
                // repository's order is chosen.
                contract = contracts.get(0);
        }
        return contract;
    }

    private ClientContract readRetailContract(String clientCode, ServiceType serviceType, String retailType, String zoomMMCode, String zoomConsignorCode, Long timestamp) {
        // Normalises the inputs into a "<retailType>:<consignor>" reference. Example: null retail
        // type with consignor C1 gives "NORMAL:C1". BOX with consignor C1 and micro-market M1
        // gives "BOX:", queried together with M1.
        ClientContract contract = null;
        if (StringUtils.isBlank(retailType))
            retailType = "NORMAL";
        // BOX, BIKE and HOUSEHOLD contracts are looked up without a consignor code, matching how
        // their references are compared.
        if (StringUtils.isEmpty(zoomConsignorCode) || Sets.newHashSet("BOX", "BIKE", "HOUSEHOLD").contains(retailType))
            zoomConsignorCode = "";
        // A micro-market code only narrows BOX and BIKE lookups. For other retail types it is
        // dropped.
        if (!Sets.newHashSet("BOX", "BIKE").contains(retailType))
            zoomMMCode = null;

        String reference = String.format("%s:%s", retailType, zoomConsignorCode);

        if (StringUtils.isEmpty(zoomMMCode)) {
            // With no timestamp, the newest ACTIVE contract for the reference is used. With a
            // timestamp, an ACTIVE or EXPIRED contract active at that moment is used, so past
            // bookings resolve to contracts that have since expired.
            if (timestamp == null) {
                contract = clientContractRepository
                        .readFirstByClientCodeAndServiceTypeAndStatusAndServiceReferenceAndIsActiveIsTrueOrderByCreatedTimestampDesc(
                                clientCode, serviceType, ContractStatus.ACTIVE, reference);
            } else {
                contract = clientContractRepository.readByClientCodeAndServiceTypeAndStatusAndReferenceAndActiveAt(
                        clientCode, serviceType.name(),
                        Lists.newArrayList(ContractStatus.ACTIVE.name(), ContractStatus.EXPIRED.name()), reference,
                        timestamp);
            }
        } else {
            if (timestamp == null) {
                contract = clientContractRepository.readContractWithReferenceAndStatusAndMicromarket(clientCode,
                        serviceType.name(), ContractStatus.ACTIVE.name(), reference, zoomMMCode);
            } else {
                contract = clientContractRepository.readRetailContractWithReferenceAndStatusAndMicromarket(clientCode,
                        serviceType.name(), Lists.newArrayList(ContractStatus.ACTIVE.name(), ContractStatus.EXPIRED.name()),
                        reference, zoomMMCode, timestamp);
            }
        }
        // Every path that finds nothing throws via throwErrorWithSamLeadContactInformation, so a
        // null result is never returned.
        if (contract == null) {
            throwErrorWithSamLeadContactInformation(Constants.CONTRACT_NOT_FOUND_ERROR_CODE,
                    String.format("Contract not found for client %s servicetype %s retailType %s zoomMMCode %s " +
                            "consigorCode %s timestamp %s ", clientCode, serviceType, retailType, zoomMMCode,
                            zoomConsignorCode, timestamp), clientCode, null);
        }
        return contract;
    }

    private ClientContract readCorporateOrAirContract(String clientCode, ServiceType serviceType,
                                                      CNMovementType cnMovementType, Long timestamp) {
        ClientContract contract = null;
        // A null movement type defaults to FORWARD, which is also the reference stored for
        // corporate and air contracts.
        if (cnMovementType == null)
            cnMovementType = CNMovementType.FORWARD;
        if (timestamp == null) {
            contract = clientContractRepository
                    .readFirstByClientCodeAndServiceTypeAndStatusAndServiceReferenceAndIsActiveIsTrueOrderByCreatedTimestampDesc(
                            clientCode, serviceType, ContractStatus.ACTIVE, cnMovementType.name());
        } else {
            contract = clientContractRepository.readByClientCodeAndServiceTypeAndStatusAndReferenceAndActiveAt(
                    clientCode, serviceType.name(),
                    Lists.newArrayList(ContractStatus.ACTIVE.name(), ContractStatus.EXPIRED.name()),
                    cnMovementType.name(), timestamp);
        }
        if (contract == null) {
            throwErrorWithSamLeadContactInformation(Constants.CONTRACT_NOT_FOUND_ERROR_CODE,
                    "Contract not found for client: " + clientCode + ",service type: " + serviceType.getStr() +
                            ",cn movement type: " + cnMovementType.name(), clientCode, null);
        }
        return contract;
    }

    @Override
    @Transactional
    public ClientContract readContractActiveAtTimestamp(String clientCode, ServiceType serviceType, String retailType,
                                                        String zoomMMCode, String zoomConsignorCode, CNMovementType cnMovementType, Long timestamp) {
        // Like readClientActiveContract, but resolves the contract in force at the given
        // epoch-millisecond timestamp. A null timestamp makes the retail and corporate/air
        // branches use the current-ACTIVE query instead.
        ClientContract contract = null;
        switch (serviceType) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
                contract = readCorporateOrAirContract(clientCode, serviceType, cnMovementType, timestamp);
                break;
            case ZOOM_RETAIL:
                contract =
                        readRetailContract(clientCode, serviceType, retailType, zoomMMCode, zoomConsignorCode,
                                timestamp);
                break;
            default:
                // Other service types use the most recent contract active at the timestamp, and an
                // empty result throws with SPOC contact details.
                contract = clientContractRepository.findRecentActiveContractCode(clientCode,
                        serviceType.toString(), timestamp);
                if (contract == null) {
                    throwErrorWithSamLeadContactInformation(Constants.CONTRACT_NOT_FOUND_ERROR_CODE,
                            "Contract not found for client: " + clientCode + ",service type: " +
                                    serviceType.getStr(), clientCode, null);
                }
        }
        return contract;
    }

    private CNMovementType getCnMovementTypeOrSetForward(CNMovementType type) {
        return Optional.ofNullable(type).orElse(CNMovementType.FORWARD);
    }

    @Override
    @Transactional
    public Map<ContractRequestDTO, ClientContract> readBulkActiveContracts(
            List<ContractRequestDTO> contractRequestDTOs) {
        // Serves a batch with one query. The first request supplies the client, the service type
        // and, for BOX/BIKE, the micro-market for everyone. Each request is then matched in memory
        // to a contract whose reference and date window fit. An empty or null list throws
        // CMSException.
        if (!CollectionUtils.isEmpty(contractRequestDTOs)) {
            final ContractRequestDTO contractRequestDTO = contractRequestDTOs.get(0);
            Set<String> references = getServiceReferences(contractRequestDTO, contractRequestDTOs);
            // Despite its name, this is the earliest start-of-day booking time in the batch. It
            // bounds the fetch so contracts that ended before any booking are left out.
            final Long latestBookingTimestamp =
                    contractRequestDTOs.stream()
                            .min(Comparator.comparing(ContractRequestDTO::getBookingTimestampStartOfDay)).get()
                            .getBookingTimestampStartOfDay();

            List<ClientContract> clientContracts;

            // BOX or BIKE requests, other than ZOOM_CORPORATE, use the micro-market query.
            // Everything else uses the reference-and-expiry query.
            if (!contractRequestDTO.getServiceType().equals(ServiceType.ZOOM_CORPORATE) &&
                    Sets.newHashSet("BOX", "BIKE")
                            .contains(contractRequestDTO.getRetailType().name())) {
                clientContracts =
                        readBulkContractsForBoxOrBike(contractRequestDTO, references, latestBookingTimestamp);
            } else {
                clientContracts =
                        readBulkContractsForCorporateOrRetailNormalOrHousehold(contractRequestDTO, references,
                                latestBookingTimestamp);
            }

            Map<ContractRequestDTO, ClientContract> contractRequestToContractMap =
                    Maps.newHashMapWithExpectedSize(contractRequestDTOs.size());

            for (ContractRequestDTO requestDTO : contractRequestDTOs) {
                if (contractRequestToContractMap.put(requestDTO,
                        getApplicableContractForRequest(requestDTO, clientContracts)) != null) {
                    // Two requests that are equal under ContractRequestDTO.equals would share one
                    // map key, so the batch is rejected with IllegalStateException.
                    throw new IllegalStateException("Duplicate key");
                }
            }
            return contractRequestToContractMap;
        }
        throw new CMSException("List of ContractRequestDTO cannot be empty while " +
                "fetching bulk contracts.");
    }

    private Set<String> getServiceReferences(ContractRequestDTO contractRequestDTO, List<ContractRequestDTO> contractRequestDTOs) {
        // For ZOOM_CORPORATE only the first request's movement type (FORWARD when null) becomes
        // the single reference. Retail collects a reference from every request. Every other
        // service type, the air type included, throws.
        switch (contractRequestDTO.getServiceType()) {
            case ZOOM_CORPORATE:
                return Sets.newHashSet(
                        getCnMovementTypeOrSetForward(contractRequestDTO.getCnMovementType()).name());
            case ZOOM_RETAIL:
                return contractRequestDTOs.stream().map(requestDTO -> getRetailReference(requestDTO.getRetailType(),
                        CommonUtils.getNonNull(requestDTO.getZoomConsignorCode()))).collect(Collectors.toSet());
            default:
                throw new CMSException(String.format("Invalid service type %s in bulk call.",
                        contractRequestDTO.getServiceType()));
        }
    }

    private void throwErrorWithSamLeadContactInformation(Integer appErrorCode, String appErrorMessage,
                                                         String clientCode, String serviceType) {
        // Always throws. When the client has a SPOC, the message gains ". Please contact SAM
        // <name> on <phone>/<email>". When the phone is null, the phone and slash are omitted.
        // Every caller here passes a null service type.
        ClientSpoc clientSpoc = clientService.fetchFirstSpoc(clientCode, serviceType);
        if (clientSpoc == null) {
            throw new CMSException(appErrorCode, appErrorMessage);
        }

        StringBuilder errBuilder = new StringBuilder();
        String errMsg =
                errBuilder.append(appErrorMessage)
                        .append(". ")
                        .append("Please contact SAM ")
                        .append(clientSpoc.getName())
                        .append(" on ")
                        .append(clientSpoc.getPhoneNumber() != null ? clientSpoc.getPhoneNumber() + "/" : "")
                        .append(clientSpoc.getEmail())
                        .toString();
        throw new CMSException(appErrorCode, errMsg);
    }

    @Override
    public ClientContract readRecentActiveContractCodeAtTimestampV2(String clientCode, ServiceType serviceType,
                                                                    Long timestamp) {
        // Plain delegation that passes the service type as its string form. Null handling is left
        // to the repository query.
        return clientContractRepository.readRecentActiveContractCodeV2(clientCode, serviceType.toString(), timestamp);
    }

    @Override
    public List<ClientContract> readRecentActiveRetailContract(String clientCode, ServiceType serviceType,
                                                               String retailType, Long timestamp) {
        return clientContractRepository.readRecentActiveRetailContract(clientCode, serviceType.toString(), retailType
                , timestamp);
    }

    @Override
    public ClientContract readRecentActiveCorporateContract(String clientCode, ServiceType serviceType,
                                                            CNMovementType cnMovementType, Long timestamp) {
        // cnMovementType must be non-null because its name is taken before the query.
        return clientContractRepository.readRecentActiveCorporateContract(clientCode,
                serviceType.toString(), cnMovementType.name(), timestamp);
    }

    @Override
    public List<ContractScoreDto> getContractScores(List<ContractScoreDto> contractScoreDtos) {
        // Runs one query per ServiceType constant, passing the client codes requested for that
        // type, and returns the ACTIVE contracts found with their scores. A client with several
        // active contracts for a type yields several entries.
        List<ClientContract> contracts = new ArrayList<>();
        for (ServiceType serviceType : ServiceType.values()) {
            contracts.addAll(clientContractRepository.findByClientCodeInAndServiceTypeAndStatusAndIsActiveIsTrue(
                    getClientCodesFilteredByService(contractScoreDtos, serviceType), serviceType,
                    ContractStatus.ACTIVE));
        }
        return buildContractScores(contracts);
    }

    @Override
    public List<ClientContract> getContractsByClientCodeAndServiceTypeAndStatus(
            String clientCode,
            ServiceType serviceType,
            List<ContractStatus> contractStatuses) {

        return clientContractRepository.findByClientCodeAndServiceTypeAndStatusInAndIsActiveIsTrue(
                clientCode, serviceType, contractStatuses);
    }

    @Override
    public List<ClientContract> getContractsByContractIds(List<Long> contractIds) {
        return clientContractRepository.findByIdInAndIsActiveIsTrue(contractIds);
    }

    @Override
    public Double getCft(ClientContract contract) {
        // Returns the first CFT attribute with a non-null value. Text that is not a number makes
        // Double.valueOf throw NumberFormatException, and no CFT value gives null.
        for (ClientContractAttribute attribute : contract.getAttributes()) {
            if ("CFT".equals(attribute.getName())) {
                if (attribute.getValue() != null) {
                    return Double.valueOf(attribute.getValue());
                }
            }
        }
        return null;
    }

    @Override
    public List<ClientContract> getLatestActiveExpiredContract(String clientCode, ServiceType serviceType) {
        // Same selection as the includeExpired branch of getCustomFieldsForClient: the latest
        // contracts per movement direction for corporate and air, per retail type for retail, and
        // per client and service otherwise.
        List<ClientContract> clientContracts = new ArrayList<>();
        switch (serviceType) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
                List<ClientContract> forwardContracts =
                        clientContractRepository.findLatestActiveCorporateContractCode(clientCode,
                                serviceType.name(), CNMovementType.FORWARD.name());
                List<ClientContract> returnContracts =
                        clientContractRepository.findLatestActiveCorporateContractCode(clientCode,
                                serviceType.name(), CNMovementType.RETURN.name());
                if (!CollectionUtils.isEmpty(forwardContracts)) {
                    clientContracts.addAll(forwardContracts);
                }
                if (!CollectionUtils.isEmpty(returnContracts)) {
                    clientContracts.addAll(returnContracts);
                }
                break;
            case ZOOM_RETAIL:
                List<ClientContract> normalContracts =
                        clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                "NORMAL");
                List<ClientContract> houeseholdContracts =
                        clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                "HOUSEHOLD");
                List<ClientContract> boxContracts =
                        clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                "BOX");
                List<ClientContract> bikeContracts =
                        clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                                "BIKE");
                if (!CollectionUtils.isEmpty(normalContracts)) {
                    clientContracts.addAll(normalContracts);
                }
                if (!CollectionUtils.isEmpty(houeseholdContracts)) {
                    clientContracts.addAll(houeseholdContracts);
                }
                if (!CollectionUtils.isEmpty(boxContracts)) {
                    clientContracts.addAll(boxContracts);
                }
                if (!CollectionUtils.isEmpty(bikeContracts)) {
                    clientContracts.addAll(bikeContracts);
                }
                break;
            default:
                List<ClientContract> contracts =
                        clientContractRepository.findLatestActiveContractCode(clientCode, serviceType.name());
                if (!CollectionUtils.isEmpty(contracts)) {
                    clientContracts.addAll(contracts);
                }
        }
        return clientContracts;
    }

    @Override
    public ClientContract getLatestActiveContract(String clientCode, ServiceType serviceType, String retailType,
                                                  String zoomMMCode, String cnMovementType) {
        List<ClientContract> contracts = null;
        switch (serviceType) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
                // A missing movement or retail type defaults to FORWARD or NORMAL before querying.
                cnMovementType = StringUtils.isEmpty(cnMovementType) ? CNMovementType.FORWARD.name() :
                        cnMovementType;
                contracts = clientContractRepository.findLatestActiveCorporateContractCode(clientCode,
                        serviceType.name(), cnMovementType);
                break;
            case ZOOM_RETAIL:
                retailType = StringUtils.isEmpty(retailType) ? "NORMAL" : retailType;
                contracts = clientContractRepository.findLatestActiveRetailContractCode(clientCode, serviceType.name(),
                        retailType);
                // Passes a null consignor, so only retail contracts without a ZOOM_CONSIGNOR_CODE
                // survive. For BOX/BIKE they must also list zoomMMCode.
                contracts = filterRetailContractsByAttributes(contracts, retailType, zoomMMCode, null);
                break;
            default:
                contracts =
                        clientContractRepository.findLatestActiveContractCode(clientCode, serviceType.name());
        }

        // Throws CONTRACT_NOT_FOUND when nothing matches; otherwise the first contract in
        // repository order is returned.
        if (CollectionUtils.isEmpty(contracts)) {
            throw new CMSException(Constants.CONTRACT_NOT_FOUND_ERROR_CODE, "No contract found for client " + clientCode +
                    " and business " + serviceType.getStr());
        }
        return contracts.get(0);
    }

    @Override
    public List<ClientContract> getByClientCodesAndStatusesAndServiceTypes(List<String> clientCodes, List<ContractStatus> contractStatuses, List<ServiceType> serviceTypes) {
        return clientContractRepository.findByClientCodeInAndStatusInAndServiceTypeInAndIsActiveIsTrue(
                clientCodes, contractStatuses, serviceTypes);
    }

    @Override
    public List<ClientContractDTO> convertLite(List<ClientContract> clientContracts) {
        if (CollectionUtils.isEmpty(clientContracts)) {
            return Collections.emptyList();
        }
        // Loads every client in one call. Collectors.toMap throws if the client service returns
        // two DTOs with the same code. A contract whose client is missing gets a null clientDTO.
        List<String> clientCodes =
                clientContracts.stream().map(ClientContract::getClientCode).collect(Collectors.toList());
        Map<String, ClientDTO> clientDTOs = clientService.readClientDTOByCodes(clientCodes).stream().collect(
                Collectors.toMap(ClientDTO::getCode, Function.identity()));
        return clientContracts.stream().map(cc -> convertLite(cc, clientDTOs.get(cc.getClientCode()))).collect(
                Collectors.toList());
    }

    @Override
    public ClientContractDTO convertLite(ClientContract clientContract) {
        // Fetches the client separately for this one contract; the list overload avoids that
        // per-item call.
        return convertLite(clientContract, clientService.getClientDTOByCode(clientContract.getClientCode()));
    }

    @Override
    public ClientContractDTO convertLite(ClientContract clientContract, ClientDTO clientDTO) {
        ClientContractDTO clientContractDTO =
                ClientContractDTO.builder()
                        .clientCode(clientContract.getClientCode())
                        .code(clientContract.getCode())
                        .type(clientContract.getType())
                        .serviceType(clientContract.getServiceType())
                        .clientCategory(clientContract.getClientCategory())
                        .billingCycle(clientContract.getBillingCycle())
                        .creditPeriod(clientContract.getCreditPeriod())
                        .commodityType(clientContract.getCommodityType())
                        .temperatureRange(clientContract.getTemperatureRange())
                        .attachmentBaseUrl(clientContract.getAttachmentBaseUrl())
                        .signedTimestamp(clientContract.getSignedTimestamp())
                        .activationTimestamp(clientContract.getActivationTimestamp())
                        .expiryTimestamp(clientContract.getExpiryTimestamp())
                        .status(clientContract.getStatus())
                        .duplicateOf(clientContract.getDuplicateOf())
                        .currentSequence(clientContract.getCurrentSequence())
                        .updatedTimestamp(clientContract.getUpdatedTimestamp())
                        .createdTimestamp(clientContract.getCreatedTimestamp())
                        .clientDTO(clientDTO)
                        .score(clientContract.getScore())
                        .serviceReference(clientContract.getServiceReference())
                        .build();

        // Attributes pass through filterAttributes, so each stored detention attribute appears as
        // two (loading and unloading). isActive is copied, so inactive rows are returned too.
        List<ClientContractAttribute> filteredAttributes = filterAttributes(clientContract.getAttributes());
        List<ClientContractAttributeDTO> attributeDTOS = new ArrayList<>();
        for (ClientContractAttribute attribute : filteredAttributes) {
            ClientContractAttributeDTO attributeDTO =
                    ClientContractAttributeDTO.builder()
                            .clientContractId(clientContract.getId())
                            .displayName(attribute.getDisplayName())
                            .name(attribute.getName())
                            .sequence(attribute.getSequence())
                            .value(attribute.getValue())
                            .isActive(attribute.getIsActive())
                            .build();
            attributeDTOS.add(attributeDTO);
        }

        clientContractDTO.setAttributes(attributeDTOS);
        return clientContractDTO;
    }

    private List<ClientContractAttribute> filterAttributes(List<ClientContractAttribute> attributes) {

        List<ClientContractAttribute> filteredAttributeList = new ArrayList<>();

        attributes.forEach(att -> {
            // A stored detention attribute is replaced by its two generated copies. The original
            // name never reaches the output, and attribute order is otherwise kept.
            if (DETENTION_DEFAULT_KEY_MAP.containsKey(att.getName())) {
                filteredAttributeList.addAll(buildDetentionAttributes(att));
            } else {
                filteredAttributeList.add(att);
            }
        });
        return filteredAttributeList;
    }

    private List<ClientContractAttribute> buildDetentionAttributes(ClientContractAttribute source) {
        // Both copies come from the copy constructor, so value and sequence stay equal. Only the
        // name changes: the key's updated-attribute format receives _LOADING for one and
        // _UNLOADING for the other.
        DetentionAttributeKey detentionAttributeKey = DETENTION_DEFAULT_KEY_MAP.get(source.getName());
        //handling for loading charges cases
        ClientContractAttribute loadingAttribute = new ClientContractAttribute(source);
        loadingAttribute.setName(String.format(detentionAttributeKey.getUpdatedAttributeFormat(),
                LOADING_DETENTION_ATTRIBUTE_FORMAT));

        //handling for unloading charges cases
        ClientContractAttribute unloadingAttribute = new ClientContractAttribute(source);
        unloadingAttribute.setName(String.format(detentionAttributeKey.getUpdatedAttributeFormat(),
                UNLOADING_DETENTION_ATTRIBUTE_FORMAT));

        return Lists.newArrayList(loadingAttribute, unloadingAttribute);
    }

    @Override
    public List<BigInteger> getContractIdsByClientCodeAndStatusAndServiceType(String clientCode,
                                                                              List<ContractStatus> contractStatuses,
                                                                              ServiceType serviceType) {
        return clientContractRepository.findIdByClientCodeAndStatusInAndServiceTypeAndIsActiveIsTrue(clientCode,
                contractStatuses, serviceType);
    }

    @Override
    public VasValidityResponseDTO checkVasValidity(VasValidityRequestDTO vasValidityRequestDTO) {
        // A null request returns null. If the training fallback service has a stored response for
        // this service type, that response is returned unchanged and nothing else runs.
        if (vasValidityRequestDTO == null)
            return null;
        VasValidityResponseDTO responseDTO = (VasValidityResponseDTO) trainingFallbackService.getResponse(
                TrainingFallbackResponse.FallbackResponseType.VAS_VALIDITY,
                vasValidityRequestDTO.getServiceType(),
                TrainingFallbackResponse.FallbackResponseType.VAS_VALIDITY.getClazz());
        if(responseDTO != null)
            return responseDTO;
        // The default is written into the caller's request object, so the FORWARD default stays on
        // the request after this method returns.
        if (vasValidityRequestDTO.getCnMovementType() == null) {
            //  Do not throw error if CN Movement Type is not present, Assume CN Movement Type is Forward
            vasValidityRequestDTO.setCnMovementType(CNMovementType.FORWARD);
        }

        ServiceType serviceType = null;
        try {
            // A service type string that is not a ServiceType constant becomes CMSException
            // "Unsupported Service Type".
            serviceType = ServiceType.valueOf(vasValidityRequestDTO.getServiceType());
        } catch (IllegalArgumentException ex) {
            throw new CMSException("Unsupported Service Type " + vasValidityRequestDTO.getServiceType());
        }
        VasValidityResponseDTO vasValidityResponseDTO = new VasValidityResponseDTO();
        // The contract must be active at the booking timestamp. Only attributes relevant to VAS
        // checks are then mapped by name.
        ClientContract clientActiveContract = fetchClientContract(vasValidityRequestDTO, serviceType);

        Map<String, ClientContractAttribute> attributeMap = fetchAttributes(clientActiveContract);
        // Each VAS flag is set only when that service was requested, so unrequested flags stay
        // unset in the response. Appointment delivery and COD/DOD are allowed unless their value
        // is NOT_APPLICABLE.
        if (BooleanUtils.isTrue(vasValidityRequestDTO.getAppointmentDeliveryRequested())) {
            vasValidityResponseDTO.setAppointmentDeliveryAllowed(
                    !attributeMap.get("APPOINTMENT_DELIVERY").getValue()
                            .equals("NOT_APPLICABLE"));
        }


        if (BooleanUtils.isTrue(vasValidityRequestDTO.getMallDeliveryRequested())) {
            // Mall, canteen, government compound, higher floor, SEZ and Sunday delivery are
            // allowed only when the attribute exists, is non-blank and is not NOT_APPLICABLE. A
            // missing or blank attribute means not allowed.
            vasValidityResponseDTO.setMallDeliveryAllowed(
                    attributeMap.containsKey("MALL_DELIVERY") &&
                    StringUtils.isNotBlank(attributeMap.get("MALL_DELIVERY").getValue()) &&
                            !attributeMap.get("MALL_DELIVERY").getValue()
                            .equals("NOT_APPLICABLE"));
        }

        if (BooleanUtils.isTrue(vasValidityRequestDTO.getCanteenDeliveryRequested())) {
            vasValidityResponseDTO.setCanteenDeliveryAllowed(
                    attributeMap.containsKey("CANTEEN_DELIVERY") &&
                    StringUtils.isNotBlank(attributeMap.get("CANTEEN_DELIVERY").getValue()) &&
                            !attributeMap.get("CANTEEN_DELIVERY").getValue()
                            .equals("NOT_APPLICABLE"));
        }

        if (BooleanUtils.isTrue(vasValidityRequestDTO.getGovernmentCompoundDeliveryRequested())) {
            vasValidityResponseDTO.setGovernmentCompoundDeliveryAllowed(
                    attributeMap.containsKey("GOVERNMENT_COMPOUND_DELIVERY") &&
                            StringUtils.isNotBlank(attributeMap.get("GOVERNMENT_COMPOUND_DELIVERY").getValue()) &&
                            !attributeMap.get("GOVERNMENT_COMPOUND_DELIVERY").getValue()
                                    .equals("NOT_APPLICABLE"));
        }

        if (BooleanUtils.isTrue(vasValidityRequestDTO.getHigherFloorDeliveryRequested())) {
            vasValidityResponseDTO.setHigherFloorDeliveryAllowed(
                    attributeMap.containsKey("HIGHER_FLOOR_DELIVERY") &&
                            StringUtils.isNotBlank(attributeMap.get("HIGHER_FLOOR_DELIVERY").getValue()) &&
                            !attributeMap.get("HIGHER_FLOOR_DELIVERY").getValue()
                                    .equals("NOT_APPLICABLE"));
        }

        if (BooleanUtils.isTrue(vasValidityRequestDTO.getSezDeliveryRequested())) {
            vasValidityResponseDTO.setSezDeliveryAllowed(
                    attributeMap.containsKey("SEZ_DELIVERY") &&
                            StringUtils.isNotBlank(attributeMap.get("SEZ_DELIVERY").getValue()) &&
                            !attributeMap.get("SEZ_DELIVERY").getValue()
                                    .equals("NOT_APPLICABLE"));
        }

        if (BooleanUtils.isTrue(vasValidityRequestDTO.getSundayDeliveryRequested())) {
            vasValidityResponseDTO.setSundayDeliveryAllowed(
                    attributeMap.containsKey("SUNDAY_DELIVERY") &&
                            StringUtils.isNotBlank(attributeMap.get("SUNDAY_DELIVERY").getValue()) &&
                            !attributeMap.get("SUNDAY_DELIVERY").getValue()
                                    .equals("NOT_APPLICABLE"));
        }

        if (BooleanUtils.isTrue(vasValidityRequestDTO.getCodDodRequested())) {
            vasValidityResponseDTO
                    .setCodDodAllowed(!attributeMap.get("COD_DOD").getValue()
                            .equals("NOT_APPLICABLE"));
        }

        // Each of these makes one datastore call and throws CMSException when no serviceability
        // exists for the pincode and category.
        validateODA(vasValidityRequestDTO, vasValidityResponseDTO, attributeMap);

        validateOPA(vasValidityRequestDTO, vasValidityResponseDTO, attributeMap, clientActiveContract);

        // Left unset when the contract has no DEFAULT_FRAGILITY. Otherwise true only for the value
        // FRAGILE.
        if (attributeMap.get("DEFAULT_FRAGILITY") != null) {
            vasValidityResponseDTO.setIsDefaultFragile(
                    attributeMap.get("DEFAULT_FRAGILITY").getValue().equals("FRAGILE"));
        }

        log.info("VAS Validity Response for Request {} is {} ", vasValidityRequestDTO, vasValidityResponseDTO);
        return vasValidityResponseDTO;
    }

    @Override
    public BulkPincodeServiceabilityResponseDTO getBulkPincodeServiceability(BulkPincodeServiceabilityRequestDTO bulkPincodeServiceabilityRequestDTO) {
        // Resolves the contract active at the request time, then builds one serviceability request
        // per pincode, with the category taken from the contract's ODA_TYPE or OPA_TYPE. It sends
        // all of them in one datastore call and keys the answers by the original pincode entries.
        ClientContract clientActiveContract = readContractActiveAtTimestamp(
                bulkPincodeServiceabilityRequestDTO.getClientCode(),
                bulkPincodeServiceabilityRequestDTO.getServiceType(),
                bulkPincodeServiceabilityRequestDTO.getRetailType(),
                bulkPincodeServiceabilityRequestDTO.getZoomMMCode(),
                bulkPincodeServiceabilityRequestDTO.getZoomConsignorCode(),
                bulkPincodeServiceabilityRequestDTO.getCnMovementType(),
                bulkPincodeServiceabilityRequestDTO.getTimeStamp());
        Map<String, ClientContractAttribute> attributeMap = fetchAttributes(clientActiveContract);
        Map<ExternalServiceabilityRequestDto, OdaOpaPincodeDTO> requestToOdaOpaMap = new HashMap<>();
        Map<OdaOpaPincodeDTO, PincodeServiceabilityResponseDTO> pincodeServiceabilityMap = new HashMap<>();

        List<ExternalServiceabilityRequestDto> requestDtos = new ArrayList<>();

        for (OdaOpaPincodeDTO odaOpaPincodeDTO : bulkPincodeServiceabilityRequestDTO.getOdaOpaPincodeDTOs()) {
            String category = "";
            // Delivery uses ODA_TYPE, defaulting to ODA_OLD. Pickup uses OPA_TYPE, defaulting to
            // OPA_NEW. Any other pincode service type throws.
            switch (odaOpaPincodeDTO.getPincodeServiceType()) {
                case DELIVERY: {
                    category = Optional.ofNullable(attributeMap.get("ODA_TYPE"))
                            .map(ClientContractAttribute::getValue).orElse("ODA_OLD");
                    break;
                }
                case PICKUP: {
                    category = Optional.ofNullable(attributeMap.get("OPA_TYPE"))
                            .map(ClientContractAttribute::getValue).orElse("OPA_NEW");
                    break;
                }
                default:
                    throw new CMSException(odaOpaPincodeDTO.getPincodeServiceType() + " is incorrect type.");
            }
            ExternalServiceabilityRequestDto externalServiceabilityRequestDto =
                    buildExternalServiceabilityRequestDto(
                            odaOpaPincodeDTO.getPincode(), bulkPincodeServiceabilityRequestDTO.getClientCode(),
                            bulkPincodeServiceabilityRequestDTO.getTimeStamp(), odaOpaPincodeDTO.getPincodeServiceType(),
                            category);
            requestDtos.add(externalServiceabilityRequestDto);
            // Kept so each datastore answer can be traced back to its input. The lookup below
            // needs the returned keys to be equal to the request objects sent.
            requestToOdaOpaMap.put(externalServiceabilityRequestDto, odaOpaPincodeDTO);
        }
        Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto> serviceabilityMap = zoomDatastoreService.
                getExternalServiceability(requestDtos);
        // Pincodes with no answer from the datastore are simply absent from
        // pincodeServiceabilityMap.
        serviceabilityMap.forEach((servRequest, servResponse) -> {
            PincodeServiceabilityResponseDTO pincodeServiceabilityResponseDTO = PincodeServiceabilityResponseDTO.builder()
                    .chargeBucket(servResponse.getChargeBucket())
                    .extraTAT(servResponse.getAdditionalTat())
                    .odaOpaCategory(servRequest.getCategory())
                    .pincodeServiceType(servRequest.getType())
                    .build();
            pincodeServiceabilityMap.put(requestToOdaOpaMap.get(servRequest), pincodeServiceabilityResponseDTO);
        });
        return BulkPincodeServiceabilityResponseDTO.builder()
                .clientCode(bulkPincodeServiceabilityRequestDTO.getClientCode())
                .serviceType(bulkPincodeServiceabilityRequestDTO.getServiceType())
                .timeStamp(bulkPincodeServiceabilityRequestDTO.getTimeStamp())
                .retailType(bulkPincodeServiceabilityRequestDTO.getRetailType())
                .zoomMMCode(bulkPincodeServiceabilityRequestDTO.getZoomMMCode())
                .zoomConsignorCode(bulkPincodeServiceabilityRequestDTO.getZoomConsignorCode())
                .cnMovementType(bulkPincodeServiceabilityRequestDTO.getCnMovementType())
                .pincodeServiceabilityMap(pincodeServiceabilityMap)
                .build();
    }

    @Override
    public Pair<String, String> getOdaOpaCategory(String contractCode) {
        ClientContract clientContract = getClientContract(contractCode);
        // Duplicate attribute names keep the later row. Missing ODA or OPA types fall back to
        // ODA_OLD and OPA_NEW.
        Map<String, ClientContractAttribute> attributeMap =
                clientContract.getAttributes()
                        .stream().collect(Collectors.toMap(ClientContractAttribute::getName, Function.identity(),
                                (a1, a2) -> a2));
        String odaCategory = fetchODACategory(attributeMap);
        String opaCategory = fetchOPACategory(attributeMap);

        return Pair.of(odaCategory, opaCategory);
    }

    private ClientContract fetchClientContract(VasValidityRequestDTO vasValidityRequestDTO, ServiceType serviceType) {
        return readContractActiveAtTimestamp(vasValidityRequestDTO.getClientCode(), serviceType,
                vasValidityRequestDTO.getRetailType(), vasValidityRequestDTO.getZoomMMCode(),
                vasValidityRequestDTO.getZoomConsignorCode(), vasValidityRequestDTO.getCnMovementType(),
                vasValidityRequestDTO.getBookingTimestamp());
    }

    private ExternalServiceabilityResponseDto buildExternalServiceabilityResponseDto(Integer pincode, String clientCode,
                                                                                     Long timeStamp,
                                                                                     PincodeServiceType pincodeServiceType,
                                                                                     String category) {
        ExternalServiceabilityRequestDto externalServiceabilityRequestDto =
                buildExternalServiceabilityRequestDto(pincode, clientCode, timeStamp, pincodeServiceType, category);
        // Sends a single-item batch and takes any value returned. An empty answer throws, naming
        // the service type, pincode and category.
        Optional<ExternalServiceabilityResponseDto> externalServiceabilityResponseDto =
                zoomDatastoreService.getExternalServiceability(Collections.singletonList(externalServiceabilityRequestDto)).
                        values().stream().findFirst();
        if (!externalServiceabilityResponseDto.isPresent()) {
            throw new CMSException(String.format("%s serviceability not defined for %s under %s", pincodeServiceType, pincode
                    , category));
        }
        return externalServiceabilityResponseDto.get();
    }

    private LocalDateTime getLocalDateTimeFromLongTimestamp(Long timestamp) {
        // Interprets epoch milliseconds in the JVM's default time zone, so the result depends on
        // server settings. Example: 0 becomes 1970-01-01T05:30 in a UTC+05:30 zone. A null
        // timestamp throws NullPointerException when unboxed.
        return
                LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp),
                        ZoneId.systemDefault());
    }

    private ExternalServiceabilityRequestDto buildExternalServiceabilityRequestDto(Integer pincode,
                                                                                    String clientCode, Long timeStamp,
                                                                                    PincodeServiceType pincodeServiceType
            , String category) {
        ExternalServiceabilityRequestDto externalServiceabilityRequestDto = new ExternalServiceabilityRequestDto();
        externalServiceabilityRequestDto.setPincode(pincode);
        externalServiceabilityRequestDto.setClientCode(clientCode);
        externalServiceabilityRequestDto.setTimestamp(getLocalDateTimeFromLongTimestamp(timeStamp));
        externalServiceabilityRequestDto.setType(pincodeServiceType);
        externalServiceabilityRequestDto.setCategory(category);
        return externalServiceabilityRequestDto;
    }

    private Map<String, ClientContractAttribute> fetchAttributes(ClientContract clientActiveContract) {
        // Keeps attributes named in VAS_VALIDITY_RELEVANT_CONTRACT_ATTRIBUTES, plus any name
        // containing the per-kg slab or flat ODA rate prefixes. The slab match also catches the
        // OPA slab rate name. Duplicate names keep the later row.
        return clientActiveContract.getAttributes()
                .stream()
                .filter(attribute -> Sets.newHashSet(com.dortavik.cms.utils.Constants.VAS_VALIDITY_RELEVANT_CONTRACT_ATTRIBUTES)
                        .contains(attribute.getName()) || attribute.getName().contains("SLAB|RATE_PER_KG_SLAB") ||
                        attribute.getName().contains("FLAT_RATE_PER_CN_ODA"))
                .collect(Collectors.toMap(ClientContractAttribute::getName,
                        Function.identity(), (a1, a2) -> a2));
    }

    private void validateODA(VasValidityRequestDTO requestDTO,
                             VasValidityResponseDTO responseDTO,
                             Map<String, ClientContractAttribute> attributeMap) {
        // The destination pincode string must parse as an integer. Non-numeric text throws
        // NumberFormatException before any call is made.
        String odaCategory = fetchODACategory(attributeMap);
        ExternalServiceabilityResponseDto externalServiceabilityResponseDto =
                buildExternalServiceabilityResponseDto(Integer.parseInt(requestDTO.getToPincode()),
                        requestDTO.getClientCode(), requestDTO.getBookingTimestamp(), PincodeServiceType.DELIVERY,
                        odaCategory);
        // Charge bucket 0 means serviceable with no ODA charge. For any other bucket, ODA is
        // allowed only when the contract prices that bucket.
        if (externalServiceabilityResponseDto.getChargeBucket() == 0) {
            // This means that the pincode is serviceable
            responseDTO.setOdaAllowed(Boolean.TRUE);
        } else {
            // Example: bucket 3 gives keys "SLAB|RATE_PER_KG_SLAB_ODA_3|RATE" and
            // "FLAT_RATE_PER_CN_ODA_3". Either one in the filtered attribute map allows ODA.
            String odaSlabAttributeKey = String.format("SLAB|RATE_PER_KG_SLAB_ODA_%s|RATE", externalServiceabilityResponseDto
                    .getChargeBucket());
            String odaFlatAttributeKey = String.format("FLAT_RATE_PER_CN_ODA_%s", externalServiceabilityResponseDto
                    .getChargeBucket());
            if (!attributeMap.containsKey(odaSlabAttributeKey)
                    && !attributeMap.containsKey(odaFlatAttributeKey)) {
                responseDTO.setOdaAllowed(Boolean.FALSE);

            } else {
                responseDTO.setOdaAllowed(Boolean.TRUE);
            }
        }

        // If exception is applied in contract
        List<String> exemptedPincodes = Optional.ofNullable(attributeMap.get("ODA_EXEMPTED_PINCODES"))
                .map(clientContractAttribute -> Arrays.asList(clientContractAttribute.getValue().split(",")))
                .orElse(Lists.newArrayList());
        // Exempted pincodes override the bucket result and allow ODA. The list is split on commas
        // without trimming and compared with the raw toPincode string.
        if (exemptedPincodes.contains(requestDTO.getToPincode()))
            responseDTO.setOdaAllowed(Boolean.TRUE);

        responseDTO.setOdaServiceability(externalServiceabilityResponseDto);
    }

    private void validateOPA(VasValidityRequestDTO requestDTO,
                             VasValidityResponseDTO responseDTO,
                             Map<String, ClientContractAttribute> attributeMap,
                             ClientContract clientActiveContract) {
        // Unlike the ODA check, OPA rates share one attribute name and differ only in sequence. So
        // this scans all contract attributes and derives each row's bucket from its sequence.
        String opaCategory = fetchOPACategory(attributeMap);
        ExternalServiceabilityResponseDto externalServiceabilityResponseDto =
                buildExternalServiceabilityResponseDto(
                        Integer.parseInt(requestDTO.getFromPincode()), requestDTO.getClientCode(),
                        requestDTO.getBookingTimestamp(), PincodeServiceType.PICKUP,
                        opaCategory);
        if (externalServiceabilityResponseDto.getChargeBucket() == 0) {
            // Pincode is serviceable
            responseDTO.setOpaAllowed(Boolean.TRUE);
        } else {
            Optional<ClientContractAttribute> attribute = clientActiveContract.getAttributes()
                    .stream()
                    .filter(clientContractAttribute ->
                            getChargeBucketFromSequence(clientContractAttribute.getSequence())
                                    .equals(externalServiceabilityResponseDto.getChargeBucket())
                                    && (clientContractAttribute.getName().equals("SLAB|RATE_PER_KG_SLAB_OPA|RATE")
                                    || clientContractAttribute.getName().equals("FLAT_RATE_PER_CN_OPA")))
                    .findFirst();
            // Allowed when some OPA slab-rate or flat-rate row maps to the bucket the datastore
            // returned.
            responseDTO.setOpaAllowed(attribute.isPresent());
        }

        // If pincode exception applied in contract
        List<String> exemptedPincodes = Optional.ofNullable(attributeMap.get("OPA_EXCEPTIONAL_PINCODE"))
                .map(clientContractAttribute -> Arrays.asList(clientContractAttribute.getValue().split(",")))
                .orElse(Lists.newArrayList());
        // Pincodes in OPA_EXCEPTIONAL_PINCODE, split on commas without trimming, override the
        // bucket result and allow pickup.
        if (exemptedPincodes.contains(requestDTO.getFromPincode()))
            responseDTO.setOpaAllowed(Boolean.TRUE);

        responseDTO.setOpaServiceability(externalServiceabilityResponseDto);
    }

    private String fetchODACategory(Map<String, ClientContractAttribute> attributeMap) {
        return Optional.ofNullable(attributeMap.get("ODA_TYPE"))
                .map(ClientContractAttribute::getValue).orElse("ODA_OLD");
    }

    private String fetchOPACategory(Map<String, ClientContractAttribute> attributeMap) {
        return Optional.ofNullable(attributeMap.get("OPA_TYPE"))
                .map(ClientContractAttribute::getValue).orElse("OPA_NEW");
    }

    private Integer getChargeBucketFromSequence(Integer sequence) {
        // A null sequence gives -1. Otherwise the low OPA_SLAB_BITS bits are shifted away and
        // OPA_SEQUENCE_TO_CHARGE_BUCKET is added, so sequences that differ only in those low bits
        // share a bucket.
        if (sequence == null)
            return -1;
        return (sequence >> com.dortavik.cms.utils.Constants.OPA_SLAB_BITS) +
                com.dortavik.cms.utils.Constants.OPA_SEQUENCE_TO_CHARGE_BUCKET;
    }

    @Override
    @Transactional
    public Long getClientContractCountByCriteria(String clientCode, String parentCode,
                                                 List<ContractStatus> statuses, ServiceType serviceType, String codePattern, List<String> zoomConsignorCodes) {
        return clientContractDao.getClientContractCountByCriteria(clientCode, parentCode,
                statuses, serviceType, codePattern, zoomConsignorCodes);
    }

    @Override
    public void validateFscChanges(ClientContract existingContract, ClientContractDTO duplicatedContract) {
        // Blocks two fuel-surcharge changes when a contract is cloned. If the original diesel rate
        // type is SAME, the clone may not switch to DIFFERENT, and a COMPONENT_CLAUSE may not
        // become MILEAGE_CLAUSE. If the original is not SAME (or missing), the clone may not be
        // SAME with MILEAGE_CLAUSE. Example: SAME with MILEAGE on both sides passes.
        String existingDieselRateType = null, clonedDieselRateType = null, existingClauseType = null,
                clonedClauseType = null;
        // If several rows share a name, the last one read wins.
        for (ClientContractAttribute clientContractAttribute : existingContract.getAttributes()) {
            if (clientContractAttribute.getName().equals(ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name())) {
                existingDieselRateType = clientContractAttribute.getValue();
            } else if (clientContractAttribute.getName().equals(ContractAttributeKey.CLAUSE_TYPE.name())) {
                existingClauseType = clientContractAttribute.getValue();
            }
        }

        for (ClientContractAttributeDTO clientContractAttribute : duplicatedContract.getAttributes()) {
            if (clientContractAttribute.getName().equals(ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name())) {
                clonedDieselRateType = clientContractAttribute.getValue();
            } else if (clientContractAttribute.getName().equals(ContractAttributeKey.CLAUSE_TYPE.name())) {
                clonedClauseType = clientContractAttribute.getValue();
            }
        }

        if (ContractAttributeValue.SAME.name().equals(existingDieselRateType)) {
            if (ContractAttributeValue.DIFFERENT.name().equals(clonedDieselRateType)) {
                throw new CMSException("Fsc Diesel Rate Type cannot be Different for this contract.");
            } else if (ContractAttributeValue.COMPONENT_CLAUSE.name().equals(existingClauseType)) {
                if (ContractAttributeValue.MILEAGE_CLAUSE.name().equals(clonedClauseType)) {
                    throw new CMSException("Fsc Clause Type cannot be changed to Mileage Clause");
                }
            }
        } else {
            //Original contract was not SAME - switching to SAME with Mileage Clause is prohibited
            if (ContractAttributeValue.SAME.name().equals(clonedDieselRateType)) {
                if (ContractAttributeValue.MILEAGE_CLAUSE.name().equals(clonedClauseType)) {
                    throw new CMSException("Fsc Clause Type cannot be changed to Mileage Clause");
                }
            }
        }
    }

    @Override
    public boolean isLoadingChargeable(ClientContract clientContract) {
        // Looks at the first LOADING_CHARGES attribute. It is chargeable unless the value is
        // PAID_BY_CLIENT, and a contract without the attribute is not chargeable.
        // isUnloadingChargeable applies the same rule to UNLOADING_CHARGES.
        Optional<ClientContractAttribute> loadingChargeable =
                clientContract.getAttributes().stream()
                        .filter(att -> ContractAttributeKey.LOADING_CHARGES.name().equals(att.getName()))
                        .findFirst();


        return loadingChargeable.map(attribute -> !attribute.getValue().equals("PAID_BY_CLIENT")).orElse(false);
    }

    @Override
    public boolean isUnloadingChargeable(ClientContract clientContract) {

        Optional<ClientContractAttribute> loadingChargeable =
                clientContract.getAttributes().stream()
                        .filter(att -> ContractAttributeKey.UNLOADING_CHARGES.name().equals(att.getName()))
                        .findFirst();


        return loadingChargeable.map(attribute -> !attribute.getValue().equals("PAID_BY_CLIENT")).orElse(false);
    }

    @Override
    @Transactional
    public ClientContract addAttributeAndSave(String contractCode, ClientContractAttribute clientContractAttribute) {

        // Appends the attribute without deactivating existing rows of the same name, so both stay
        // on the contract. An unknown code throws.
        ClientContract contract = getClientContract(contractCode);
        if (contract == null) {
            throw new CMSException("Invalid contract code");
        }

        clientContractAttribute.setContract(contract);

        contract.getAttributes().add(clientContractAttribute);
        return clientContractRepository.save(contract);
    }

    @Override
    public List<ClientContract> getActiveByPage(Pageable pageRequest) {
        return clientContractRepository.findByIsActiveIsTrueOrderByIdAsc(pageRequest);
    }

    @Override
    @Transactional
    public void doSetReferenceAndMmCodes(List<ClientContract> contracts) {
        // Recomputes each contract's service reference, then saves all contracts before creating
        // micro-market relation entries. Relations are gathered only for ACTIVE or EXPIRED
        // contracts and saved only if any exist.
        List<MicroMarketContractRelation> relations = new ArrayList<>();

        contracts.forEach(contract -> {
            setReferenceValue(contract);
            if (Sets.newHashSet(ContractStatus.ACTIVE, ContractStatus.EXPIRED).contains(contract.getStatus()))
                relations.addAll(microMarketContractRelationService.getEntriesToCreate(contract));
        });

        clientContractRepository.saveAll(contracts);

        if (!CollectionUtils.isEmpty(relations))
            microMarketContractRelationService.save(relations);
    }

    private List<String> getClientCodesFilteredByService(List<ContractScoreDto> contractScores,
                                                         ServiceType serviceType) {
        // Keeps the client codes whose request names this service type. Duplicates are passed
        // through as given.
        return contractScores.stream()
                .filter(contractScoreDto -> serviceType.equals(contractScoreDto.getServiceType()))
                .map(ContractScoreDto::getClientCode)
                .collect(Collectors.toList());
    }

    private List<ContractScoreDto> buildContractScores(List<ClientContract> contracts) {
        List<ContractScoreDto> contractScores = new ArrayList<>();
        contracts.forEach(
                contract -> contractScores.add(
                        ContractScoreDto.builder()
                                .clientCode(contract.getClientCode())
                                .serviceType(contract.getServiceType())
                                .contractCode(contract.getCode())
                                .score(contract.getScore())
                                .build()
                )
        );
        return contractScores;
    }

    private Boolean handlingSlabsMismatch(ClientContractAttribute attr) {
        // Checks the five handling-slab attribute names; any other name returns false. For each,
        // the sequence must be 1 or 2. FROM and TO are compared as text, so FROM seq 1 "30.0"
        // mismatches "30". RATE and MIN need values at or above the thresholds. MAX seq 1 must be
        // null or zero. A null sequence is always a mismatch.
        Boolean bAttrMismatch = Boolean.FALSE;
        String name = attr.getName();
        Integer seq = attr.getSequence();
        String value = attr.getValue();
        switch (name) {
            case "SLAB|RATE_PER_KG_PER_BOX_SLAB_HANDLING_CHARGES|FROM":
                if(null == seq) {
                    bAttrMismatch = Boolean.TRUE;
                    break;
                }
                switch(seq) {
                    case 1:
                        if(!"30".equals(value)) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    case 2:
                        if(!"200".equals(value)) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    default:
                        bAttrMismatch = Boolean.TRUE;
                        break;
                }
                break;
            case "SLAB|RATE_PER_KG_PER_BOX_SLAB_HANDLING_CHARGES|TO":
                if(null == seq) {
                    bAttrMismatch = Boolean.TRUE;
                    break;
                }
                switch(seq) {
                    case 1:
                        if(!"200".equals(value)) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    case 2:
                        if(!"10000000000".equals(value)) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    default:
                        bAttrMismatch = Boolean.TRUE;
                        break;
                }
                break;
            case "SLAB|RATE_PER_KG_PER_BOX_SLAB_HANDLING_CHARGES|RATE":
                if(null == seq) {
                    bAttrMismatch = Boolean.TRUE;
                    break;
                }
                switch(seq) {
                    case 1:
                        // Numeric checks parse with Double.valueOf, so non-numeric text throws
                        // NumberFormatException instead of counting as a mismatch.
                        if(null == value || Double.valueOf(value) < 0.5) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    case 2:
                        if(null == value || Double.valueOf(value) < 4.0) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    default:
                        bAttrMismatch = Boolean.TRUE;
                        break;
                }
                break;
            case "SLAB|RATE_PER_KG_PER_BOX_SLAB_HANDLING_CHARGES|MIN":
                if(null == seq) {
                    bAttrMismatch = Boolean.TRUE;
                    break;
                }
                switch(seq) {
                    case 1:
                        if(null == value || Double.valueOf(value) < 20.0) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    case 2:
                        if(null == value || Double.valueOf(value) < 1000.0) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    default:
                        bAttrMismatch = Boolean.TRUE;
                        break;
                }
                break;
            case "SLAB|RATE_PER_KG_PER_BOX_SLAB_HANDLING_CHARGES|MAX":
                if(null == seq) {
                    bAttrMismatch = Boolean.TRUE;
                    break;
                }
                switch(seq) {
                    case 1:
                        if(null != value && Double.valueOf(value) != 0.0) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    case 2:
                        if(null == value || Double.valueOf(value) < 2000.0) {
                            bAttrMismatch = Boolean.TRUE;
                        }
                        break;
                    default:
                        bAttrMismatch = Boolean.TRUE;
                        break;
                }
                break;
        }
        return bAttrMismatch;
    }

    private Boolean autoApproveRetailContract(ClientContract clientContract) {
        // Auto-approves only contracts that carry a ZOOM_CONSIGNOR_CODE attribute. Every attribute
        // named in either map must satisfy its predicate, and the handling slabs must pass
        // handlingSlabsMismatch. Attributes named in neither map are not checked. Example:
        // PROCESSING_CHARGE "90" fails its at-least-100 test, so the contract is not
        // auto-approved.
        Boolean bAutoApprove = Boolean.FALSE;
        final String zoomConsignorCode = getAttributeValue(clientContract, "ZOOM_CONSIGNOR_CODE");
        if(zoomConsignorCode != null) {
            List<ClientContractAttribute> attributes = clientContract.getAttributes();
            /*
             * All the numeric conditions by contract attribute mapped by the predicate to be passed for auto approval
             * to be TRUE.
             */
            HashMap<String, Predicate<Double>> numPredAttrMap = new HashMap<>();
            numPredAttrMap.put("CONTRACT_OBLIGATION_MIN_FREIGHT", (a) -> a >= 500.0);
            numPredAttrMap.put("PROCESSING_CHARGE", (a) -> a >= 100.0);
            numPredAttrMap.put("CLIENT_FOV_PERCENTAGE", (a) -> a >= 0.1);
            numPredAttrMap.put("RCS_PERCENTAGE_FRAGILE", (a) -> a >= 0.3);
            numPredAttrMap.put("RCS_PERCENTAGE_NON_FRAGILE", (a) -> a >= 0.3);
            numPredAttrMap.put("RCS_MINIMUM_CHARGE_FRAGILE", (a) -> a >= 200.0);
            numPredAttrMap.put("RCS_MINIMUM_CHARGE_NON_FRAGILE", (a) -> a >= 200.0);
            // These two RCS maximums, and the discount entry below, pass when the value is missing
            // or exactly zero.
            numPredAttrMap.put("RCS_MAXIMUM_CHARGE_FRAGILE", (a) -> a == null ? true : a == 0.0);
            numPredAttrMap.put("RCS_MAXIMUM_CHARGE_NON_FRAGILE", (a) -> a == null ? true : a == 0.0);
            numPredAttrMap.put("FUEL_SURCHARGE_PERCENTAGE", (a) -> a >= 20.0);
            numPredAttrMap.put("FLAT_RATE_PER_KG_GREEN_TAX", (a) -> a >= 0.75);
            numPredAttrMap.put("FLAT_RATE_PER_CN_FOD", (a) -> a >= 100.0);
            numPredAttrMap.put("FLAT_RATE_PER_CN_COD_DOD", (a) -> a >= 300.0);
            numPredAttrMap.put("SLAB|DISCOUNT_SLAB|DISCOUNT", (a) -> a == null ? true : a == 0.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_1|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_2|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_3|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_4|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_5|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_6|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_7|RATE", (a) -> a >= 4.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_1|MIN", (a) -> a >= 600.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_2|MIN", (a) -> a >= 600.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_3|MIN", (a) -> a >= 1500.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_4|MIN", (a) -> a >= 1500.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_5|MIN", (a) -> a >= 1500.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_6|MIN", (a) -> a >= 1500.0);
            numPredAttrMap.put("SLAB|RATE_PER_KG_SLAB_ODA_7|MIN", (a) -> a >= 1500.0);


            /*
             * All the string conditions by contract attribute mapped by the predicate to be passed for auto approval
             * to be TRUE.
             */
            HashMap<String, Predicate<String>> strPredAttrMap = new HashMap<>();
            strPredAttrMap.put("CONTRACT_OBLIGATION", (a) -> "CONTRACT_OBLIGATION_MIN_FREIGHT".equals(a));
            strPredAttrMap.put("CONTRACT_OBLIGATION_LOCATION_TYPE", (a) -> "NOT_APPLICABLE".equals(a));
            strPredAttrMap.put("CHARGE_WEIGHT", (a) -> "VOLUMETRIC".equals(a));
            strPredAttrMap.put("ROUNDING_FACTOR", (a) -> "ROUND_UPTO_10".equals(a));
            strPredAttrMap.put("GREEN_TAX", (a) -> "FLAT_RATE_PER_KG".equals(a));
            strPredAttrMap.put("GREEN_TAX_CITY_BASIS", (a) -> "DELHI_AND_NCR".equals(a));
            strPredAttrMap.put("FOD", (a) -> "FLAT_RATE_PER_CN".equals(a));
            strPredAttrMap.put("COD_DOD", (a) -> "FLAT_RATE_PER_CN".equals(a));
            strPredAttrMap.put("ODA", (a) -> "RATE_PER_KG_SLABS".equals(a));
            // The negated entries reject one value and accept any other, missing included.
            // Example: CONSIGNMENT_LIABILITY passes for anything except NOT_APPLICABLE.
            strPredAttrMap.put("CONSIGNMENT_LIABILITY", (a) -> !"NOT_APPLICABLE".equals(a));
            strPredAttrMap.put("FOV_CRITERIA", (a) -> !"FOV_RS_PER_CN".equals(a));
            strPredAttrMap.put("GREEN_TAX_ACTIVITY_BASIS", (a) -> !"ONLY_PICKUP".equals(a));
            strPredAttrMap.put("FUEL_LINKAGE_APPLICABILITY", (a) -> !"YES".equals(a));
            strPredAttrMap.put("HANDLING_CHARGES", (a) -> "RATE_PER_KG_PER_BOX_SLABS".equals(a));

            Boolean bAttrMismatch = Boolean.FALSE;
            for (ClientContractAttribute attr : attributes) {
                String name = attr.getName();
                String value = attr.getValue();
                // Null values reach numeric predicates as null; non-numeric text throws
                // NumberFormatException. The loop stops and logs at the first failing attribute.
                if((numPredAttrMap.containsKey(name) && !numPredAttrMap.get(name).test(value == null ? null : Double.valueOf(value)))
                        || (strPredAttrMap.containsKey(name) && !strPredAttrMap.get(name).test(value))
                        || handlingSlabsMismatch(attr)) {
                    log.info("Attribute mismatch for auto-approval in contract {} for attribute {} value {}",
                            clientContract.getCode(), name, value);
                    bAttrMismatch = Boolean.TRUE;
                    break;
                }
            }
            bAutoApprove = !bAttrMismatch;
        }
        return bAutoApprove;
    }

    private ContractStatus getContractInitStatus(ServiceType serviceType, ClientContract clientContract) {
        // The six listed service types, not only retail, go through autoApproveRetailContract. A
        // qualifying corporate or air contract therefore starts as APPROVED. Ecommerce and every
        // other type always start at PENDING_BD_OWNER.
        switch(serviceType) {
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
            case ZOOM_RETAIL:
            case PRIME:
            case GREEN:
            case ZOOM_FRANCHISE:
                if(autoApproveRetailContract(clientContract)) {
                    log.info("Auto-approving retail consignor contract {}", clientContract.getCode());
                    return ContractStatus.APPROVED;
                }
                return ContractStatus.PENDING_BD_OWNER;
            case ZOOM_ECOMMERCE:
            default:
                return ContractStatus.PENDING_BD_OWNER;
        }
    }

    /*
    if any contract attribute is required to be made trim, upperCase, to be kept after all alphanumeric characters etc
    introduce it here
     */
    private void sanitizeContractAttributes(ClientContractDTO clientContractDto, ServiceType serviceType) {
        // Only ZOOM_RETAIL BOX and BIKE contracts change here: a CHARGE_WEIGHT attribute valued
        // BOX or BIKE is appended, and spaces are removed from ZOOM_MM_CODE. Validation ran first,
        // so its volumetric CFT check saw the caller's own CHARGE_WEIGHT. Where one already
        // exists, getAttributeValue still returns that earlier row.
        switch (serviceType) {
            case ZOOM_RETAIL:
                // Trim the zoom micro market codes
                final Optional<ClientContractAttributeDTO> optionalRetailType =
                        clientContractDto.getAttributes().stream().filter(
                                attribute -> attribute.getName().equals("RETAIL_TYPE"))
                                .findFirst();
                final String retailType = optionalRetailType.get().getValue();

                if ("BOX".equals(retailType) || "BIKE".equals(retailType)) {
                    final String chargedWeightAttributeValue = "BOX".equals(retailType) ? "BOX" : "BIKE";

                    ClientContractAttributeDTO chargedWeightAttribute = ClientContractAttributeDTO.builder()
                            .name("CHARGE_WEIGHT")
                            .value(chargedWeightAttributeValue)
                            .build();

                    clientContractDto.getAttributes().add(chargedWeightAttribute);

                    // Remove spaces from zoom micro market codes
                    Optional<ClientContractAttributeDTO> optionalZoomMMCode =
                            clientContractDto.getAttributes().stream().filter(
                                    attribute -> attribute.getName().equals("ZOOM_MM_CODE"))
                                    .findFirst();
                    ClientContractAttributeDTO zoomMMCodeAttributeDto = optionalZoomMMCode.get();
                    // Example: "MM1, MM2" becomes "MM1,MM2", which the exact-match filters on
                    // micro-market codes rely on.
                    final String sanitizedZoomMMCodes = zoomMMCodeAttributeDto.getValue().replace(" ", "");
                    zoomMMCodeAttributeDto.setValue(sanitizedZoomMMCodes);
                }
        }
    }

    private List<ClientContract> readBulkContractsForBoxOrBike(ContractRequestDTO contractRequestDTO,
                                                               Set<String> references, Long latestBookingTimestamp) {
        // Uses the first request's micro-market for the whole batch and accepts ACTIVE or EXPIRED
        // contracts.
        return clientContractRepository.
                readBulkRetailContractsWithReferenceInAndStatusAndMicromarket(
                        contractRequestDTO.getClientCode(), contractRequestDTO.getServiceType().name(),
                        Lists.newArrayList(ContractStatus.ACTIVE.name(), ContractStatus.EXPIRED.name()),
                        references, contractRequestDTO.getZoomMicroMarketCode(), latestBookingTimestamp);
    }

    private List<ClientContract> readBulkContractsForCorporateOrRetailNormalOrHousehold(
            ContractRequestDTO contractRequestDTO, Set<String> references, Long latestBookingTimestamp) {
        // Returns ACTIVE or EXPIRED contracts expiring on or after the earliest booking day,
        // newest created first. That order decides which contract wins when several fit a request.
        return clientContractRepository.
                readByClientCodeAndServiceTypeAndStatusInAndServiceReferenceInAndExpiryTimestampGreaterThanEqualOrderByCreatedTimestampDesc(
                        contractRequestDTO.getClientCode(), contractRequestDTO.getServiceType(),
                        Lists.newArrayList(ContractStatus.ACTIVE, ContractStatus.EXPIRED), references,
                        new DateTime(latestBookingTimestamp));
    }

    private ClientContract getApplicableContractForRequest(ContractRequestDTO contractRequestDTO,
                                                           List<ClientContract> clientContracts) {

        // Returns the first contract, in fetched order, whose reference and date window fit the
        // request.
        for (ClientContract clientContract : clientContracts) {
            if (isContractApplicableForRequest(clientContract, contractRequestDTO)) {
                return clientContract;
            }
        }

        // No match raises NOT_FOUND with SPOC contact details. That helper always throws, so this
        // method never actually returns null.
        throwErrorWithSamLeadContactInformation(ResponseStatus.NOT_FOUND.getErrorCode(),
                String.format("Contract not found for client %s servicetype %s retailType %s zoomMMCode " +
                                "%s " +
                                "consigorCode %s timestamp %s ", contractRequestDTO.getClientCode(),
                        contractRequestDTO.getServiceType().getStr(), contractRequestDTO.getRetailType(),
                        contractRequestDTO.getZoomMicroMarketCode(), contractRequestDTO.getZoomConsignorCode(),
                        contractRequestDTO.getBookingTimestampStartOfDay()),
                contractRequestDTO.getClientCode(), null);

        return null;
    }

    private String getRetailReference(RetailType retailType, String zoomConsignorCode) {
        // Builds the same "<RETAIL_TYPE>:<consignor>" shape that setReferenceValue stores.
        // Example: BOX with "" gives "BOX:".
        return String.format("%s:%s", retailType.name(), zoomConsignorCode);
    }

    private Boolean isContractApplicableForRequest(ClientContract clientContract,
                                                   ContractRequestDTO contractRequestDTO) {
        // ZOOM_CORPORATE compares on the movement type name; every other type reaching here
        // (retail) compares on the retail reference.
        String serviceReference = ServiceType.ZOOM_CORPORATE.equals((contractRequestDTO.getServiceType())) ?
                getCnMovementTypeOrSetForward(contractRequestDTO.getCnMovementType()).name() :
                getRetailReference(contractRequestDTO.getRetailType(),
                        CommonUtils.getNonNull(contractRequestDTO.getZoomConsignorCode()));

        // The booking day must fall within the contract's activation and expiry, both ends
        // inclusive, in epoch milliseconds. Example: activation 1000, expiry 5000, booking 5000
        // applies; booking 5001 does not.
        return serviceReference.equals(clientContract.getServiceReference()) &&
                contractRequestDTO.getBookingTimestampStartOfDay() >= clientContract.getActivationTimestamp().getMillis() &&
                contractRequestDTO.getBookingTimestampStartOfDay() <= clientContract.getExpiryTimestamp().getMillis();
    }
}
