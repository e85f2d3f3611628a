/*
 * Builds the client create/update payload for the finance side from a client, one of its contracts
 * and that contract's attributes. Both compose entry points end in preparePayload: one handles a
 * single contract that passes the applicability predicate, the other the latest active or expired
 * corporate, franchise and air contracts of a client. preparePayload copies client fields, fetches
 * a fixed set of contract attributes once, and hands that map to private populate steps that set
 * flags, COD/DOD address fields, contact lists and RTO applicability. Some steps read back dto
 * fields, so they depend on those fields being set earlier in preparePayload.
 */
package com.dortavik.cms.event.compose.impl;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.constants.ContractAttributeValue;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientCreateUpdateSpocDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.event.compose.ClientUpdateComposer;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.utils.ClientContractPredicates;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.zoom.dto.ClientCreateUpdateDTO;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
public class ClientUpdateComposerImpl implements ClientUpdateComposer {

    private static final Logger log = LoggerFactory.getLogger(ClientUpdateComposerImpl.class);

    @Autowired
    private ClientContractService clientContractService;

    @Autowired
    private ClientService clientService;

    /**
     * Returns null, not an empty payload, when the contract fails the create/update predicate, so
     * callers must check for null. With noRollbackFor on Exception, an exception thrown here does
     * not by itself mark the surrounding transaction for rollback.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class)
    public ClientCreateUpdateDTO compose(ClientContract clientContract) {
        if (!ClientContractPredicates.isApplicableForClientCreateUpdateEvent().test(clientContract)) {
            return null;
        }
        Client client = clientService.getClient(clientContract.getClientCode());
        return preparePayload(client, clientContract);
    }

    /**
     * Streams the results of three lookups in the order corporate, franchise, air. An empty lookup
     * contributes nothing. Contracts failing the predicate are dropped, so the returned list may
     * be empty.
     */
    @Override
    @Transactional
    public List<ClientCreateUpdateDTO> compose(Client client) {
        return Stream.concat(
                clientContractService
                        .getLatestActiveExpiredContract(client.getCode(), ServiceType.ZOOM_CORPORATE).stream(),
                Stream.concat(clientContractService
                        .getLatestActiveExpiredContract(client.getCode(), ServiceType.ZOOM_FRANCHISE).stream(),
                        clientContractService
                                .getLatestActiveExpiredContract(client.getCode(), ServiceType.DORTAVIK_AIR).stream()))
                .filter(ClientContractPredicates.isApplicableForClientCreateUpdateEvent())
                .map(cc -> preparePayload(client, cc)).collect(Collectors.toList());
    }

    /**
     * Nests contacts as type, then service type, then level, mapped to email. Collectors.toMap
     * throws IllegalStateException if two contacts share the same type, service type and level.
     */
    @Override
    public ClientCreateUpdateSpocDTO composeSpocDTO(Client client) {
        return ClientCreateUpdateSpocDTO
                .builder()
                .clientCode(client.getCode())
                .clientSpocTypeMap(
                        client.getClientSpocs()
                                .stream()
                                .collect(
                                        Collectors.groupingBy(ClientSpoc::getType, Collectors.groupingBy(ClientSpoc::getServiceType,
                                                Collectors.toMap(ClientSpoc::getLevel, ClientSpoc::getEmail)))))
                .build();
    }

    @Override
    public ClientCreateUpdateDTO preparePayload(Client client, ClientContract clientContract) {
        // Billing entity names go through a set to drop duplicates, and nulls are filtered out, so
        // the order of the resulting list is not guaranteed.
        List<String> billingEntities =
                new ArrayList<>(client.getClientAddresses().stream().map(ClientAddress::getBillingLegalEntityName)
                        .filter(Objects::nonNull).collect(Collectors.toSet()));
        ClientCreateUpdateDTO clientCreateUpdateDTO = new ClientCreateUpdateDTO();
        clientCreateUpdateDTO.setName(client.getName());
        clientCreateUpdateDTO.setClientCode(client.getCode());
        clientCreateUpdateDTO.setDisplayName(client.getName());
        clientCreateUpdateDTO.setBillingName(client.getLegalEntityName());
        clientCreateUpdateDTO.setIndustryType(client.getIndustryType());
        clientCreateUpdateDTO.setBillingEntities(billingEntities);
        // The ERETL client is always reported as a retail client
        clientCreateUpdateDTO.setServiceType(
                client.getCode()
                        .toUpperCase()
                        .equals("ERETL") ? ServiceType.ZOOM_RETAIL.name() : clientContract.getServiceType().name());
        // Any state code other than the INACTIVE name counts as active, so states other than
        // INACTIVE are all reported as active.
        clientCreateUpdateDTO.setActive(!client.getState().getCode().equals(ClientStatus.INACTIVE.name()));
        clientCreateUpdateDTO.setServiceReference(clientContract.getServiceReference());

        // One lookup fetches only the names listed by requiredAttributesForClientUpdate and keys
        // the result by attribute name. A key read by the steps below but missing from that set is
        // always absent from this map.
        Map<String, ClientContractAttribute> attributesMap =
                clientContractService.getAttributesByContractAndName(clientContract,
                        requiredAttributesForClientUpdate());
        // Must run after the service type and client code are set above, because the RTO step
        // inside reads them back from the dto. An ERETL client reported as retail therefore skips
        // that step even when its contract is corporate.
        populateInsuranceAndFod(clientCreateUpdateDTO, attributesMap);
        populateSpocDetails(client, clientCreateUpdateDTO, clientContract.getServiceType());

        // For any other service type financeActivated is not set at all. Franchise contracts get
        // only the finance flag, since the address fields are filled for corporate and air only.
        if (clientContract.getServiceType().equals(ServiceType.ZOOM_CORPORATE)
                || clientContract.getServiceType().equals(ServiceType.ZOOM_FRANCHISE)
                || clientContract.getServiceType().equals(ServiceType.DORTAVIK_AIR)) {
            populateCodDodDetails(clientCreateUpdateDTO, clientContract, attributesMap);
        }

        populateDacc(clientCreateUpdateDTO, attributesMap);

        populateSundayHolidayDetails(clientCreateUpdateDTO, attributesMap);

        return clientCreateUpdateDTO;
    }

    /**
     * Holiday pickup and delivery is allowed when SUNDAY_DELIVERY exists with any value other than
     * NOT_APPLICABLE. A missing attribute means not allowed.
     */
    private void populateSundayHolidayDetails(ClientCreateUpdateDTO clientCreateUpdateDTO,
            Map<String, ClientContractAttribute> attributesMap) {
        boolean sundayHolidayPickupDeliveryAllowed = false;
        if (attributesMap.containsKey(ContractAttributeKey.SUNDAY_DELIVERY.name())) {
            final String sundayHolidayChargeBasis =
                    attributesMap.get(ContractAttributeKey.SUNDAY_DELIVERY.name()).getValue();
            sundayHolidayPickupDeliveryAllowed =
                    !ContractAttributeValue.NOT_APPLICABLE.name().equals(sundayHolidayChargeBasis);
        }
        clientCreateUpdateDTO.setHolidayDeliveryPickupAllowed(sundayHolidayPickupDeliveryAllowed);
    }

    /**
     * Finance is activated only when COD_DOD exists and its value is not NOT_APPLICABLE. A missing
     * attribute gives false.
     */
    private void populateCodDodDetails(ClientCreateUpdateDTO dto, ClientContract clientContract,
            Map<String, ClientContractAttribute> attributeMap) {
        ClientContractAttribute codDod = attributeMap.get(ContractAttributeKey.COD_DOD.name());

        if (Objects.nonNull(codDod) && !codDod.getValue().equals(ContractAttributeValue.NOT_APPLICABLE.name())) {
            dto.setFinanceActivated(Boolean.TRUE);
        } else {
            dto.setFinanceActivated(Boolean.FALSE);
        }

        if (ServiceType.ZOOM_CORPORATE.equals(clientContract.getServiceType())
                || ServiceType.DORTAVIK_AIR.equals(clientContract.getServiceType())) {
            populateCodDodAddressDetails(dto, attributeMap);
        }
    }

    /**
     * Same rule as the COD/DOD flag, but the comparison starts from the constant, so an attribute
     * with a null value counts as applicable.
     */
    private void populateDacc(ClientCreateUpdateDTO dto, Map<String, ClientContractAttribute> attributeMap) {
        ClientContractAttribute dacc = attributeMap.get(ContractAttributeKey.DACC.name());
        if (Objects.nonNull(dacc) && !ContractAttributeValue.NOT_APPLICABLE.name().equals(dacc.getValue())) {
            dto.setDaccApplicable(Boolean.TRUE);
        } else {
            dto.setDaccApplicable(Boolean.FALSE);
        }
    }

    private void populateCodDodAddressDetails(ClientCreateUpdateDTO dto,
            Map<String, ClientContractAttribute> attributeMap) {
        if (attributeMap.get(ContractAttributeKey.COD_DOD_STATE.name()) != null) {
            dto.setState(attributeMap.get(ContractAttributeKey.COD_DOD_STATE.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_DISTRICT.name()) != null) {
            dto.setDistrict(attributeMap.get(ContractAttributeKey.COD_DOD_DISTRICT.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_BILLING_LINE_1.name()) != null) {
            dto.setPlotNo(attributeMap.get(ContractAttributeKey.COD_DOD_BILLING_LINE_1.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_BILLING_LINE_2.name()) != null) {
            dto.setStreet(attributeMap.get(ContractAttributeKey.COD_DOD_BILLING_LINE_2.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_IN_FAVOUR_OF.name()) != null) {
            dto.setInFavorOf(attributeMap.get(ContractAttributeKey.COD_DOD_IN_FAVOUR_OF.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_PINCODE.name()) != null) {
            dto.setPincode(attributeMap.get(ContractAttributeKey.COD_DOD_PINCODE.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_PHONE_NUMBER.name()) != null) {
            dto.setMobileNumber(attributeMap.get(ContractAttributeKey.COD_DOD_PHONE_NUMBER.name()).getValue());
        }

        if (attributeMap.get(ContractAttributeKey.COD_DOD_LANDMARK.name()) != null) {
            dto.setLandmark(attributeMap.get(ContractAttributeKey.COD_DOD_LANDMARK.name()).getValue());
        }
    }

    /**
     * Each of the three flags starts false and becomes true when its attribute exists with any
     * value other than NOT_APPLICABLE. Online COD/DOD applicability feeds the OOD-enabled flag.
     * RTO applicability is then set from the same map.
     */
    private void populateInsuranceAndFod(ClientCreateUpdateDTO dto,
            Map<String, ClientContractAttribute> attributeMap) {
        Boolean insuranceRequired = Boolean.FALSE;
        Boolean fodApplicable = Boolean.FALSE;
        Boolean onlineCodDodApplicable = Boolean.FALSE;

        ClientContractAttribute consignmentLiability =
                attributeMap.get(ContractAttributeKey.CONSIGNMENT_LIABILITY.name());
        ClientContractAttribute fod = attributeMap.get(ContractAttributeKey.FOD.name());
        ClientContractAttribute onlineCodDodApplicability =
                attributeMap.get(ContractAttributeKey.COD_DOD_ONLINE_APPLICABILITY.name());

        if (Objects.nonNull(consignmentLiability)) {
            insuranceRequired =
                    consignmentLiability.getValue().equals(ContractAttributeValue.NOT_APPLICABLE.name()) ? Boolean.FALSE
                            : Boolean.TRUE;
        }

        if (Objects.nonNull(fod)) {
            fodApplicable =
                    fod.getValue().equals(ContractAttributeValue.NOT_APPLICABLE.name()) ? Boolean.FALSE : Boolean.TRUE;
        }

        if (Objects.nonNull(onlineCodDodApplicability)) {
            onlineCodDodApplicable = onlineCodDodApplicability.getValue()
                    .equals(ContractAttributeValue.NOT_APPLICABLE.name()) ? Boolean.FALSE : Boolean.TRUE;
        }

        dto.setInsuranceRequired(insuranceRequired);
        dto.setFodApplicable(fodApplicable);
        dto.setIsOODEnabled(onlineCodDodApplicable);

        populateRtoApplicability(dto, attributeMap);
    }

    /**
     * Acts only for corporate or air as read from the dto, and only when CN_MOVEMENT_TYPE is
     * present. In every other case rtoApplicable is left untouched rather than set to false.
     */
    private void populateRtoApplicability(ClientCreateUpdateDTO dto,
            Map<String, ClientContractAttribute> attributeMap) {
        ClientContractAttribute cnMovementTypeAttribute =
                attributeMap.get(ContractAttributeKey.CN_MOVEMENT_TYPE.name());

        if (ServiceType.ZOOM_CORPORATE.name().equals(dto.getServiceType())
                || ServiceType.DORTAVIK_AIR.name().equals(dto.getServiceType())) {
            if (cnMovementTypeAttribute != null) {
                // A RETURN movement type on this contract makes RTO applicable without any further
                // lookup.
                if (CNMovementType.RETURN.name().equals(cnMovementTypeAttribute.getValue())) {
                    dto.setRtoApplicable(Boolean.TRUE);
                } else {
                    // Otherwise RTO is still applicable if the client has a recent active contract
                    // of the same service type with RETURN movement, looked up at the current time
                    // in the Constants.IST zone. If no such contract is found, the flag is false.
                    ClientContract clientContract = clientContractService.readRecentActiveCorporateContract(
                            dto.getClientCode(),
                            ServiceType.valueOf(dto.getServiceType()),
                            CNMovementType.RETURN,
                            DateTime.now().withZone(Constants.IST).getMillis());
                    if (Objects.nonNull(clientContract)) {
                        dto.setRtoApplicable(Boolean.TRUE);
                    } else {
                        dto.setRtoApplicable(Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Walks the contacts once and considers only those whose service type is COMMON_FOR_ALL or
     * matches the contract's. Business contacts feed the to-address, the cc list and the
     * BDM/RBM/CBM fields. Service contacts are always cc'd and fill the SAM fields. Client finance
     * contacts build the client email and phone.
     */
    private void populateSpocDetails(Client client, ClientCreateUpdateDTO dto, ServiceType serviceType) {
        String emailTo = null;
        int businessPOCLowestLevel = -1;
        Set<String> emailCC = new HashSet<>();

        List<ClientSpoc> clientSpocs = client.getClientSpocs();
        for (ClientSpoc clientSpoc : clientSpocs) {
            if (clientSpoc.getType().equals(ClientSpocType.DORTAVIK_BUSINESS) && (clientSpoc.getServiceType()
                    .equals(ServiceType.COMMON_FOR_ALL)
                    || clientSpoc.getServiceType().equals(serviceType))) {
                // The first matching business contact in list order becomes the only to-address,
                // and its level becomes the base. Later business contacts are cc'd when their
                // level is at most base + 2. For example, with base 1, levels 1 to 3 are cc'd and
                // level 4 is not.
                if (Objects.isNull(emailTo)) {
                    emailTo = clientSpoc.getEmail();
                    businessPOCLowestLevel = clientSpoc.getLevel();
                } else if (clientSpoc.getLevel() <= businessPOCLowestLevel + 2) {
                    emailCC.add(clientSpoc.getEmail());
                }

                fillBdmRbmCbm(dto, clientSpoc);

            } else if (clientSpoc.getType().equals(ClientSpocType.SERVICE_POC) && (clientSpoc.getServiceType()
                    .equals(ServiceType.COMMON_FOR_ALL)
                    || clientSpoc.getServiceType().equals(serviceType))) {
                emailCC.add(clientSpoc.getEmail());

                sieveFillSam(dto, clientSpoc.getEmail());

            } else if (clientSpoc.getType().equals(ClientSpocType.CLIENT_FINANCE) && (clientSpoc.getServiceType()
                    .equals(ServiceType.COMMON_FOR_ALL)
                    || clientSpoc.getServiceType().equals(serviceType))) {
                fillClientSpoc(dto, clientSpoc.getEmail(), clientSpoc.getPhoneNumber());

            }
        }

        // If no business contact matched, emailTo is still null, so the to-list is a one-element
        // set holding null.
        dto.setNotificationToList(Collections.singleton(emailTo));
        dto.setNotificationCcList(emailCC);
    }

    /**
     * Levels 1, 2 and 3 set BDM, RBM and CBM; other levels set nothing. A later contact at the
     * same level overwrites the earlier one.
     */
    private void fillBdmRbmCbm(ClientCreateUpdateDTO dto, ClientSpoc clientSpoc) {
        if (clientSpoc.getLevel() == 1) {
            dto.setBdm(clientSpoc.getEmail());
        } else if (clientSpoc.getLevel() == 2) {
            dto.setRbm(clientSpoc.getEmail());
        } else if (clientSpoc.getLevel() == 3) {
            dto.setCbm(clientSpoc.getEmail());
        }
    }

    /**
     * The first service contact's email becomes the lead and the second becomes the user. Further
     * ones change neither, although the caller still cc's them.
     */
    private void sieveFillSam(ClientCreateUpdateDTO dto, String email) {
        // assign top two spocs.
        if (dto.getSamLeadEmail() == null) {
            dto.setSamLeadEmail(email);
            return;
        }

        if (dto.getSamUserEmail() == null) {
            dto.setSamUserEmail(email);
        }
    }

    /**
     * Non-empty emails and phones from successive finance contacts are appended with commas, so A
     * followed by B gives "A,B". If nothing is stored yet, the later fallbacks store the raw
     * value, so a field can end up holding an empty string or staying null.
     */
    private void fillClientSpoc(ClientCreateUpdateDTO dto, String email, String phone) {
        if (!StringUtils.isEmpty(email)) {
            dto.setClientEmail(dto.getClientEmail() == null ? email : dto.getClientEmail().concat(",").concat(email));
        }

        if (!StringUtils.isEmpty(phone)) {
            dto.setClientPhoneNumber(
                    dto.getClientPhoneNumber() == null ? phone : dto.getClientPhoneNumber().concat(",").concat(phone));
        }

        if (dto.getClientEmail() == null) {
            dto.setClientEmail(email);
        }

        if (dto.getClientPhoneNumber() == null) {
            dto.setClientPhoneNumber(phone);
        }
    }

    /**
     * Returns a new set of the 15 attribute names fetched for each payload. Any key a populate
     * step reads must be listed here, or it is never found in the attribute map.
     */
    private static Set<String> requiredAttributesForClientUpdate() {
        return new HashSet<>(Arrays.asList(ContractAttributeKey.CONSIGNMENT_LIABILITY.name(),
                ContractAttributeKey.COD_DOD.name(),
                ContractAttributeKey.FOD.name(),
                ContractAttributeKey.COD_DOD_STATE.name(),
                ContractAttributeKey.COD_DOD_PINCODE.name(),
                ContractAttributeKey.COD_DOD_DISTRICT.name(),
                ContractAttributeKey.COD_DOD_BILLING_LINE_1.name(),
                ContractAttributeKey.COD_DOD_BILLING_LINE_2.name(),
                ContractAttributeKey.COD_DOD_LANDMARK.name(),
                ContractAttributeKey.COD_DOD_IN_FAVOUR_OF.name(),
                ContractAttributeKey.COD_DOD_PHONE_NUMBER.name(),
                ContractAttributeKey.COD_DOD_ONLINE_APPLICABILITY.name(),
                ContractAttributeKey.CN_MOVEMENT_TYPE.name(),
                ContractAttributeKey.DACC.name(),
                ContractAttributeKey.SUNDAY_DELIVERY.name()));
    }

}
