/*
 * Sends email notifications about micro markets through NotificationSenderService. Each email uses
 * a template looked up by code and a parameter map holding the micro market, its approval ledger
 * and a status-to-label map; two of the three methods also add its creator. A status change picks
 * the template and the recipient roles from the new status. The two scheduled checks instead query
 * micro markets whose expiry or last update falls in a time window around the execution time, and
 * mail fixed role lists. Delivery is handed off asynchronously, so these methods return without
 * waiting for any email to be sent.
 */
package com.dortavik.cms.service.notification.impl;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.SSOPermissionGroup;
import com.dortavik.cms.entity.mysql.CmsUser;
import com.dortavik.cms.entity.mysql.MicroMarket;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.EmailTemplateService;
import com.dortavik.cms.service.MicroMarketService;
import com.dortavik.cms.service.SSOWrapperService;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.cms.service.notification.MicroMarketNotificationService;
import com.dortavik.cms.service.notification.NotificationSenderService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class MicroMarketNotificationServiceImpl implements MicroMarketNotificationService {

  @Autowired
  private NotificationSenderService notificationSenderService;

  @Autowired
  private MicroMarketService microMarketService;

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
   * Recipients are the creator's email, when the creator is found and the email is non-blank, plus
   * the emails of roles chosen by the new status and resolved for the micro market's service type.
   * For example, ACTIVE and EXPIRED add both finance manager and CSM, while
   * PENDING_FINANCE_MANAGER adds only finance manager; fromState appears only in the log.
   */
  @Override
  @Transactional
  public void notifyMicroMarketStatusUpdate(MicroMarket microMarket, final PrimeContractRouteStatus fromState) {
    log.info("Sending State Change Notification for Micromarket : {}, from state: {}, to state: {}", microMarket.getCode(),
      fromState, microMarket.getStatus());
    EmailTemplateDTO emailTemplateDTO = null;
    List<String> sendToUserList = new ArrayList<>();
    CmsUser cmsUser = userProfileService.getCmsUserById(microMarket.getCreatedBy());
    String createdByEmail = (null != cmsUser && null != cmsUser.getEmail()) ? cmsUser.getEmail() : null;
    if (StringUtils.isNotBlank(createdByEmail)) {
      sendToUserList.add(createdByEmail);
    }

    // A status with no case here leaves the template null, which skips sending below even though
    // the creator's email was already collected.
    switch (microMarket.getStatus()) {
      case ACTIVE:
        emailTemplateDTO = emailTemplateService.getByCode("MICRO_MARKET_ACTIVATED");
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getFinanceManager(microMarket.getServiceType())));
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getCsm(microMarket.getServiceType())));
        break;
      case APPROVED:
        emailTemplateDTO = emailTemplateService.getByCode("MICRO_MARKET_APPROVED");
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getCsm(microMarket.getServiceType())));
        break;
      case PENDING_FINANCE_MANAGER:
        emailTemplateDTO = emailTemplateService.getByCode("MICRO_MARKET_PENDING_FINANCE");
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getFinanceManager(microMarket.getServiceType())));
        break;
      case REJECTED:
        emailTemplateDTO = emailTemplateService.getByCode("MICRO_MARKET_FINANCE_REJECTED");
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getCsm(microMarket.getServiceType())));
        break;
      case EXPIRED:
        emailTemplateDTO = emailTemplateService.getByCode("MICRO_MARKET_EXPIRED");
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getFinanceManager(microMarket.getServiceType())));
        sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.getCsm(microMarket.getServiceType())));
        break;
      default:
        break;
    }

    // Sending needs both a template and at least one recipient; the creator goes into the model
    // exactly as looked up, so it may be null there.
    if (!CollectionUtils.isEmpty(sendToUserList) && null != emailTemplateDTO) {
      Map<String, Object> paramMap = new HashMap<>(1);
      paramMap.put("microMarket", microMarket);
      // The ledger is fetched by micro market code under the MICROMARKET entity type and given to
      // the template as the activity history.
      paramMap.put("activityLogs", entityApprovalService.getEntityLedger(microMarket.getCode(), EntityType.MICROMARKET.toString()));
      paramMap.put("statusLabelMap", getMicroMarketStatusMap());
      paramMap.put("createdBy", cmsUser);

      notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, sendToUserList, "MicroMarket Sequence Code : " + microMarket.getCode(),
        getClass());
    }
  }

  /**
   * Selects ACTIVE micro markets whose expiry lies within Constants.TWELVE hours either side of
   * executionTimestamp plus daysToExpire, with both bounds passed as epoch milliseconds. For
   * example, daysToExpire 7 centres the window exactly seven days after the execution time.
   */
  @Override
  @Transactional
  public void notifyMicroMarketExpiryApproaching(Integer daysToExpire, DateTime executionTimestamp) {
    List<MicroMarket> microMarkets = microMarketService.getMicroMarketByStatusAndExpiryDateRange(
      PrimeContractRouteStatus.ACTIVE,
      executionTimestamp.plusDays(daysToExpire).minusHours(Constants.TWELVE).
        withZone(DateTimeZone.UTC).getMillis(),
      executionTimestamp.plusDays(daysToExpire).plusHours(Constants.TWELVE).
        withZone(DateTimeZone.UTC).getMillis());
    EmailTemplateDTO emailTemplateDTO = emailTemplateService.getByCode("MICRO_MARKET_EXPIRY_APPROACHING");

    // Recipients are the zoom finance manager and CSM roles regardless of service type, and the
    // same list is reused for every matched micro market.
    List<String> emailList = new ArrayList<>();
    emailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_finance_manager));
    emailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_csm));

    // Without a template or any recipient, no micro market is mailed, although the expiry query
    // above has already run.
    if (null != emailTemplateDTO && !CollectionUtils.isEmpty(emailList)) {
      for (MicroMarket microMarket : microMarkets) {
        log.info("Sending Micromarket Expiry approaching Notification for Micromarket : {}, days to expire: {}", microMarket.getCode(),
          daysToExpire);

        Map<String, Object> paramMap = new HashMap<>(1);
        CmsUser cmsUser = userProfileService.getCmsUserById(microMarket.getCreatedBy());
        paramMap.put("microMarket", microMarket);
        paramMap.put("activityLogs", entityApprovalService.getEntityLedger(microMarket.getCode(), EntityType.MICROMARKET.toString()));
        paramMap.put("statusLabelMap", getMicroMarketStatusMap());
        paramMap.put("createdBy", cmsUser);
        // A value equal to Constants.ONE_DAY renders as "TODAY"; any other, such as 3, renders as
        // "in 3 days".
        paramMap.put("daysToExpiry", Constants.ONE_DAY.equals(daysToExpire) ? "TODAY" : String.format("in %d days", daysToExpire));
        paramMap.put("alertType", getAlertType(daysToExpire));


        notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, emailList, "MicroMarket Sequence Code : " + microMarket.getCode(), getClass());
      }
    }
  }


  /**
   * Finds micro markets still in PENDING_FINANCE_MANAGER whose last update lies between tat hours
   * before executionTimestamp and Constants.ONE hours after that. For example, tat 24 at 10:00
   * selects those last updated from 10:00 the previous day onward.
   */
  @Override
  public void notifyMicroMarketApprovalPending(Integer tat, DateTime executionTimestamp) {
    List<MicroMarket> microMarketList = microMarketService.getMicroMarketByStatusInAndLastUpdatedTimestampRange(
      Arrays.asList(PrimeContractRouteStatus.PENDING_FINANCE_MANAGER),
      executionTimestamp.minusHours(tat),
      executionTimestamp.minusHours(tat).plusHours(Constants.ONE));

    EmailTemplateDTO emailTemplateDTO = null;
    List<String> emailList = new ArrayList<>();
    emailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_revenue_vp));
    emailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.zoom_finance_manager));

    // Only a tat equal to Constants.TAT1 has a template; any other tat leaves it null, and nothing
    // is sent.
    if (Constants.TAT1.equals(tat)) {
      emailTemplateDTO = emailTemplateService.getByCode("MICROMARKET_ESCALATION_TAT1");
    }

    // Here the recipient list is passed on without an emptiness check, and the model carries no
    // createdBy entry.
    if (null != emailTemplateDTO) {
      for (MicroMarket microMarket : microMarketList) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("microMarket", microMarket);
        paramMap.put("activityLogs", entityApprovalService.getEntityLedger(microMarket.getCode(), EntityType.MICROMARKET.toString()));
        paramMap.put("statusLabelMap", getMicroMarketStatusMap());
        notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, emailList,
          "MicroMarket Sequence Code : " + microMarket.getCode(), getClass());
      }
    }
  }

  /**
   * Rebuilt on every call, with each status's toString() as the key and its getStr() label as the
   * value, so a template can turn a stored status into display text.
   */
  private Map<String, String> getMicroMarketStatusMap() {
    Map<String, String> map = new HashMap<>();
    Arrays.asList(PrimeContractRouteStatus.values()).forEach(c -> map.put(c.toString(), c.getStr()));
    return map;
  }

  /**
   * Returns a reminder label for four fixed intervals, from "First" for two weeks to "Important"
   * for one day; any other value yields an empty string.
   */
  private String getAlertType(Integer daysToExpire) {
    if (Constants.TWO_WEEKS.equals(daysToExpire)) {
      return "First";
    }
    if (Constants.ONE_WEEK.equals(daysToExpire)) {
      return "Second";
    }
    if (Constants.THREE_DAYS.equals(daysToExpire)) {
      return "Last";
    }
    if (Constants.ONE_DAY.equals(daysToExpire)) {
      return "Important";
    }
    return "";
  }
}
