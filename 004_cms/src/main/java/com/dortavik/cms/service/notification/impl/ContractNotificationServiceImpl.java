/*
 * Builds and sends contract email notifications for status changes, RCS approval, approaching
 * expiry and overdue finance approval. Each public method collects recipients from several
 * sources: client SPOC lists by level, SSO role members, the contract creator and configured or
 * fixed addresses. It then looks up a template by code, fills a parameter map with the contract,
 * client, label maps and approval ledger, and hands everything to
 * notificationSenderService.notifyAsync. The two batch methods query contracts whose date falls in
 * a window around executionTimestamp and send one email per contract. The only state shared
 * between calls is the injected services and the two configured strings.
 */
package com.dortavik.cms.service.notification.impl;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.SSOPermissionGroup;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.CmsUser;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.EmailTemplateService;
import com.dortavik.cms.service.SSOWrapperService;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.cms.service.notification.ContractNotificationService;
import com.dortavik.cms.service.notification.NotificationSenderService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ContractNotificationServiceImpl implements ContractNotificationService {

  private static final Logger log = LoggerFactory.getLogger(ContractNotificationServiceImpl.class);
  @Autowired
  private NotificationSenderService notificationSenderService;
  @Autowired
  private ClientContractService clientContractService;
  @Autowired
  private ClientService clientService;
  @Autowired
  private EmailTemplateService emailTemplateService;
  @Autowired
  private UserProfileService userProfileService;
  @Autowired
  private EntityApprovalService entityApprovalService;
  @Autowired
  private SSOWrapperService ssoWrapperService;

  /**
   * Passed to every template except the RCS one as hostName.
   */
  @Value("${cms.url}")
  private String cmsUrl;
  /**
   * For PRIME and GREEN service types (see isServicePricingEnabled), this single address replaces
   * the business SPOC recipients wherever the class picks level-based SPOCs.
   */
  @Value("${prime.pricing.team.email}")
  private String primePricingTeamEmail;

  /**
   * Sends one status-change email, or none when the contract's current status has no template
   * mapping.
   */
  @Override
  @Transactional
  public void notifyContractStatusUpdate(ClientContract clientContract,
      ContractStatus fromState) {
    log.info("Sending notification for status update for contract id : {}", clientContract.getId());

    EmailTemplateDTO emailTemplateDTO = null;
    List<String> sendToUserList = new ArrayList<String>();
    // The creator lookup is null-checked here, so a missing user or email only drops the creator
    // from the recipients; the null cmsUser is still put into the map as createdBy.
    CmsUser cmsUser = userProfileService.getCmsUserById(clientContract.getCreatedBy());
    String createdByEmail =
        (null != cmsUser && null != cmsUser.getEmail()) ? cmsUser.getEmail() : null;

    Client client = clientService.getClient(clientContract.getClientCode());

    // Pricing-enabled service types go to the pricing team address; all others go to the level-1
    // business SPOCs of the client for that service type.
    if (isServicePricingEnabled(clientContract.getServiceType())) {
      sendToUserList.add(primePricingTeamEmail);
    } else {
      sendToUserList.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(client,
          ClientSpocType.DORTAVIK_BUSINESS, 1, clientContract.getServiceType()));
    }

    if (StringUtils.isNotBlank(createdByEmail)) {
      sendToUserList.add(createdByEmail);
    }

    // Depending on the status, this can append the service type's finance manager role and level-2
    // business SPOCs (see addRecipientsForStatusChange).
    addRecipientsForStatusChange(clientContract, sendToUserList, client);

    // Only these five statuses choose a template; any other status leaves emailTemplateDTO null,
    // so the guard below skips sending even though recipients were gathered.
    switch (clientContract.getStatus()) {
      case ACTIVE:
        emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ACTIVATED");
        break;
      case APPROVED:
        emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_APPROVED");
        break;
      case PENDING_FINANCE_MANAGER:
        emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_PENDING_FINANCE");
        break;
      case PENDING_BD_OWNER:
        emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_PENDING_BD");
        break;
      case REJECTED:
        emailTemplateDTO =
            emailTemplateService.getByCode("CONTRACT_FINANCE_REJECTED");
        break;
      default:
        break;
    }

    if (!CollectionUtils.isEmpty(sendToUserList) && null != emailTemplateDTO) {

      Map<String, Object> paramMap = new HashMap<String, Object>(1);

      paramMap.put("contract", clientContract);
      paramMap.put("client", client);
      paramMap.put("serviceTypeMap", getServiceTypeMap());
      paramMap.put("statusLabelMap", getContractStatusMap());
      // activityLogs is the approval ledger of the contract, looked up by contract code and the
      // CONTRACT entity type.
      paramMap.put("activityLogs",
          entityApprovalService.getEntityLedger(clientContract.getCode(),
              EntityType.CONTRACT.toString()));
      paramMap.put("createdBy",cmsUser);

      paramMap.put("hostName", cmsUrl);

      notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, sendToUserList,
          "Contract id : " + clientContract.getId(), getClass());
    }
  }

  /**
   * Emails the fixed RCS address and copies every business and finance SPOC of the client, with
   * the RCS-relevant contract attributes and the names of the approvers taken from the ledger.
   */
  @Override
  @Transactional
  public void notifyRCSOnContractApproval(ClientContract clientContract) {
    log.info("Sending RCS notification for approval of contract id: {}", clientContract.getId());
    Client client = clientService.getClient(clientContract.getClientCode());

    EmailTemplateDTO emailTemplateDTO = null;
    List<String> sendToUserList = new ArrayList<String>();
    List<String> sendCCUserList = new ArrayList<String>();

    // Because this address is always added, the emptiness check further down never fails; only a
    // missing template stops the send.
    sendToUserList.add("rcs@contracts.example");

    // Collects CC addresses for SPOC levels 1 through 4, business first then finance within each
    // level.
    for (int level = 1; level <= 4; level++) {
      sendCCUserList.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(client,
          ClientSpocType.DORTAVIK_BUSINESS, level, clientContract.getServiceType()));
      sendCCUserList.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(client,
          ClientSpocType.DORTAVIK_FINANCE, level, clientContract.getServiceType()));
    }
    emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_RCS_APPROVED");

    List<EntityActionLedgerDTO> entityActionLedgerDTOs = entityApprovalService
        .getEntityLedger(clientContract.getCode(), EntityType.CONTRACT.toString());

    String createdByEmail = userProfileService.getCmsUserById(
        clientContract.getCreatedBy()).getEmail();

    String bdApproverEmail = null;
    String financeApproverEmail = null;

    // Ledger entries are matched by state transition. PENDING_BD_OWNER to PENDING_FINANCE_MANAGER
    // gives the BD approver, and PENDING_FINANCE_MANAGER to APPROVED gives the finance approver.
    // If several entries match, the last one in ledger order wins; if none match, null goes to the
    // template.
    for (EntityActionLedgerDTO entityActionLedgerDTO : entityActionLedgerDTOs) {
      if ((ContractStatus.PENDING_BD_OWNER.name().equals(entityActionLedgerDTO.getFromStateCode()))
          && (ContractStatus.PENDING_FINANCE_MANAGER.name()
          .equals(entityActionLedgerDTO.getToStateCode()))) {
        bdApproverEmail = entityActionLedgerDTO.getCreatedBy();
      } else if ((ContractStatus.PENDING_FINANCE_MANAGER.name()
          .equals(entityActionLedgerDTO.getFromStateCode())) && (ContractStatus.APPROVED.name()
          .equals(entityActionLedgerDTO.getToStateCode()))) {
        financeApproverEmail = entityActionLedgerDTO.getCreatedBy();
      }
    }

    // Fixed set of attribute names the RCS template displays; the list order is also the order in
    // which missing names get their placeholder.
    List<String> rcsAttributesList =
        Arrays.asList("COMMODITY_DETAILS",
            "IS_GOODS_PERISHABLE",
            "IS_CLIENT_TYPE_PROHIBITED",
            "DEFAULT_FRAGILITY",
            "AVG_INVOICE_VALUE_PER_CN",
            "MONTHLY_INVOICE_VALUE",
            "CLAIM_RATIO",
            "DAMAGES_PILFERAGES_SPLIT",
            "PACKAGING_TYPE",
            "OTHER_DEPS_PRECAUTIONS",
            "RCS_PERCENTAGE_FRAGILE",
            "RCS_PERCENTAGE_NON_FRAGILE");

    // A set copy of the names gives constant-time membership checks while scanning the contract's
    // attributes.
    Set<String> rcsSet = new HashSet<>();
    rcsSet.addAll(rcsAttributesList);

    Map<String, String> rcsAttributesMap = new HashMap<>();
    List<ClientContractAttribute> contractAttributes = clientContract.getAttributes();

    // Copies values only for the listed names; if a name occurs twice on the contract, the later
    // value overwrites the earlier one.
    contractAttributes.forEach(contractAttribute -> {
      if (rcsSet.contains(contractAttribute.getName()))
        rcsAttributesMap.put(contractAttribute.getName(), contractAttribute.getValue());
    });

    // Attributes missing on the contract are shown as "-"
    rcsAttributesList.forEach(rcsAttribute -> {
      if (!rcsAttributesMap.containsKey(rcsAttribute))
        rcsAttributesMap.put(rcsAttribute, "-");
    });

    if (!CollectionUtils.isEmpty(sendToUserList) && null != emailTemplateDTO) {

      Map<String, Object> paramMap = new HashMap<String, Object>(1);

      paramMap.put("contract", clientContract);
      paramMap.put("client", client);
      paramMap.put("createdByEmail", createdByEmail);
      paramMap.put("bdApproverEmail", bdApproverEmail);
      paramMap.put("financeApproverEmail", financeApproverEmail);
      paramMap.put("serviceTypeMap", getServiceTypeMap());
      paramMap.put("rcsAttributesMap",rcsAttributesMap);

      notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, sendToUserList,
          sendCCUserList, "Contract id: " + clientContract.getId(), getClass());
    }
  }

  /**
   * For each ACTIVE contract whose expiry falls in the window for daysToExpire, sends a reminder
   * whose wording and recipients depend on how close the expiry is.
   */
  @Override
  @Transactional
  public void notifyContractExpiryApproaching(Integer daysToExpire, DateTime executionTimestamp) {

    // The window runs from executionTimestamp plus daysToExpire days, minus Constants.ONE
    // milliseconds (the int argument to DateTime.minus is a millisecond duration), up to the same
    // instant plus Constants.ONE days.
    List<ClientContract> contracts = clientContractService.
        getClientContractByStatusAndExpiryDateRange(ContractStatus.ACTIVE,
            executionTimestamp.plusDays(daysToExpire).minus(Constants.ONE.intValue()),
            executionTimestamp.plusDays(daysToExpire).plusDays(Constants.ONE));

    EmailTemplateDTO emailTemplateDTO = emailTemplateService
        .getByCode("CONTRACT_EXPIRY_APPROACHING");

    List<String> primeCommonEmailList = new ArrayList<String>();
    List<String> zoomCommonEmailList = new ArrayList<String>();

    // Finance managers are looked up once for the whole batch and only included when expiry is at
    // most TWO_WEEKS away; for longer horizons both common lists stay empty.
    if (daysToExpire <= Constants.TWO_WEEKS) {
      primeCommonEmailList
          .addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.prime_finance_manager));

      zoomCommonEmailList
          .addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_finance_manager));
    }

    if (null != emailTemplateDTO) {

      // One list is reused for every contract and cleared at the start of each pass, so one
      // contract's recipients do not carry into the next.
      List<String> contractSpecificEmailList = new ArrayList<String>();

      for (ClientContract contract : contracts) {
        contractSpecificEmailList.clear();

        Map<String, Object> paramMap = new HashMap<String, Object>(1);

        CmsUser cmsUser = userProfileService.getCmsUserById(contract.getCreatedBy());
        Client client = clientService.getClient(contract.getClientCode());

        addCommonRecipients(primeCommonEmailList, zoomCommonEmailList, contractSpecificEmailList,
            contract);

        addRecipientsForExpiryApproaching(contract, contractSpecificEmailList);

        paramMap.put("contract", contract);
        paramMap.put("client", client);
        paramMap.put("serviceTypeMap", getServiceTypeMap());
        paramMap.put("statusLabelMap", getContractStatusMap());
        paramMap.put("activityLogs",
            entityApprovalService.getEntityLedger(contract.getCode(), EntityType.CONTRACT.toString()));
        paramMap.put("createdBy",cmsUser);
        // Exactly ONE_DAY renders as "TODAY"; any other count is formatted, so 7 becomes "in 7
        // days".
        paramMap.put("daysToExpiry", Constants.ONE_DAY.equals(daysToExpire)? "TODAY" :
            String.format("in %d days", daysToExpire));
        paramMap.put("alertType", getAlertType(daysToExpire));

        paramMap.put("hostName", cmsUrl);

        notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, contractSpecificEmailList,
            "Contract id : " + contract.getId(), getClass());
      }
    }
  }

  /**
   * Escalates contracts still waiting for the finance manager whose last update falls in the
   * window for the given turnaround time (tat, in hours).
   */
  @Override
  @Transactional
  public void notifyContractApprovalPending(Integer tat, DateTime executionTimestamp) {

    // The window runs from executionTimestamp minus tat hours, less Constants.ONE milliseconds, up
    // to that instant plus Constants.ONE hours.
    List<ClientContract> contracts = clientContractService.
        getClientContractByStatusInAndLastUpdatedTimestampRange(Arrays.asList(ContractStatus.
            PENDING_FINANCE_MANAGER), executionTimestamp.minusHours(tat).minus(Constants.ONE.intValue()),
            executionTimestamp.minusHours(tat).plusHours(Constants.ONE));

    EmailTemplateDTO emailTemplateDTO = null;

    List<String> primeCommonEmailList = new ArrayList<String>();
    List<String> zoomCommonEmailList = new ArrayList<String>();

    // VP and finance manager role members for each product line are fetched before the tat check,
    // so these lookups also run when an unrecognised tat returns early.
    primeCommonEmailList
        .addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.prime_finance_vp));
    primeCommonEmailList
        .addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.prime_finance_manager));

    zoomCommonEmailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_revenue_vp));
    zoomCommonEmailList
        .addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_finance_manager));

    // TAT1 selects the first escalation template. TAT2 selects the second and adds CFO role
    // members to both common lists. Any other value logs a warning and returns without sending.
    if (Constants.TAT1.equals(tat)) {

      emailTemplateDTO = emailTemplateService
          .getByCode("CONTRACT_ESCALATION_TAT1");

    } else if (Constants.TAT2.equals(tat)) {

      emailTemplateDTO = emailTemplateService
          .getByCode("CONTRACT_ESCALATION_TAT2");

      List<String> cfos = ssoWrapperService
          .fetchEmailsByRole(SSOPermissionGroup.cfo);

      primeCommonEmailList.addAll(cfos);
      zoomCommonEmailList.addAll(cfos);

    } else {
      log.warn("Provided TAT does not match existing criteria to trigger emails. - {}", tat);
      return;
    }

    if (null != emailTemplateDTO) {

      List<String> contractSpecificEmailList = new ArrayList<String>();

      for (ClientContract contract : contracts) {
        contractSpecificEmailList.clear();

        Map<String, Object> paramMap = new HashMap<String, Object>(1);

        CmsUser cmsUser = userProfileService.getCmsUserById(contract.getCreatedBy());
        Client client = clientService.getClient(contract.getClientCode());

        // The creator goes first in each contract's list when their email is non-blank.
        if (StringUtils.isNotBlank(cmsUser.getEmail())) {
          contractSpecificEmailList.add(cmsUser.getEmail());
        }

        addCommonRecipients(primeCommonEmailList, zoomCommonEmailList, contractSpecificEmailList,
            contract);

        addRecipientsForPendingApproval(contract, contractSpecificEmailList);

        paramMap.put("contract", contract);
        paramMap.put("client", client);
        paramMap.put("serviceTypeMap", getServiceTypeMap());
        paramMap.put("statusLabelMap", getContractStatusMap());
        paramMap.put("activityLogs",
            entityApprovalService.getEntityLedger(contract.getCode(), EntityType.CONTRACT.toString()));
        paramMap.put("createdBy",cmsUser);
        paramMap.put("hostName", cmsUrl);

        notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, contractSpecificEmailList,
            "Contract id : " + contract.getId(), getClass());
      }
    }
  }

  /**
   * Appends the prime list for FTL service types and the zoom list for PTL service types. When the
   * prime list is empty, the PTL test still runs, so a type in both groups then gets the zoom
   * list. A type in neither group gets nothing.
   */
  private void addCommonRecipients(List<String> primeCommonEmailList,
      List<String> zoomCommonEmailList, List<String> contractSpecificEmailList,
      ClientContract contract) {

    if (ServiceType.getFTLServices().contains(contract.getServiceType())
        && !CollectionUtils.isEmpty(primeCommonEmailList)) {
      contractSpecificEmailList.addAll(primeCommonEmailList);
    } else if (ServiceType.getPTLServices().contains(contract.getServiceType())
        && !CollectionUtils.isEmpty(zoomCommonEmailList)) {
      contractSpecificEmailList.addAll(zoomCommonEmailList);
    }
  }

  /**
   * Maps each ServiceType constant's toString value to its display string for templates; the map
   * is rebuilt on every call.
   */
  private Map<String, String> getServiceTypeMap() {
    Map<String, String> map = new HashMap<>();
    Arrays.asList(ServiceType.values()).forEach(c -> map.put(c.toString(), c.getStr()));
    return map;
  }

  private Map<String, String> getContractStatusMap() {
    Map<String, String> map = new HashMap<>();
    Arrays.asList(ContractStatus.values()).forEach(c -> map.put(c.toString(), c.getStr()));
    return map;
  }

  /**
   * Labels the reminder by its threshold, e.g. MONTH gives "First" and ONE_DAY gives "Important";
   * a daysToExpire matching none of the constants yields an empty string.
   */
  private String getAlertType(Integer daysToExpire) {
    if (Constants.MONTH.equals(daysToExpire)) {
      return "First";
    } else if (Constants.TWO_WEEKS.equals(daysToExpire)) {
      return "Second";
    } else if (Constants.ONE_WEEK.equals(daysToExpire)) {
      return "Third";
    } else if (Constants.THREE_DAYS.equals(daysToExpire)) {
      return "Last";
    } else if (Constants.ONE_DAY.equals(daysToExpire)){
      return "Important";
    } else {
      return "";
    }
  }

  /**
   * Adds role and SPOC recipients for a status-change email, on top of those already chosen by the
   * caller.
   */
  private void addRecipientsForStatusChange(ClientContract clientContract, List<String> recipients, Client client) {
    // Finance manager role members are added only while the contract awaits the finance manager
    // and the service type has a mapped role; a null mapping adds nobody.
    if (ContractStatus.PENDING_FINANCE_MANAGER.equals(clientContract.getStatus()) &&
        SSOPermissionGroup.getFinanceManager(clientContract.getServiceType()) != null) {
      recipients.addAll(
          ssoWrapperService
              .fetchEmailsByRole(SSOPermissionGroup
                  .getFinanceManager(clientContract.getServiceType())));
    }
    // Pricing-enabled types already have the pricing team address from the caller, so they never
    // receive level-2 SPOCs.
    if (isServicePricingEnabled(clientContract.getServiceType())) {
      return;
    }
    // ACTIVE, APPROVED and REJECTED add level-2 business SPOCs; the fall-through into the empty
    // default is harmless, and other statuses add nothing.
    switch (clientContract.getStatus()) {
      case ACTIVE:
      case APPROVED:
      case REJECTED: {
        recipients.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(client,
            ClientSpocType.DORTAVIK_BUSINESS, 2, clientContract.getServiceType()));
      }
      default: {
      }
    }
  }

  /**
   * Expiry reminders reach the pricing team for pricing-enabled types, otherwise the level-1 and
   * level-2 business SPOCs. The client comes from the contract itself rather than a clientService
   * lookup.
   */
  private void addRecipientsForExpiryApproaching(ClientContract clientContract,
      List<String> recipients) {
    if (isServicePricingEnabled(clientContract.getServiceType())) {
      recipients.add(primePricingTeamEmail);
    } else {
      recipients.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(clientContract.getClient(),
          ClientSpocType.DORTAVIK_BUSINESS, 1, clientContract.getServiceType()));
      recipients.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(clientContract.getClient(),
          ClientSpocType.DORTAVIK_BUSINESS, 2, clientContract.getServiceType()));
    }
  }

  /**
   * Pending-approval escalations reach the pricing team for pricing-enabled types, otherwise only
   * the level-1 business SPOCs.
   */
  private void addRecipientsForPendingApproval(ClientContract clientContract,
      List<String> recipients) {
    if (isServicePricingEnabled(clientContract.getServiceType())) {
      recipients.add(primePricingTeamEmail);
    } else {
      recipients.addAll(clientService.fetchSpocEmailsByTypeAndServiceType(clientContract.getClient(),
          ClientSpocType.DORTAVIK_BUSINESS, 1, clientContract.getServiceType()));
    }
  }

  /**
   * True only for PRIME and GREEN; a null serviceType throws NullPointerException from the switch.
   */
  private boolean isServicePricingEnabled(ServiceType serviceType) {
    switch (serviceType) {
      case PRIME:
      case GREEN: {
        return true;
      }
      default: {
        return false;
      }
    }
  }
}
