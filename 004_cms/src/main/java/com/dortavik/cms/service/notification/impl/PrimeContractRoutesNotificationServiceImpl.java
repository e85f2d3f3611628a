/*
 * Sends email notifications about prime contract routes in three cases: a status change, an
 * approaching expiry, and an approval that is still pending. Each public method gets an email
 * template by code and builds a recipient list. The list starts with the configured pricing-team
 * address and adds emails fetched from SSO roles and, in two of the methods, the route creator. It
 * then fills a parameter map with the route, its contract and client, the route's node names
 * joined by "-", the route's approval ledger and the CMS host URL. That map goes to the
 * notification sender asynchronously. When no template comes back for the chosen code, nothing is
 * sent.
 */
package com.dortavik.cms.service.notification.impl;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.SSOPermissionGroup;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.CmsUser;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.EmailTemplateService;
import com.dortavik.cms.service.SSOWrapperService;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.cms.service.notification.NotificationSenderService;
import com.dortavik.cms.service.notification.PrimeContractRoutesNotificationService;
import com.dortavik.cms.utils.CommonUtils;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class PrimeContractRoutesNotificationServiceImpl implements PrimeContractRoutesNotificationService {

    @Autowired
    private NotificationSenderService notificationSenderService;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Autowired
    private UserProfileService userProfileService;

    @Autowired
    private EntityApprovalService entityApprovalService;

    @Autowired
    private ClientContractService clientContractService;

    @Autowired
    private ClientService clientService;

    @Autowired
    private SSOWrapperService ssoWrapperService;

    /**
     * Passed to every template as "hostName".
     */
    @Value("${cms.url}")
    private String cmsUrl;

    /**
     * Added first to the recipient list in every public method, before any role-based or creator
     * address.
     */
    @Value("${prime.pricing.team.email}")
    private String primePricingTeamEmail;

    /**
     * Picks the template from the route's current status, not from a transition. The creator's
     * email is added to the recipients only when it is non-blank.
     */
    @Override
    @Transactional
    public void notifyPrimeContractRouteStatusUpdate(PrimeContractRoute primeContractRoute,
                                                     PrimeContractRouteStatus fromState,
                                                     ClientContract clientContract) {

        EmailTemplateDTO emailTemplateDTO = null;
        List<String> sendToUserList = new ArrayList<>();
        CmsUser cmsUser = userProfileService.getCmsUserById(primeContractRoute.getCreatedBy());
        // Resolves to null when the creator is unknown or has no email, so the blank check below
        // keeps it off the list.
        String createdByEmail = (null != cmsUser && null != cmsUser.getEmail() ? cmsUser.getEmail() : null);
        String routeDetail = CommonUtils.getRouteNodeNamesDelimitedBy(primeContractRoute, "-");
        Client client = clientService.getClient(clientContract.getClientCode());

        sendToUserList.add(primePricingTeamEmail);
        if (StringUtils.isNotBlank(createdByEmail)) {
            sendToUserList.add(createdByEmail);
        }
        // Statuses without a case here leave the template null, so the check further down skips
        // sending.
        switch (primeContractRoute.getStatus()) {

            case APPROVED: {
                emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ROUTE_APPROVED");
                break;
            }

            case PENDING_FINANCE_MANAGER: {
                emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ROUTE_PENDING_FINANCE");
                // Only the pending-finance case widens the audience: it adds the finance-manager
                // role that matches the contract's service type.
                sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup
                        .getFinanceManager(clientContract.getServiceType())));
                break;
            }

            case PENDING_BD_OWNER: {
                emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ROUTE_PENDING_BD");
                break;
            }

            case REJECTED: {
                emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ROUTE_FINANCE_REJECTED");
                break;
            }
            case ACTIVE: {
                emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ROUTE_ACTIVATED");
                break;
            }

        }
        // The list already holds the pricing-team entry at this point, so in practice only the
        // template lookup decides whether an email goes out.
        if (!CollectionUtils.isEmpty(sendToUserList) && null != emailTemplateDTO) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            // Turns the contract's service type into the display string built by
            // getServiceTypeMap.
            paramMap.put("serviceType", getServiceTypeMap().get(clientContract.getServiceType().name()));
            paramMap.put("client", client);
            paramMap.put("primeContractRoute", primeContractRoute);
            paramMap.put("clientContract", clientContract);
            paramMap.put("routeDetail", routeDetail);
            paramMap.put("activityLogs", entityApprovalService.getEntityLedger(primeContractRoute.getCode(), EntityType.ROUTE.toString()));
            paramMap.put("createdBy", cmsUser);
            paramMap.put("hostName", cmsUrl);

            // The label built from the route id and this class are handed to the sender together
            // with the template, parameters and recipients.
            notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, sendToUserList,
                    "Prime Contract Route id : " + primeContractRoute.getId(), getClass());
        }
    }

    /**
     * Uses one template and one recipient list for every route in the batch. Each route gets its
     * own parameter map and its own send call.
     */
    @Override
    public void notifyPrimeContractRouteExpiryApproaching(List<PrimeContractRoute> primeContractRoutes,
                                                          Integer daysToExpire) {
        EmailTemplateDTO emailTemplateDTO = emailTemplateService
                .getByCode("CONTRACT_ROUTE_EXPIRY_APPROACHING");
        List<String> emailList = new ArrayList<>();
        emailList.add(primePricingTeamEmail);
        // Finance managers are copied only once expiry is within the two-week threshold, so
        // earlier reminders reach only the pricing team.
        if(daysToExpire<=Constants.TWO_WEEKS){
            emailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.prime_finance_manager));
        }
        if (null != emailTemplateDTO) {
            for (PrimeContractRoute primeContractRoute : primeContractRoutes) {
                // Contract and client are looked up per route, so routes in the batch may belong
                // to different contracts.
                ClientContract clientContract = clientContractService.getClientContractById(primeContractRoute.getContractId());
                Map<String, Object> paramMap = new HashMap<>();
                CmsUser cmsUser = userProfileService.getCmsUserById(primeContractRoute.getCreatedBy());
                String routeDetail = CommonUtils.getRouteNodeNamesDelimitedBy(primeContractRoute, "-");
                Client client = clientService.getClient(clientContract.getClientCode());
                paramMap.put("serviceType", getServiceTypeMap().get(clientContract.getServiceType().name()));
                paramMap.put("client", client);
                paramMap.put("primeContractRoute", primeContractRoute);
                paramMap.put("clientContract", clientContract);
                paramMap.put("routeDetail", routeDetail);
                paramMap.put("activityLogs", entityApprovalService.getEntityLedger(primeContractRoute.getCode(), EntityType.ROUTE.toString()));
                paramMap.put("createdBy", cmsUser);
                // For example, a value equal to ONE_DAY renders "TODAY", while 7 renders "in 7
                // days".
                paramMap.put("daysToExpiry", Constants.ONE_DAY.equals(daysToExpire) ? "TODAY" : String.format("in %d days", daysToExpire));
                paramMap.put("alertType", getAlertType(daysToExpire));
                paramMap.put("hostName", cmsUrl);

                notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, emailList,
                        "Contract id : " + primeContractRoute.getId(), getClass());
            }
        }

    }

    /**
     * Escalates routes still awaiting approval. TAT1 and TAT2 choose different templates, and only
     * TAT2 also adds CFOs. Any other tat leaves the template null, so nothing is sent, although
     * the role lookups above have already run.
     */
    @Override
    public void notifyPrimeContractRouteApprovalPending(Integer tat, List<PrimeContractRoute> routes) {
        EmailTemplateDTO emailTemplateDTO = null;
        final List<String> commonEmailList = new ArrayList<>();
        commonEmailList.add(primePricingTeamEmail);
        commonEmailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.prime_finance_vp));
        commonEmailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.prime_finance_manager));
        if (Constants.TAT1.equals(tat)) {
            emailTemplateDTO = emailTemplateService.getByCode("CONTRACT_ROUTE_ESCALATION_TAT1");
        } else if (Constants.TAT2.equals(tat)) {
            emailTemplateDTO = emailTemplateService
                    .getByCode("CONTRACT_ROUTE_ESCALATION_TAT2");
            final List<String> cfos = ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.cfo);
            commonEmailList.addAll(cfos);
        }


            if (null != emailTemplateDTO) {
                // One list instance is reused across the loop. It is cleared at the start of each
                // iteration and refilled with the common recipients plus that route's creator.
                List<String> routeSpecificEmailList = new ArrayList<>();
                for (PrimeContractRoute primeContractRoute : routes) {
                    routeSpecificEmailList.clear();
                    ClientContract clientContract = clientContractService.getClientContractById(primeContractRoute.getContractId());
                    Client client = clientService.getClient(clientContract.getClientCode());
                    Map<String, Object> paramMap = new HashMap<>();
                    CmsUser cmsUser = userProfileService.getCmsUserById(primeContractRoute.getCreatedBy());
                    String routeDetail = CommonUtils.getRouteNodeNamesDelimitedBy(primeContractRoute, "-");
                    routeSpecificEmailList.addAll(commonEmailList);
                    // The creator is added only when the user exists and has a non-blank email.
                    // Otherwise the route goes to the common list alone.
                    if (null != cmsUser && StringUtils.isNotBlank(cmsUser.getEmail())) {
                        routeSpecificEmailList.add(cmsUser.getEmail());
                    }
                    paramMap.put("serviceType", getServiceTypeMap().get(clientContract.getServiceType().name()));
                    paramMap.put("client", client);
                    paramMap.put("primeContractRoute", primeContractRoute);
                    paramMap.put("clientContract", clientContract);
                    paramMap.put("routeDetail", routeDetail);
                    paramMap.put("activityLogs", entityApprovalService.getEntityLedger(primeContractRoute.getCode(), EntityType.ROUTE.toString()));
                    paramMap.put("createdBy", cmsUser);
                    paramMap.put("hostName", cmsUrl);
                    notificationSenderService.notifyAsync(emailTemplateDTO, paramMap, routeSpecificEmailList,
                            "Contract id : " + primeContractRoute.getId(), getClass());

                }
            }
    }

    /**
     * Rebuilt on every call. It maps each ServiceType's toString() value to its getStr() text.
     */
    private Map<String, String> getServiceTypeMap() {
        Map<String, String> map = new HashMap<>();
        Arrays.asList(ServiceType.values()).forEach(c -> map.put(c.toString(), c.getStr()));
        return map;
    }

    /**
     * Converts an exact day count into the reminder's ordinal label, for example TWO_WEEKS gives
     * "Second" and ONE_DAY gives "Important". Any count that matches none of the five constants
     * gives an empty string.
     */
    private String getAlertType(Integer daysToExpire) {
        if(Constants.MONTH.equals(daysToExpire)){
            return "First";
        } else if(Constants.TWO_WEEKS.equals(daysToExpire)){
            return "Second";
        } else if(Constants.ONE_WEEK.equals(daysToExpire)){
            return "Third";
        } else if(Constants.THREE_DAYS.equals(daysToExpire)){
            return "Last";
        } else if(Constants.ONE_DAY.equals(daysToExpire)){
            return "Important";
        }
        return "";
    }
}
