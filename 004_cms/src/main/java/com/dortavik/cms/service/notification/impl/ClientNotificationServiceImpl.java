/*
 * Builds and dispatches client lifecycle emails: each method picks an email template by code,
 * fills a parameter map with the client, its parent client, its creator's profile and a
 * service-type label map, gathers addresses from client, SPOC and SSO role lookups, and hands
 * everything to the sender service. The client's state code, read as a ClientStatus, decides
 * template and recipients. A status update while PENDING defers to the submission path. The timed
 * check takes clients created in a roughly one-hour window ending tat hours before the run, adding
 * CFOs at the second turnaround.
 */
package com.dortavik.cms.service.notification.impl;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.SSOPermissionGroup;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.EmailTemplateService;
import com.dortavik.cms.service.ParentClientService;
import com.dortavik.cms.service.SSOWrapperService;
import com.dortavik.cms.service.StateService;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.cms.service.notification.ClientNotificationService;
import com.dortavik.cms.service.notification.NotificationSenderService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClientNotificationServiceImpl implements ClientNotificationService {


    private static final Logger log = LoggerFactory.getLogger(ClientNotificationServiceImpl.class);

    /**
     * Injected collaborators that resolve templates, users, states and recipient addresses; the
     * sender dispatches the assembled message.
     */
    @Autowired
    private NotificationSenderService notificationSenderService;
    @Autowired
    private EmailTemplateService emailTemplateService;
    @Autowired
    private ClientService clientService;
    @Autowired
    private ClientContractService clientContractService;
    @Autowired
    private ParentClientService parentClientService;
    @Autowired
    private UserProfileService userProfileService;
    @Autowired
    private StateService stateService;
    @Autowired
    private SSOWrapperService ssoWrapperService;


    /**
     * Sends the CLIENT_CREATED email only when the client is PENDING; for any other status the
     * parameters and lookups are built and nothing is sent.
     */
    @Override
    public void notifyClientSubmission(Client client) {

        EmailTemplateDTO emailTemplateDTO = emailTemplateService.getByCode("CLIENT_CREATED");
        Map<String, Object> paramMap = new HashMap<String, Object>();
        List<String> sendToUserList = new ArrayList<>();

        paramMap.put("client", client);
        paramMap.put("serviceTypeMap", getServiceTypeMap());
        paramMap.put("parentClient", parentClientService.getByCode(client.getParentCode()));
        paramMap.put("createdBy", userProfileService.getCmsUserById(client.getCreatedBy()));

        // valueOf throws IllegalArgumentException unless the state code exactly matches a
        // ClientStatus constant name.
        ClientStatus status = ClientStatus.valueOf(client.getState().getCode());

        // Looked up before the switch, so this query runs even when the status is not PENDING.
        Set<String> servicesAvailed = clientContractService.getServicesAvailedByClient(client.getCode());

        switch (status) {
            case PENDING:

                // Recipients start with the creator and the level-1 business SPOCs; the list is
                // not deduplicated, so an address in both appears twice.
                sendToUserList.add(clientService.fetchCreatedByEmail(client));
                sendToUserList.addAll(clientService.fetchSpocEmails(client,
                        ClientSpocType.DORTAVIK_BUSINESS, 1));

                // get services availed by client, and send email to corresponding finance managers
                if(!CollectionUtils.isEmpty(servicesAvailed)){

                    // Each availed service string must be a ServiceType name or valueOf throws;
                    // the types select the finance-manager permission groups whose members are
                    // added.
                    Set<ServiceType> serviceTypesAvailed = servicesAvailed.stream()
                            .map(ServiceType::valueOf).collect(Collectors.toSet());
                    Set<SSOPermissionGroup> ssoPermissionGroup = SSOPermissionGroup.getFinanceManager(serviceTypesAvailed);
                    ssoPermissionGroup.forEach(
                            pg ->
                                sendToUserList.addAll(ssoWrapperService.fetchEmailsByRole(pg))
                    );
                }

                // The subject is passed empty.
                notificationSenderService.notifyAsync(emailTemplateDTO, paramMap,
                        sendToUserList, "", this.getClass());
        }

    }


    /**
     * Picks a template per status and emails the business SPOCs at levels 1 and 2, plus the
     * creator for ACTIVE and REJECTED; INACTIVE goes to SPOCs only.
     */
    @Override
    public void notifyClientStatusUpdate(Client client, String comment) {

        EmailTemplateDTO emailTemplateDTO = null;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        List<String> sendToUserList = new ArrayList<>();

        paramMap.put("client", client);
        paramMap.put("serviceTypeMap", getServiceTypeMap());
        paramMap.put("parentClient", parentClientService.getByCode(client.getParentCode()));
        paramMap.put("createdBy", userProfileService.getCmsUserById(client.getCreatedBy()));
        // The current user and the comment exist only in this map and are not passed into the
        // PENDING path below.
        paramMap.put("userContext", UserContext.current());
        paramMap.put("comment", comment);

        ClientStatus status = ClientStatus.valueOf(client.getState().getCode());

        switch (status) {
            // Delegates to the submission email and returns, so the map built above, comment
            // included, is discarded.
            case PENDING:
                notifyClientSubmission(client);
                return;
            case ACTIVE:
                emailTemplateDTO = emailTemplateService.getByCode("CLIENT_APPROVED");
                sendToUserList.add(clientService.fetchCreatedByEmail(client));
                break;
            case REJECTED:
                emailTemplateDTO = emailTemplateService.getByCode("CLIENT_REJECTED");
                sendToUserList.add(clientService.fetchCreatedByEmail(client));
                break;
            case INACTIVE:
                emailTemplateDTO = emailTemplateService.getByCode("CLIENT_INACTIVATED");
                break;
        }

        sendToUserList.addAll(clientService.fetchSpocEmails(client, ClientSpocType.DORTAVIK_BUSINESS, 1));
        sendToUserList.addAll(clientService.fetchSpocEmails(client, ClientSpocType.DORTAVIK_BUSINESS, 2));

        // Skips sending when no address was found, e.g. an INACTIVE client with no SPOCs at either
        // level.
        if (sendToUserList.size() > 0) {
            notificationSenderService.notifyAsync(emailTemplateDTO, paramMap,
                    sendToUserList, "", this.getClass());
        }

    }

    /**
     * Runs the lookups and sends in one Spring transaction. tat must be non-null, since it is
     * unboxed for the window, and only TAT1 or TAT2 lead to emails. The window runs from tat+1
     * hours minus Constants.ONE milliseconds before executionTimestamp to tat hours before it;
     * with tat 24 and a 10:00 run it covers clients created from just before 09:00 to 10:00 the
     * previous day.
     */
    @Transactional
    @Override
    public void notifyClientActionPending(Integer tat, DateTime executionTimestamp) {

        // Get all clients which are in PENDING state
        List<Client> clients = clientService.getClientsByStateAndCreatedBetween(
                stateService.getByCode(ClientStatus.PENDING.toString(), Boolean.TRUE),
                executionTimestamp.minusHours(tat + 1).minus(Constants.ONE.intValue()),
                executionTimestamp.minusHours(tat));

        // This query has already run even when tat later proves unmatched.
        if (CollectionUtils.isEmpty(clients)) {
            log.info("No client in PENDING state. No notifications to send. Returning..");
            return;
        }

        // Codes are batched so services availed by all these clients come from one call, keyed by
        // client code.
        List<String> clientCodes = clients.stream()
                .map(Client::getCode)
                .collect(Collectors.toList());

        Map<String, Set<ServiceType>> clientToServicesAvailed =
                clientContractService.getServicesAvailedByClients(clientCodes);

        // common email list includes the CFO emails getting notified in every mail
        Set<String> commonEmailList = new HashSet<>();
        EmailTemplateDTO emailTemplateDTO;

        if (Constants.TAT1.equals(tat)) { //if tat1 expired, send notification to appropriate VPs
            emailTemplateDTO = emailTemplateService.getByCode("CLIENT_STATUS_UPDATE_PENDING_VP");
        } else if (Constants.TAT2.equals(tat)) { //if tat2 expired, send notification to CFOs and appropriate VPs
            emailTemplateDTO = emailTemplateService.getByCode("CLIENT_STATUS_UPDATE_PENDING_CFO");
            // Fetched once and shared by every client in this run.
            commonEmailList.addAll(ssoWrapperService.fetchEmailsByRole(SSOPermissionGroup.cfo));
        } else {
            log.warn("Provided TAT does not match existing criteria to trigger emails. - {}", tat);
            return;
        }

        for (Client client : clients) {

            // this client's VPs and the common CFOs
            Set<String> vpAndCfoEmails = new HashSet<>(commonEmailList);
            // A fresh copy of the common set per client keeps one client's VPs out of the next
            // client's email; a client with no availed services gets only the CFOs, or nobody from
            // this set at TAT1.
            if(!CollectionUtils.isEmpty(clientToServicesAvailed.get(client.getCode()))){

                Set<ServiceType> servicesAvailed = clientToServicesAvailed.get(client.getCode());
                Set<SSOPermissionGroup> ssoPermissionGroup = SSOPermissionGroup.getFinanceVp(servicesAvailed);
                ssoPermissionGroup.forEach(
                        pg -> vpAndCfoEmails.addAll(ssoWrapperService.fetchEmailsByRole(pg))
                );
            }

            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("serviceTypeMap", getServiceTypeMap());
            List<String> clientSpecificEmails = new ArrayList<>();
            paramMap.put("client", client);
            paramMap.put("parentClient", parentClientService.getByCode(client.getParentCode()));
            paramMap.put("createdBy", userProfileService.getCmsUserById(client.getCreatedBy()));

            // Only the VP and CFO part is deduplicated; the creator and level-1 SPOC addresses are
            // appended as they are, so repeats are possible.
            clientSpecificEmails.addAll(vpAndCfoEmails);
            clientSpecificEmails.add(clientService.fetchCreatedByEmail(client));
            clientSpecificEmails.addAll(clientService.fetchSpocEmails(client,
                    ClientSpocType.DORTAVIK_BUSINESS, 1));

            // The subject carries the client id, e.g. "Client id : 42".
            notificationSenderService.notifyAsync(emailTemplateDTO, paramMap,
                    clientSpecificEmails, "Client id : " + client.getId(), this.getClass());
        }
    }

    /**
     * Maps each ServiceType's toString() to its getStr() label for the templates; a new map is
     * built on every call, once per client in the timed check.
     */
    private Map<String, String> getServiceTypeMap() {

        Map<String, String> map = new HashMap<>();
        Arrays.asList(ServiceType.values()).forEach(
                c -> {
                    map.put(c.toString(), c.getStr());
                });

        return map;
    }


}
