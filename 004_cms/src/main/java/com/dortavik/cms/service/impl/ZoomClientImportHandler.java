/*
 * Turns each row of a delimited client import file into a new client with its parent, contacts and
 * one primary address. At startup the handler registers itself with the import registry for the
 * ZOOM_CLIENT type. For each row, handleRow first checks the required columns against the
 * template. It then builds the ClientDTO in getClientDtoForZoom and saves it through
 * ClientService. Building the DTO looks up or creates the parent client, checks the Dortavik
 * contacts against user directories, resolves the pincode and runs bean validation. Any of these
 * steps can reject the row by throwing, and the pre- and post-processing hooks only log.
 */
package com.dortavik.cms.service.impl;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.IUserManagementClient;
import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ParentClientDTO;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.cms.exceptionhandler.CMSExceptionHandler;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.MetaService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.ParentClientService;
import com.dortavik.cms.service.SSOSuperTokenFetcherService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.PincodeDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose name must match the one looked up in init, or registration fails at startup.
 */
@Service
("zoomClientImportHandler")
public class ZoomClientImportHandler implements ImportHandler {

    private static final Logger log = LoggerFactory.getLogger(ZoomClientImportHandler.class);
    // Import registry, despite its field name; init registers this handler in it under
    // ImportType.ZOOM_CLIENT.
    @Autowired
    private ImportHandlerRegistry importJobService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ICacheFactory cacheFactory;

    @Autowired
    private ClientService clientService;

    @Autowired
    private MetaService metaService;

    @Autowired
    private MetaStoreService metaStoreService;

    @Autowired
    private ParentClientService parentClientService;

    @Autowired
    private CMSExceptionHandler cmsExceptionHandler;

    @Autowired
    private IUserManagementClient userManagementClient;

    @Autowired
    private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;

    // Built once per handler instance; each getClientDtoForZoom call takes a fresh Validator from
    // it to run the bean constraints on the finished DTO.
    private ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
    // Registers the container-managed bean fetched by name rather than this, so the registry holds
    // the Spring bean, which may be a proxy.
    @PostConstruct
    public void init() {
        importJobService.registerHandler(ImportType.ZOOM_CLIENT,
                (ImportHandler) applicationContext.getBean("zoomClientImportHandler"));
    }

    // Does nothing but log, so rows reach handleRow exactly as the parser yields them.
    @Override
    public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String additionalParam) {
        log.info("Inside pre-processing of zoomClientImportHandler.Nothing to do as of now.exiting");
    }

    // Only logs; no cleanup or summary runs after the last row.
    @Override
    public void postProcess(ImportLog importLog) {
        log.info("Inside post-processing of zoomClientImportHandler.Nothing to do as of now. exiting");
    }


    // Header texts of the columns that validateRequiredColumns checks, one check per constant. A
    // blank value only rejects the row when the template also marks that column required.
    public enum ZoomClientRequiredField {
        CLIENT_NAME("Client Name"),
        CLIENT_CODE("Client Code"),
        TAN("Tan"),
        PARENT_CLIENT_CODE("Parent Client Code"),
        PARENT_CLIENT_NAME("Parent Client Name"),
        PARENT_CLIENT_LEGAL_NAME("Parent Client Legal Name"),
        LEGAL_ENTITY_NAME("Legal entity name"),
        INDUSTRY_TYPE("Industry type"),
        CLIENT_FIN_POC_L1_NAME("Client Finance POC L1 name"),
        CLIENT_FIN_POC_L1_PHONE("Client Finance POC L1 Phone No."),
        CLIENT_FIN_POC_L1_EMAIL_ID("Client Finance POC L1 Email ID"),
        CLIENT_OPS_POC_L1_NAME("Client Ops POC L1 name"),
        CLIENT_OPS_POC_L1_PHONE("Client Ops POC L1 Phone No."),
        CLIENT_OPS_POC_L1_EMAIL_ID("Client Ops POC L1 Email ID"),
        PINCODE("Pin Code"),
        BILLING_ADDRESS_ONE("Address Line 1"),
        PAN("PAN"),
        GST_APPLICABLE("GST Applicable");

        private String value;

        ZoomClientRequiredField(String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ConditionalRequiredFields {
        GSTIN("GSTIN"),
        GSTEXEMPTEDREASON("GSTExemptedReason");
        String value;

        ConditionalRequiredFields(String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }
    }

    // Header texts of columns read without any blank check; their values are copied onto the DTO
    // as getColumnValue returns them.
    public enum ZoomClientOptionalField {
        BILLING_LEGAL_ENTITY_NAME("Billing Legal Entity Name"),
        GST_EXEMPTED_REASON("GST Exempted Reason"),
        GST_PERCENTAGE("GST Percentage"),
        GSTIN("GSTIN"),
        DORTAVIK_VENDOR_CODE("Dortavik Vendor Code"),
        LANDMARK("Landmark");

        String value;

        ZoomClientOptionalField(String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }
    }

    // Level labels shared by all four contact loops; the label at index i becomes contact level i
    // + 1, so "L3" yields level 3.
    private static final String[] lArrayForItr = {"L1", "L2", "L3", "L4"};
    // Header patterns whose %s is filled from lArrayForItr, e.g. "Dortavik Business POC L2 name".
    private static final String dortavikBusinessPOCName = "Dortavik Business POC %s name";
    private static final String dortavikBusinessPOCPhoneNumber = "Dortavik Business POC %s Phone No.";
    private static final String dortavikBusinessPOCEmailId = "Dortavik Business POC %s Email ID";
    private static final String dortavikFinPOCName = "Dortavik Finance POC %s name";
    private static final String dortavikFinPOCPhoneNumber = "Dortavik Finance POC %s Phone No.";
    private static final String dortavikFinPOCEmailId = "Dortavik Finance POC %s Email ID";
    private static final String finSpocName = "Client Finance POC %s name";
    private static final String finSpocPhoneNumber = "Client Finance POC %s Phone No.";
    private static final String finSpocEmailId = "Client Finance POC %s Email ID";
    private static final String opsSpocName = "Client Ops POC %s name";
    private static final String opsSpocPhoneNumber = "Client Ops POC %s Phone No.";
    private static final String opsSpocEmailId = "Client Ops POC %s Email ID";
    private static final String addressLineFormat = "Address Line %s";


    // Indexes template columns by name; Collectors.toMap throws IllegalStateException if two
    // template columns share a name.
    @Override
    public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
        Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns().stream()
                .collect(Collectors.toMap(ImportTemplate.ImportColumn::getName, Function.identity()));

        // Required-column checks run before any lookup or parent creation, so a row with a missing
        // required value makes no service calls.
        validateRequiredColumns(row, importColumnsMap);
        ClientDTO clientDTO = getClientDtoForZoom(row);
        try {
            clientService.createClient(clientDTO);
        } catch (RuntimeException ex) {
            // A duplicate-key failure from MySQL arrives two cause levels down and is reported as
            // "entity not unique" with the driver's message. Every other failure from createClient
            // is wrapped in a new RuntimeException, so the caller sees a RuntimeException either
            // way.
            if (ex.getCause() != null && ex.getCause().getCause() != null && ex.getCause().getCause() instanceof MySQLIntegrityConstraintViolationException) {
                MySQLIntegrityConstraintViolationException exception = (MySQLIntegrityConstraintViolationException) ex.getCause().getCause();
                throw new RuntimeException("entity not unique : " + exception.getMessage());
            } else {
                throw new RuntimeException(ex);
            }

        }
    }


    // Walks every ZoomClientRequiredField and stops at the first missing required value.
    public void validateRequiredColumns(Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
        Arrays.asList(ZoomClientRequiredField.values()).forEach(
                field -> checkRequiredField(field.getValue(), row, importColumnsMap));

    }

    // Looks up the template column by stripping non-word characters from the header and
    // lowercasing it, so template column names must be stored in that form. A blank value in a
    // column the template marks optional passes.
    private void checkRequiredField(String rowName, Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
        if (StringUtils.isBlank(row.getColumnValue(rowName)) &&
                importColumnsMap.get(StringUtils.removeNonWordChars(rowName).toLowerCase()).isRequired()) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" + rowName + "]");
        }

    }

    // Builds the client in this order: plain fields, parent client, industry type, contacts,
    // address, then bean validation. Each step throws on failure, so a later step never runs for a
    // rejected row.
    public ClientDTO getClientDtoForZoom(Row row) {
        Validator validator = validatorFactory.getValidator();

        ClientDTO clientDTO = new ClientDTO();
        clientDTO.setName(row.getColumnValue(ZoomClientRequiredField.CLIENT_NAME.getValue()));
        clientDTO.setCode(row.getColumnValue(ZoomClientRequiredField.CLIENT_CODE.getValue()));
        clientDTO.setTan(row.getColumnValue(ZoomClientRequiredField.TAN.getValue()));
        clientDTO.setDortavikVendorCode(row.getColumnValue(ZoomClientOptionalField.DORTAVIK_VENDOR_CODE.getValue()));
        // Runs before the industry type, contact, pincode and bean checks, so a new parent client
        // is created even when the row is rejected later.
        validateAndCreateParentCode(clientDTO, row);
        clientDTO.setLegalEntityName(row.getColumnValue(ZoomClientRequiredField.LEGAL_ENTITY_NAME.getValue()));
        //Create and set Industry Type
        List<IndustryType> industryTypeList = metaService.getIndustryTypes();
        // The input is trimmed and compared case-insensitively, but the stored value is the
        // catalogue spelling. For example, " it services " becomes whatever casing the meta
        // service returns.
        String industryTypeInput = row.getColumnValue(ZoomClientRequiredField.INDUSTRY_TYPE.getValue()).trim();
        Optional<IndustryType> industryType = industryTypeList.stream().filter(intype -> intype.getType().equalsIgnoreCase(industryTypeInput)).findAny();
        if (industryType.isPresent()) {
            clientDTO.setIndustryType(industryType.get().getType());
        } else {
            throw new RuntimeException("industry type not valid");
        }
        //CreateClientSpocList

        List<ClientDTO.ClientSpocDTO> spocDTOS = new ArrayList<>();

        // A level is taken only when its name column is non-blank, and gaps are kept. Filling L1
        // and L3 gives two business contacts with levels 1 and 3.
        for (int i = 0; i < lArrayForItr.length; i++) {
            String lIndex = lArrayForItr[i];
            if (StringUtils.isNotBlank(row.getColumnValue(String.format(dortavikBusinessPOCName, lIndex)))) {
                ClientDTO.ClientSpocDTO clientSpocDTO = new ClientDTO.ClientSpocDTO();
                clientSpocDTO.setName(row.getColumnValue(String.format(dortavikBusinessPOCName, lIndex)));
                clientSpocDTO.setEmail(row.getColumnValue(String.format(dortavikBusinessPOCEmailId, lIndex)));
                clientSpocDTO.setPhoneNumber(row.getColumnValue(String.format(dortavikBusinessPOCPhoneNumber, lIndex)));
                clientSpocDTO.setType(ClientSpocType.DORTAVIK_BUSINESS);
                clientSpocDTO.setLevel(i + 1);
                clientSpocDTO.setServiceType(ServiceType.ZOOM_CORPORATE);
               // Every Dortavik business contact's email must resolve to at least one LDAP user, or
               // the whole row is rejected.
               List<UserDTO> ldapUsers = ssoSuperTokenFetcherService.getLdapUsers(clientSpocDTO.getEmail());
               if(ldapUsers == null || ldapUsers.isEmpty()){
                   throw new RuntimeException("Email = "+clientSpocDTO.getEmail()+" is not a valid Dortavik User");
               }
                spocDTOS.add(clientSpocDTO);
            }
        }

        // Same scan for Dortavik finance contacts; these are checked through the user management
        // client rather than the LDAP lookup.
        for (int i = 0; i < lArrayForItr.length; i++) {
            String lIndex = lArrayForItr[i];
            if (StringUtils.isNotBlank(row.getColumnValue(String.format(dortavikFinPOCName, lIndex)))) {
                ClientDTO.ClientSpocDTO clientSpocDTO = new ClientDTO.ClientSpocDTO();
                clientSpocDTO.setName(row.getColumnValue(String.format(dortavikFinPOCName, lIndex)));
                clientSpocDTO.setEmail(row.getColumnValue(String.format(dortavikFinPOCEmailId, lIndex)));
                clientSpocDTO.setPhoneNumber(row.getColumnValue(String.format(dortavikFinPOCPhoneNumber, lIndex)));
                clientSpocDTO.setType(ClientSpocType.DORTAVIK_FINANCE);
                clientSpocDTO.setLevel(i + 1);
                clientSpocDTO.setServiceType(ServiceType.ZOOM_CORPORATE);
                // Dortavik finance contacts are checked against finance users instead of LDAP.
                List<UserDTO> dortavikFinanceUsers = userManagementClient.getDortavikFinanceUsers(clientSpocDTO.getEmail());
                if(dortavikFinanceUsers == null || dortavikFinanceUsers.isEmpty()){
                    throw new RuntimeException("Email = "+clientSpocDTO.getEmail()+" is not a valid Dortavik Finance User");
                }
                spocDTOS.add(clientSpocDTO);
            }
        }

        // Client finance contacts are taken from the row as given, with no user-directory check.
        for (int i = 0; i < lArrayForItr.length; i++) {
            String lIndex = lArrayForItr[i];
            if (StringUtils.isNotBlank(row.getColumnValue(String.format(finSpocName, lIndex)))) {
                ClientDTO.ClientSpocDTO clientSpocDTO = new ClientDTO.ClientSpocDTO();
                clientSpocDTO.setName(row.getColumnValue(String.format(finSpocName, lIndex)));
                clientSpocDTO.setType(ClientSpocType.CLIENT_FINANCE);
                clientSpocDTO.setPhoneNumber(row.getColumnValue(String.format(finSpocPhoneNumber, lIndex)));
                clientSpocDTO.setEmail(row.getColumnValue(String.format(finSpocEmailId, lIndex)));
                clientSpocDTO.setServiceType(ServiceType.ZOOM_CORPORATE);
                clientSpocDTO.setLevel(i + 1);
                spocDTOS.add(clientSpocDTO);
            }
        }

        // Client ops contacts, handled exactly like client finance contacts, without any directory
        // lookup.
        for (int i = 0; i < lArrayForItr.length; i++) {
            String lIndex = lArrayForItr[i];
            if (StringUtils.isNotBlank(row.getColumnValue(String.format(opsSpocName, lIndex)))) {
                ClientDTO.ClientSpocDTO clientSpocDTO = new ClientDTO.ClientSpocDTO();
                clientSpocDTO.setName(row.getColumnValue(String.format(opsSpocName, lIndex)));
                clientSpocDTO.setType(ClientSpocType.CLIENT_OPERATIONS);
                clientSpocDTO.setPhoneNumber(row.getColumnValue(String.format(opsSpocPhoneNumber, lIndex)));
                clientSpocDTO.setEmail(row.getColumnValue(String.format(opsSpocEmailId, lIndex)));
                clientSpocDTO.setServiceType(ServiceType.ZOOM_CORPORATE);
                clientSpocDTO.setLevel(i + 1);
                spocDTOS.add(clientSpocDTO);
            }

        }
        // Contacts are ordered Dortavik business, Dortavik finance, client finance, client ops, and
        // each group is ordered by level.
        clientDTO.setContacts(spocDTOS);
        //CreateClientAddress
       List< ClientDTO.ClientAddressDTO> addressDTOS = new ArrayList<>();
        // The client gets exactly one address, built from the row and marked primary below.
        ClientDTO.ClientAddressDTO clientAddressDTO = new ClientDTO.ClientAddressDTO();
        String pinCode = row.getColumnValue(ZoomClientRequiredField.PINCODE.getValue());
        clientAddressDTO.setPincode(pinCode);
        // The pincode lookup supplies the city (the district name) and the state. A missing
        // record, state or district rejects the row with BAD_REQUEST.
        PincodeDTO pincodeDTO = metaStoreService.fetchPincode(pinCode);
        if (pincodeDTO != null && pincodeDTO.getStateName() != null && pincodeDTO.getDistrictName() != null) {
            clientAddressDTO.setCity(pincodeDTO.getDistrictName());
            clientAddressDTO.setState(pincodeDTO.getStateName());
        } else {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "invalid pincode : " + pinCode);
        }
        clientAddressDTO.setBillingLegalEntityName(row.getColumnValue(ZoomClientOptionalField.BILLING_LEGAL_ENTITY_NAME.getValue()));
        clientAddressDTO.setAddressLine1(row.getColumnValue(String.format(addressLineFormat, 1)));
        clientAddressDTO.setAddressLine2(row.getColumnValue(String.format(addressLineFormat, 2)));
        String landMark = row.getColumnValue(ZoomClientOptionalField.LANDMARK.getValue());
        clientAddressDTO.setPan(row.getColumnValue(ZoomClientRequiredField.PAN.getValue()));
        // GST status and exemption type are mapped from the row text by the enums' own lookup
        // helpers.
        clientAddressDTO.setGstApplicable(GSTStatus.getGSTStatus(row.getColumnValue(ZoomClientRequiredField.GST_APPLICABLE.getValue())));
        clientAddressDTO.setGstExemptionType(GSTExemptionType.getGSTExemptionType(row.getColumnValue(ZoomClientOptionalField.GST_EXEMPTED_REASON.getValue())));
        String gstPercentage = row.getColumnValue(ZoomClientOptionalField.GST_PERCENTAGE.getValue());
        // A blank percentage is stored as null. Otherwise the trimmed text is parsed as a
        // BigDecimal, so "18" or "18.0" parse and "18%" throws NumberFormatException.
        clientAddressDTO.setGstPercentage(StringUtils.isNotBlank(gstPercentage) ? new BigDecimal(gstPercentage.trim()) : null);
        clientAddressDTO.setGstin(row.getColumnValue(ZoomClientOptionalField.GSTIN.getValue()));

        // A blank landmark stays unset. A non-blank one may contain only ASCII letters, digits,
        // whitespace and . # [ ] ( ) { } + _ | , - & /. So "Near Gate #2, Sector-5" passes and a
        // name with an accented letter is rejected.
        if (StringUtils.isNotBlank(landMark)) {
            if (!Pattern.compile("^[a-zA-Z0-9.#\\[\\](){}+_|,\\-&\\/\\s]+$").matcher(landMark).matches()) {
                throw new RuntimeException("invalid character in landmark");
            } else {
                clientAddressDTO.setLandmark(landMark);
            }
        }
        clientAddressDTO.setPrimary(true);
        addressDTOS.add(clientAddressDTO);
        clientDTO.setAddresses(addressDTOS);
        // Bean constraints are checked on the whole DTO only after every field is set. The message
        // lists each violation as "path :  value," in the set's iteration order, e.g. "constraint
        // violations property name :  null,".
        Set<ConstraintViolation<ClientDTO>> constraintViolations = validator.validate(clientDTO);
        if(constraintViolations.size() > 0) {
            log.debug("constraint vioalations");
            StringBuilder stringBuilder = new StringBuilder();
            constraintViolations.stream().forEach(violations -> stringBuilder.append(violations.getPropertyPath() +" :  "+violations.getInvalidValue()+","));
            throw new RuntimeException("constraint violations property " + stringBuilder.toString());
        }
        return clientDTO;
    }


    // Resolves the parent client for the row and copies its code, name and legal name onto the
    // client. An existing parent is reused as stored, so its code is never pattern-checked and the
    // row's parent name columns are ignored.
    public void validateAndCreateParentCode(ClientDTO clientDTO, Row row) {
        String parentCode = row.getColumnValue(ZoomClientRequiredField.PARENT_CLIENT_CODE.getValue());
        ParentClientDTO parentClientDTO = parentClientService.getParentClientByCode(parentCode);
        // A parent returned without a name is treated as absent, so a new parent is created with
        // the same code.
        if (parentClientDTO == null || parentClientDTO.getName() == null) {
            log.info("parent client does not exists. creating parent client");
            // parent does not exist yet, so the code must be valid before it is created
            log.debug("check if parent code is valid");
            // matches() requires the whole code to fit: "P-" then exactly five ASCII letters or
            // digits. So "P-AB12C" passes, while "P-AB12" and "p-AB12C" fail.
            Boolean valid = Pattern.compile("P-[a-zA-Z0-9]{5}").matcher(parentCode).matches();
            if (!valid) {
                throw new RuntimeException("invalid parent code");
            }
            parentClientDTO = new ParentClientDTO();
            parentClientDTO.setCode(parentCode);
            parentClientDTO.setName(row.getColumnValue(ZoomClientRequiredField.PARENT_CLIENT_NAME.getValue()));
            parentClientDTO.setLegalEntityName(row.getColumnValue(ZoomClientRequiredField.PARENT_CLIENT_LEGAL_NAME.getValue()));
            // The parent is saved here, before the client itself is built or saved.
            parentClientService.createParentClient(parentClientDTO);
        }
        // For a new parent these values come from the row; for an existing one they come from the
        // stored parent.
        clientDTO.setParentCode(parentCode);
        clientDTO.setParentName(parentClientDTO.getName());
        clientDTO.setParentLegalName(parentClientDTO.getLegalEntityName());
    }
}
