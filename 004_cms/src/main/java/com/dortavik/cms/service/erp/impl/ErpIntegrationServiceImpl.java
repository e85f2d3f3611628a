/*
 * Builds ClientMasterErpDto records from client, parent client, address and contract data, turns
 * them into XML and publishes them to an ERP update topic through the shared ErpProducerClient
 * instance. pushToErp handles one client and contract and raises on failure. bulkPush loads every
 * contract, picks each client's newest one, pushes it only when it is ACTIVE and swallows
 * per-client errors. pushClientsWithNoContract takes credit period and line of business from
 * caller-supplied rows and logs the codes of clients that failed. fillClientData is the shared
 * base for all three paths, and convert adds approval date, payment term and line of business from
 * the contract's approval ledger.
 */
package com.dortavik.cms.service.erp.impl;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dao.SequenceDao;
import com.dortavik.cms.dtos.ClientErpExportDto;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.entity.mysql.ParentClient;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.ClientContractRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.ParentClientService;
import com.dortavik.cms.service.erp.ErpIntegrationService;
import com.dortavik.erp.integration.dto.ClientMasterErpDto;
import com.dortavik.erp.integration.dto.XMLDto;
import com.dortavik.erp.integration.kafka.ErpProducerClient;
import com.dortavik.erp.integration.utils.EventPayload;
import com.dortavik.erp.integration.utils.EventProducer;
import com.dortavik.erp.integration.utils.EventTopic;
import com.dortavik.erp.integration.utils.XMLUtils;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class ErpIntegrationServiceImpl implements ErpIntegrationService {

    private static final Logger log = LoggerFactory.getLogger(ErpIntegrationServiceImpl.class);

    /**
     * Passed as the first argument to every toXML call in this class; its effect is defined inside
     * ClientMasterErpDto.
     */
    private static final Long DEFAULT_BATCH_SIZE = 500L;

    /**
     * Filled once in the static block and read by fillClientData, keyed by the address state code;
     * codes not in it fall back to the IN-HR entry.
     */
    public static Map<String, String> locationCodeMap;

    /**
     * Maps the same state codes to upper-case names. It holds more keys than locationCodeMap, so a
     * state such as IN-AR gets a name here but the IN-HR fallback location.
     */
    public static Map<String, String> stateNameMap;


    @Autowired
    private ClientService clientService;

    @Autowired
    private ClientContractService contractService;

    @Autowired
    private ParentClientService parentClientService;

    /**
     * Supplies the approval ledger that convert requires; without a matching entry convert throws
     * and nothing is sent.
     */
    @Autowired
    private EntityApprovalService entityApprovalService;

    @Autowired
    private SequenceDao sequenceDao;

    /**
     * Used twice in each send call, once as the third argument and once as the last.
     */
    @Value("${erp.event.topic.auth.key}")
    private String erpKafkaEventKey;

    /**
     * Passed with DEFAULT_BATCH_SIZE into every toXML call.
     */
    @Value("${erp.client.master.url}")
    private String erpClientMasterUrl;

    /**
     * Copied into every DTO by fillClientData, so all three push paths carry it.
     */
    @Value("${erp.business.identifier}")
    private String erpBusinessUnitIdentifier;

    @Autowired
    RestTemplate restTemplate;

    /**
     * Used only by bulkPush, which loads all contracts through findAll.
     */
    @Autowired
    private ClientContractRepository contractRepository;

    static {
        // Runs once when the class is loaded, before any bean method can read either map.
        locationCodeMap = new HashMap<>();
        locationCodeMap.put("IN-AP","1199");
        locationCodeMap.put("IN-AS","1299");
        locationCodeMap.put("IN-BR","1399");
        locationCodeMap.put("IN-CH","1499");
        locationCodeMap.put("IN-CT","1599");
        locationCodeMap.put("IN-DL","1699");
        locationCodeMap.put("IN-GA","1799");
        locationCodeMap.put("IN-GJ","1899");
        locationCodeMap.put("IN-HR","1999");
        locationCodeMap.put("IN-HP","2099");
        locationCodeMap.put("IN-JK","2199");
        locationCodeMap.put("IN-JH","2299");
        locationCodeMap.put("IN-KA","2399");
        locationCodeMap.put("IN-KL","2499");
        locationCodeMap.put("IN-MP","2599");
        locationCodeMap.put("IN-MH","2699");
        locationCodeMap.put("IN-OR","2799");
        locationCodeMap.put("IN-PY","2899");
        locationCodeMap.put("IN-PB","2999");
        locationCodeMap.put("IN-RJ","3099");
        locationCodeMap.put("IN-SK","3199");
        locationCodeMap.put("IN-TN","3299");
        locationCodeMap.put("IN-TG","3399");
        locationCodeMap.put("IN-UP","3499");
        locationCodeMap.put("IN-UT","3599");
        locationCodeMap.put("IN-WB","3699");

        stateNameMap = new HashMap<>();
        stateNameMap.put("IN-AP","ANDHRA PRADESH");
        stateNameMap.put("IN-AR","ARUNACHAL PRADESH");
        stateNameMap.put("IN-AS","ASSAM");
        stateNameMap.put("IN-BR","BIHAR");
        stateNameMap.put("IN-CT","CHHATTISGARH");
        stateNameMap.put("IN-GA","GOA");
        stateNameMap.put("IN-GJ","GUJARAT");
        stateNameMap.put("IN-HR","HARYANA");
        stateNameMap.put("IN-HP","HIMACHAL PRADESH");
        stateNameMap.put("IN-JK","JAMMU AND KASHMIR");
        stateNameMap.put("IN-JH","JHARKHAND");
        stateNameMap.put("IN-KA","KARNATAKA");
        stateNameMap.put("IN-KL","KERALA");
        stateNameMap.put("IN-MP","MADHYA PRADESH");
        stateNameMap.put("IN-MH","MAHARASHTRA");
        stateNameMap.put("IN-MN","MANIPUR");
        stateNameMap.put("IN-ML","MEGHALAYA");
        stateNameMap.put("IN-MZ","MIZORAM");
        stateNameMap.put("IN-NL","NAGALAND");
        stateNameMap.put("IN-OR","ODISHA");
        stateNameMap.put("IN-PB","PUNJAB");
        stateNameMap.put("IN-RJ","RAJASTHAN");
        stateNameMap.put("IN-SK","SIKKIM");
        stateNameMap.put("IN-TN","TAMIL NADU");
        stateNameMap.put("IN-TG","TELANGANA");
        stateNameMap.put("IN-TR","TRIPURA");
        stateNameMap.put("IN-UT","UTTARAKHAND");
        stateNameMap.put("IN-UP","UTTAR PRADESH");
        stateNameMap.put("IN-WB","WEST BENGAL");
        stateNameMap.put("IN-AN","ANDAMAN AND NICOBAR ISLANDS");
        stateNameMap.put("IN-CH","CHANDIGARH");
        stateNameMap.put("IN-DN","DADRA AND NAGAR HAVELI");
        stateNameMap.put("IN-DD","DAMAN AND DIU");
        stateNameMap.put("IN-DL","DELHI");
        stateNameMap.put("IN-LD","LAKSHADWEEP");
        stateNameMap.put("IN-PY","PUDUCHERRY");
    }

    /**
     * Because of noRollbackFor, exceptions from the lookups or from convert still reach the caller
     * but do not roll back the transaction. A failed send is logged and reported to the caller as
     * an exception.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class)
    public void pushToErp(String clientCode, String contractCode) {
        log.info("ClientCode: {}, ContractCode: {}", clientCode, contractCode);

        // Precondition: getClient must return a client, since getParentCode is called on it two
        // lines down with no null check.
        Client client = clientService.getClient(clientCode);
        ClientContract contract = contractService.getClientContract(contractCode);
        // A null parent is not rejected here but later in fillClientData, with a CMSException.
        ParentClient parentClient = parentClientService.getByCode(client.getParentCode());
        // convert throws when no ACTIVE approval ledger exists or the client has no addresses, so
        // in those cases the send is never attempted.
        ClientMasterErpDto erpDto = convert(client, contract, parentClient);
        XMLDto xmlDto = erpDto.toXML(DEFAULT_BATCH_SIZE, erpClientMasterUrl);
        // Only send sits inside the try, so failures from the lookups, convert or toXML escape
        // unwrapped instead of becoming the RuntimeException below.
        ErpProducerClient erpProducerClient = ErpProducerClient._getInstance();
        try {
            erpProducerClient.send(EventTopic.ERP_INFO_UPDATE, xmlDto, erpKafkaEventKey,
                    EventProducer.CMS, EventPayload.CLIENT_INFO_PAYLOAD, erpKafkaEventKey);
            // The XML is logged only after send returns without throwing.
            log.info("Sent Request for xml: {}", xmlDto.getXmlString());
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            // The original exception is kept as the cause; the message names the client but not
            // the contract.
            throw new RuntimeException("Could not send ERP request for client: " + clientCode, e);
        }
    }

    /**
     * Starts from fillClientData, then asks for ledgers of the contract code whose target state is
     * the name of ClientStatus.ACTIVE. It uses the first entry's creation time as the approval
     * date. With no such ledger it throws FinanceException, so that contract is never converted.
     */
    private ClientMasterErpDto convert(Client client, ClientContract contract, ParentClient parent) {
        ClientMasterErpDto erpDto = fillClientData(client, parent);

        // Passes a one-element list holding only this contract's code, the CONTRACT entity type
        // and the ACTIVE state name.
        List<EntityActionLedgerDTO> ledgers = entityApprovalService.getEntityLedgersWithToState(
                new ArrayList<String>() {
                    {
                        add(contract.getCode());
                    }
                }, CMSEntityType.CONTRACT.name(), ClientStatus.ACTIVE.name());

        if (!CollectionUtils.isEmpty(ledgers)) {
            // Only the first ledger returned is used, so with several matching entries the chosen
            // approval date depends on the order the approval service returns them in.
            EntityActionLedgerDTO ledger = ledgers.get(0);
            erpDto.setApprovalDate(new DateTime(ledger.getCreatedTimestamp()));
            erpDto.setPaymentTerm(contract.getCreditPeriod());

            // PRIME with industry type ECOMMERCE gives 16, other PRIME gives 17, GREEN gives 35,
            // and every other service type, a null one included, gives 29; getLineOfBusinessCode
            // repeats this mapping.
            if(ServiceType.PRIME.equals(contract.getServiceType())) {
                // Exact, case-sensitive match, so an industry type of ecommerce in lower case
                // falls to 17.
                if("ECOMMERCE".equals(client.getIndustryType())) {
                    erpDto.setLineOfBusiness("16");
                } else {
                    erpDto.setLineOfBusiness("17");
                }
            } else if(ServiceType.GREEN.equals(contract.getServiceType())){
                erpDto.setLineOfBusiness("35");
            } else {
                erpDto.setLineOfBusiness("29");
            }
            log.info("Converted erpDto: {}", erpDto.toString());
            return erpDto;
        } else {
            throw new FinanceException("Could not send ERP request. No record for contract approval");
        }
    }

    /**
     * Builds the client-level part of the DTO that all push paths share: parent and client
     * identity, address, SPOC email, PAN and fixed site fields. It throws when the parent is null
     * or the client has no addresses.
     */
    private ClientMasterErpDto fillClientData(Client client, ParentClient parent) {
        if(parent == null) {
            throw new CMSException("No Parent found for client: " + client.getCode());
        }
        ClientMasterErpDto erpDto = new ClientMasterErpDto();
        erpDto.setBusinessUnitIdentifier(erpBusinessUnitIdentifier);
        // Codes pass through XMLUtils.parseStringAsAlphaNumeric, while display names are copied
        // unchanged.
        erpDto.setClientParentCode(XMLUtils.parseStringAsAlphaNumeric(parent.getCode()));
        erpDto.setClientParentDisplayName(parent.getName());
        erpDto.setClientCode(XMLUtils.parseStringAsAlphaNumeric(client.getCode()));
        erpDto.setClientDisplayName(client.getName());
        erpDto.setAccountAddressSet("ENTERPRISE");

        // Checked before the loop; an empty list would otherwise leave every address field unset.
        if (CollectionUtils.isEmpty(client.getClientAddresses())) {
            throw new FinanceException("Could not send ERP request. No address found");
        }

        // Address fields come from the primary address, or the last one if none is primary
        for (ClientAddress address : client.getClientAddresses()) {
            erpDto.setAddressLine1(address.getAddressLine1());
            erpDto.setAddressLine2(address.getAddressLine2());
            erpDto.setLandmark(address.getLandmark());
            erpDto.setCity(address.getCity());
            // Example: a state of IN-KA becomes KARNATAKA, while a value missing from the map,
            // such as a full state name, is copied through as is.
            erpDto.setState(stateNameMap.containsKey(address.getState()) ? stateNameMap.get(address.getState()) : address.getState());
            erpDto.setPinCode(address.getPincode());
            // States missing from locationCodeMap, including a null state, take the IN-HR location
            // ID rather than null.
            erpDto.setLocationId(locationCodeMap.containsKey(address.getState()) ? locationCodeMap.get(address.getState()) : locationCodeMap.get("IN-HR"));
            erpDto.setGstInNumber(address.getGstin());
            // Each address overwrites the previous one's fields, so breaking at the first primary
            // keeps that address; with two primaries the earlier one wins.
            if (address.getPrimary()) {
                break;
            }
        }

        // If several level-1 DORTAVIK_BUSINESS contacts exist, the last in the list supplies the
        // email; with none the email stays unset.
        for (ClientSpoc spoc : client.getClientSpocs()) {
            if (ClientSpocType.DORTAVIK_BUSINESS.equals(spoc.getType()) && spoc.getLevel() == 1) {
                erpDto.setEmailId(spoc.getEmail());
            }
        }
        // PAN follows a different rule from the address fields. The primary address's PAN wins,
        // otherwise the first non-null PAN seen. Example: A (not primary, PAN null), B (not
        // primary, PAN P1), C (primary, PAN P2) gives P2. Without C it gives P1, because A's null
        // left the field empty for B. A primary with a null PAN overwrites any earlier value with
        // null.
        for (ClientAddress clientAddress : client.getClientAddresses()) {
            if (clientAddress.getPrimary()) {
                erpDto.setPanNumber(clientAddress.getPan());
                break;
            } else {
                if (erpDto.getPanNumber() == null) {
                    erpDto.setPanNumber(clientAddress.getPan());
                }
            }
        }

        // These site attributes and the TAN number are constants, identical for every client
        // pushed.
        erpDto.setCountry("IN");
        erpDto.setIdentifyingAddress("Y");
        erpDto.setPurpose("BILL_TO");
        erpDto.setSitePurposePrimaryIndicator("Y");
        erpDto.setTanNumber("XYZP52621R");
        return erpDto;
    }

    @Override
    @Transactional
    public void bulkPush() {
        // Loads every contract in one call and groups them by client code in insertion order, so
        // this pass holds the whole contract table in memory.
        List<ClientContract> contracts = contractRepository.findAll();
        MultiValueMap<String, ClientContract> contractMultimap = new LinkedMultiValueMap<>();
        contracts.forEach(contract -> {contractMultimap.add(contract.getClientCode(), contract);});
        for (String clientCode : contractMultimap.keySet()) {
            // Contracts with a null client code are grouped under a null key and skipped here.
            if (clientCode != null) {
                // Pick the most recently created contract of the client
                ClientContract contract = null;
                List<ClientContract> contractList = contractMultimap.get(clientCode);
                for (ClientContract c: contractList) {
                    // Compares creation times in milliseconds; the strict test keeps the earlier
                    // contract in the list on a tie. getCreatedTimestamp must be non-null for
                    // every contract of the client.
                    if (contract == null || contract.getCreatedTimestamp().getMillis() < c.getCreatedTimestamp().getMillis()) {
                        contract = c;
                    }
                }
                // Only the newest contract is checked: a client whose newest contract is not
                // ACTIVE is skipped even when an older contract is ACTIVE.
                if (contract != null && ContractStatus.ACTIVE.equals(contract.getStatus())) {
                    log.warn("Sending for client: {}, contract: {}", clientCode, contract.getCode());
                    // push swallows every failure, so one client's error does not stop the loop
                    // over the remaining clients.
                    push(contract.getClient(), contract);
                }
            }
        }
    }

    @Override
    @Transactional
    public void pushClientsWithNoContract(List<ClientErpExportDto> clientErpExportDtoList) {
        // Collectors.toMap throws IllegalStateException on a duplicate client code, so a repeated
        // row aborts the call before anything is sent.
        Map<String, ClientErpExportDto> clientErpMap = clientErpExportDtoList.stream()
                .collect(Collectors.toMap(ClientErpExportDto::getClientCode, Function.identity()));
        List<String> clientCodes = clientErpExportDtoList.stream().map(ClientErpExportDto::getClientCode).collect(Collectors.toList());

        // Clients that getClients does not return are simply absent from the loop and do not
        // appear among the failed codes.
        List<Client> clients = clientService.getClients(clientCodes);
        List<String> parentClientCodes = clients.stream().map(Client::getParentCode).collect(Collectors.toList());
        // The same duplicate-key rule applies here: toMap throws if two returned parents share one
        // code.
        Map<String, ParentClient> parentByCode = parentClientService.getParentClientsByCode(parentClientCodes)
                .stream().collect(Collectors.toMap(ParentClient::getCode, Function.identity()));

        ErpProducerClient erpProducerClient = ErpProducerClient._getInstance();
        List<String> failedClientCodes = new ArrayList<>();

        for(Client client : clients) {
            try {
                // A missing parent gives null here; fillClientData then throws, and the catch
                // records the client as failed.
                ParentClient parent = parentByCode.get(client.getParentCode());
                ClientErpExportDto exportDto = clientErpMap.get(client.getCode());
                ClientMasterErpDto erpDto = fillClientData(client, parent);

                // Every client on this path gets the same fixed approval date, not a ledger date
                // as in convert.
                erpDto.setApprovalDate(new DateTime(946708200000L));
                // Credit period comes from the caller's row rather than from a contract.
                erpDto.setPaymentTerm(exportDto.getCreditPeriod());

                // A non-empty lobCode from the row overrides the derived code; otherwise
                // getLineOfBusinessCode applies the same mapping as convert.
                if(!StringUtils.isEmpty(exportDto.getLobCode())) {
                    erpDto.setLineOfBusiness(exportDto.getLobCode());
                } else {
                    erpDto.setLineOfBusiness(getLineOfBusinessCode(exportDto.getServiceType(), client.getIndustryType()));
                }

                XMLDto xmlDto = erpDto.toXML(DEFAULT_BATCH_SIZE, erpClientMasterUrl);

                erpProducerClient.send(EventTopic.ERP_INFO_UPDATE, xmlDto, erpKafkaEventKey,
                        EventProducer.CMS, EventPayload.CLIENT_INFO_PAYLOAD, erpKafkaEventKey);
            } catch (Exception e) {
                // Only the message is logged, at info level, and the loop carries on with the next
                // client.
                log.info("Failed for client {} with exception {}", client.getCode(), e.getMessage());
                failedClientCodes.add(client.getCode());
            }
        }
        // Failures are only logged; the method returns normally even if every client failed.
        if(!CollectionUtils.isEmpty(failedClientCodes)) {
            log.warn("FAILED ERP REQUESTS: {}", failedClientCodes.toString());
        }
    }

    /**
     * Example: PRIME with ECOMMERCE gives 16, PRIME with any other or null industry type gives 17,
     * GREEN gives 35, and anything else, null included, gives 29.
     */
    private String getLineOfBusinessCode(ServiceType serviceType, String industryType) {
        if(ServiceType.PRIME.equals(serviceType)) {
            if("ECOMMERCE".equals(industryType)) {
                return "16";
            } else {
                return "17";
            }
        } else if(ServiceType.GREEN.equals(serviceType)){
            return "35";
        } else {
            return "29";
        }
    }

    /**
     * Same steps as pushToErp, but every failure from the parent lookup through send is logged and
     * swallowed, so bulkPush never sees an exception from here.
     */
    private void push(Client client, ClientContract contract) {
        try {
            ParentClient parentClient = parentClientService.getByCode(client.getParentCode());
            ClientMasterErpDto erpDto = convert(client, contract, parentClient);
            XMLDto xmlDto = erpDto.toXML(DEFAULT_BATCH_SIZE, erpClientMasterUrl);
            ErpProducerClient erpProducerClient = ErpProducerClient._getInstance();
            try {
                erpProducerClient.send(EventTopic.ERP_INFO_UPDATE, xmlDto, erpKafkaEventKey,
                        EventProducer.CMS, EventPayload.CLIENT_INFO_PAYLOAD, erpKafkaEventKey);
            } catch(Exception e) {
                // Send failures are logged with their stack trace, unlike the outer catch, which
                // logs only the message.
                log.info(e.getMessage(), e);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
        }
    }
}
