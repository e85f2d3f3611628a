/*
 * Resolves sets of users for a UserType by calling the user-management client with fixed
 * organisation filters, and finds finance users through SSO group membership. getUserListByType is
 * the core: for BD it merges the results of four group lookups into one set, and for CFO, finance
 * manager or finance VP it makes one lookup. getUserEmailsByType builds on it by keeping only the
 * emails. getDortavikFinanceUsers queries six LDAP groups in one SSO call and keeps users whose
 * name contains a pattern. The nested Response class is the envelope returned by the
 * user-management client methods.
 */
package com.dortavik.cms.client.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.IUserManagementClient;
import com.dortavik.cms.client.SSOServiceClient;
import com.dortavik.cms.client.UserManagementClient;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.enums.UserType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.SSOSuperTokenFetcherService;
import com.dortavik.oauth2.resource.model.LdapUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class UserManagementClientImpl implements IUserManagementClient {

    private static final Logger log = LoggerFactory.getLogger(UserManagementClientImpl.class);

    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * These four values go positionally to getFinanceVPUsers as business unit, department,
     * sub-department and specific department. The finance manager filter further down uses the
     * same business unit and department and differs only in sub-department.
     */
    private static final String FINANCE_VP_BU = "Finance";
    private static final String FINANCE_VP_DEPARTMENT = "Prime_and_Green";
    private static final String FINANCE_VP_SUB_DEPARTMENT = "";
    private static final String FINANCE_VP_SPECIFIC_DEPARTMENT = "";

    /**
     * getDortavikFinanceUsers sends all six group names below, with this OU, in a single SSO
     * request.
     */
    private static final String CMS_GROUP_OU = "contract_management_system";
    private static final String PRIME_FINANCE_VP_GROUP = "prime_finance_vp";
    private static final String PRIME_FINANCE_MANAGER_GROUP = "prime_finance_manager";
    private static final String PRIME_FINANCE_EXECUTIVE_GROUP = "prime_finance_executive";
    private static final String ZOOM_FINANCE_VP_GROUP = "zoom_finance_vp";
    private static final String ZOOM_FINANCE_MANAGER_GROUP = "zoom_finance_manager";
    private static final String ZOOM_FINANCE_EXECUTIVE_GROUP = "zoom_finance_executive";

    /**
     * Each BD group's four values feed one of getBD1Users to getBD4Users, and UserType.BD requests
     * all four. For example, BD1 and BD2 share the business unit Enterprise_Sales but use
     * different departments.
     */
    private static final String BD1_BU = "Enterprise_Sales";
    private static final String BD1_DEPARTMENT = "Prime_Service";
    private static final String BD1_SUB_DEPARTMENT = "Central_Service_Team";
    private static final String BD1_SPECIFIC_DEPARTMENT = "";

    private static final String BD2_BU = "Enterprise_Sales";
    private static final String BD2_DEPARTMENT = "Sales_Team";
    private static final String BD2_SUB_DEPARTMENT = "";
    private static final String BD2_SPECIFIC_DEPARTMENT = "";

    private static final String BD3_BU = "Green";
    private static final String BD3_DEPARTMENT = "Sales_Team";
    private static final String BD3_SUB_DEPARTMENT = "";
    private static final String BD3_SPECIFIC_DEPARTMENT = "";

    private static final String BD4_BU = "Zoom";
    private static final String BD4_DEPARTMENT = "OPC";
    private static final String BD4_SUB_DEPARTMENT = "LH_Desk";
    private static final String BD4_SPECIFIC_DEPARTMENT = "";

    private static final String CFO_BU = "Finance";
    private static final String CFO_DEPARTMENT = "";
    private static final String CFO_SUB_DEPARTMENT = "";
    private static final String CFO_SPECIFIC_DEPARTMENT = "";

    private static final String FINANCE_MGR_BU = "Finance";
    private static final String FINANCE_MGR_DEPARTMENT = "Prime_and_Green";
    private static final String FINANCE_MGR_SUB_DEPARTMENT = "Billing_and_Collection_-_Prime_and_Green";
    private static final String FINANCE_MGR_SPECIFIC_DEPARTMENT = "";

    @Autowired
    private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;

    /**
     * Used for all lookups made by getUserListByType; each of its methods returns the nested
     * Response, whose getResponse() gives the user list.
     */
    @Autowired
    private UserManagementClient userManagementClient;

    /**
     * Used only by getDortavikFinanceUsers for the single group-membership query.
     */
    @Autowired
    SSOServiceClient ssoServiceClient;

    @Autowired
    ICacheFactory cacheFactory;

    @Override
    public Set<UserDTO> getUserListByType(UserType userType) {
        // A HashSet, so a user returned by several BD groups is kept once, as far as UserDTO's
        // equals and hashCode treat the entries as equal.
        Set<UserDTO> userList = new HashSet<>();
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            if (UserType.BD.equals(userType)) {
                // The client call has already finished before AsyncResult wraps its value, so the
                // four BD lookups run one after another on the calling thread, and each get()
                // returns at once.
                Future<List<UserDTO>> bd1UserList = new AsyncResult<>(userManagementClient.getBD1Users(BD1_BU,
                        BD1_DEPARTMENT, BD1_SUB_DEPARTMENT, BD1_SPECIFIC_DEPARTMENT).getResponse());
                Future<List<UserDTO>> bd2UserList = new AsyncResult<>(userManagementClient.getBD2Users(BD2_BU,
                        BD2_DEPARTMENT, BD2_SUB_DEPARTMENT, BD2_SPECIFIC_DEPARTMENT).getResponse());
                Future<List<UserDTO>> bd3UserList = new AsyncResult<>(userManagementClient.getBD3Users(BD3_BU,
                        BD3_DEPARTMENT, BD3_SUB_DEPARTMENT, BD3_SPECIFIC_DEPARTMENT).getResponse());
                Future<List<UserDTO>> bd4UserList = new AsyncResult<>(userManagementClient.getBD4Users(BD4_BU,
                        BD4_DEPARTMENT, BD4_SUB_DEPARTMENT, BD4_SPECIFIC_DEPARTMENT).getResponse());
                // If any lookup's getResponse() is null, addAll throws a NullPointerException,
                // which neither catch block handles.
                userList.addAll(bd1UserList.get());
                userList.addAll(bd2UserList.get());
                userList.addAll(bd3UserList.get());
                userList.addAll(bd4UserList.get());
            } else {
                // Only CFO, FINANCE_MANAGER and FINANCE_VP make a call here; any other type falls
                // to default and returns an empty set. A null userType fails the BD check and then
                // throws a NullPointerException at this switch.
                switch (userType) {
                    case CFO:
                        Future<List<UserDTO>> cfoUserList = new AsyncResult<>(userManagementClient.getCFOUsers(CFO_BU,
                                CFO_DEPARTMENT, CFO_SUB_DEPARTMENT, CFO_SPECIFIC_DEPARTMENT).getResponse());
                        userList.addAll(cfoUserList.get());
                        break;
                    case FINANCE_MANAGER:
                        Future<List<UserDTO>> financeManagerUserList = new AsyncResult<>(userManagementClient.
                                getFinanceManagerUsers(FINANCE_MGR_BU, FINANCE_MGR_DEPARTMENT,
                                        FINANCE_MGR_SUB_DEPARTMENT, FINANCE_MGR_SPECIFIC_DEPARTMENT).getResponse());
                        userList.addAll(financeManagerUserList.get());
                        break;
                    case FINANCE_VP:
                        Future<List<UserDTO>> financeVPUserList = new AsyncResult<>(userManagementClient.
                                getFinanceVPUsers(FINANCE_VP_BU, FINANCE_VP_DEPARTMENT,
                                        FINANCE_VP_SUB_DEPARTMENT, FINANCE_VP_SPECIFIC_DEPARTMENT).getResponse());
                        userList.addAll(financeVPUserList.get());
                        break;
                    default:
                        break;
                }
            }

        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before wrapping the error, so code further up
            // the call chain can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            log.info("InterruptedException Occurred, something went wrong, {}", e);
            throw new CMSException("InterruptedException Occurred, something went wrong");
        } catch (ExecutionException e) {
            log.info("InterruptedException Occurred, something went wrong, {}", e);
            throw new CMSException("ExecutionException Occurred, something went wrong");
        } finally {
            // Stops the watch on both success and failure, but the timing line below is logged
            // only when no exception was thrown.
            stopWatch.stop();
        }
        log.info("getUserListByType() - User type : {} Response size : {}, timeElapsed : {}ms",
                userType.toString(), userList.size(), stopWatch.getTotalTimeMillis());
        return userList;
    }

    @Override
    public Set<String> getUserEmailsByType(UserType userType) {
        // Two users who share an email collapse into one entry in the returned set.
        Set<UserDTO> userList = getUserListByType(userType);
        return userList.
                stream().
                map(UserDTO::getEmail).
                collect(Collectors.toSet());
    }

    @Override
    public List<UserDTO> getDortavikFinanceUsers(String pattern) {

        // All six groups are sent together with CMS_GROUP_OU, so one SSO call covers both the
        // prime and zoom finance roles.
        List<String> groupCn = new ArrayList<>();
        groupCn.add(PRIME_FINANCE_VP_GROUP);
        groupCn.add(PRIME_FINANCE_MANAGER_GROUP);
        groupCn.add(PRIME_FINANCE_EXECUTIVE_GROUP);
        groupCn.add(ZOOM_FINANCE_VP_GROUP);
        groupCn.add(ZOOM_FINANCE_MANAGER_GROUP);
        groupCn.add(ZOOM_FINANCE_EXECUTIVE_GROUP);

        com.dortavik.oauth2.resource.controller.Response<List<LdapUser>> ldapUsersResponse
                = ssoServiceClient.fetchUsersFromGroup(groupCn, CMS_GROUP_OU);
        // A missing payload is treated as an SSO failure and raised as a CMSException.
        if (ldapUsersResponse.getResponse() == null) {
            throw new CMSException("Error in fetching dortavik finance users from SSO");
        }

        List<LdapUser> ldapUserList = ldapUsersResponse.getResponse();

        if (ldapUserList == null || ldapUserList.isEmpty()) {
            // An empty group result returns null, while users that exist but do not match the
            // pattern give an empty list, so callers must handle both cases.
            return null;
        }

        List<UserDTO> userDtoList = new ArrayList<>();
        for (LdapUser ldapUser : ldapUserList) {
            // The match is a case-insensitive substring test: for example, pattern "ABC" matches
            // the name "xabcx". An empty pattern matches every user, and a null pattern throws a
            // NullPointerException.
            if (ldapUser.getName().toLowerCase().contains(pattern.toLowerCase())) {
                UserDTO userDTO = new UserDTO();
                // String concatenation turns a null first or last name into the text "null" within
                // the display name.
                userDTO.setName(ldapUser.getFirstName() + " " + ldapUser.getLastName());
                // The LDAP name value doubles as the email, the same field the pattern was matched
                // against.
                userDTO.setEmail(ldapUser.getName());
                userDTO.setContactNumber(ldapUser.getContactNumber());
                userDtoList.add(userDTO);
            }
        }

        return userDtoList;
    }

    /**
     * Lombok generates getters, setters, toString and both constructors. The user-management
     * client methods return this type, and getUserListByType reads only its response field.
     */
    @AllArgsConstructor
    @Getter
    @NoArgsConstructor
    @ToString
    @Setter
    public static class Response<T> {

        private T response;
        private String status;
        private String errorMessage;
    }

}
