/*
 * Calls the SSO service for three tasks: fetching an access token with the user-creation admin
 * account, searching LDAP users by a pattern with the service account, and resetting that
 * account's session. Failed or empty SSO responses are logged and rethrown as CMSException
 * carrying the SSO error message. LDAP users are mapped to UserDTOs with trimmed contact and email
 * values and a joined first and last name.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.client.SSOServiceClient;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.SSOSuperTokenFetcherService;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.LdapUser;
import com.dortavik.oauth2.resource.service.SsoService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class SSOSuperTokenFetcherServiceImpl implements SSOSuperTokenFetcherService {

  private static final Logger log = LoggerFactory.getLogger(SSOSuperTokenFetcherServiceImpl.class);

  @Autowired private SsoService ssoService;

  @Autowired private SSOServiceClient ssoServiceClient;

  /**
   * The admin credentials are used only for the token fetch; the sso credentials below serve the
   * user search and the session reset.
   */
  @Value("${user_creation.admin.username}")
  private String userAdminUsername;

  @Value("${user_creation.admin.password}")
  private String userAdminPassword;

  @Value("${sso.username}")
  private String ssoUsername;

  @Value("${sso.password}")
  private String ssoPassword;

  @Override
  public String getSuperToken() {
    // The token is read from the response body only when the request succeeds.
    Response<String> response = ssoService.getUserAccessToken(userAdminUsername, userAdminPassword);
    // A success status with a null body also counts as failure, so callers never get a null token.
    if (!Response.RequestStatus.SUCCESS.equals(response.getStatus())
        || response.getResponse() == null) {
      log.warn("SSO Super Token API Response - {}", response.getErrorMessage());
      throw new CMSException(response.getErrorMessage());
    }
    return response.getResponse();
  }

  @Override
  public List<UserDTO> getLdapUsers(String pattern) {

    Response<List<LdapUser>> ldapUsersRes =
        ssoService.searchUsersByEmailMobileCodeContains(pattern, ssoUsername, ssoPassword);
    // All three checks must hold, so a success status that still carries an error message is
    // rejected.
    if (ldapUsersRes.getStatus().equals(Response.RequestStatus.SUCCESS)
        && ldapUsersRes.getErrorMessage() == null
        && ldapUsersRes.getResponse() != null) {
      return convert(ldapUsersRes.getResponse());
    } else {
      log.warn("Ldap User Search API Response - {}", ldapUsersRes.getErrorMessage());
      throw new CMSException(ldapUsersRes.getErrorMessage());
    }
  }

  @Override
  public void resetUserSession() {
    // Form fields for a password grant with session_reset set, passed to the client as a
    // multi-value map.
    MultiValueMap<String, String> payload = new LinkedMultiValueMap<>();
    payload.add("username", ssoUsername);
    payload.add("password", ssoPassword);
    payload.add("grant_type", "password");
    payload.add("client_id", "sso");
    payload.add("session_reset", "yes");
    ssoServiceClient.resetToken(payload);
  }

  private List<UserDTO> convert(List<LdapUser> ldapUsers) {
    List<UserDTO> dtos = new ArrayList<>();
    ldapUsers.forEach(lu -> dtos.add(convert(lu)));
    return dtos;
  }

  private UserDTO convert(LdapUser ldapUser) {
    UserDTO dto = new UserDTO();
    dto.setContactNumber(
        ldapUser.getContactNumber() != null ? ldapUser.getContactNumber().trim() : null);
    // The email is taken from the LDAP user's name value, which must be non-null here.
    dto.setEmail(ldapUser.getName().trim());
    dto.setName(getName(ldapUser));
    return dto;
  }

  private String getName(LdapUser ldapUser) {
    // Missing parts become empty strings, so first name Ana with no last name gives "Ana " and
    // both missing give a single space.
    return (ldapUser.getFirstName() != null ? ldapUser.getFirstName() : "")
        + " "
        + (ldapUser.getLastName() != null ? ldapUser.getLastName() : "");
  }
}
