/*
 * Looks up the email addresses of users in an SSO permission group under the configured
 * organisational unit, using the service account credentials.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.SSOPermissionGroup;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.SSOWrapperService;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.oauth2.resource.service.SsoService;

import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SSOWrapperServiceImpl implements SSOWrapperService {
  private static final Logger log = LoggerFactory.getLogger(SSOWrapperServiceImpl.class);

  @Value("${sso.ou}")
  private String ssoOU;

  @Value("${sso.username}")
  private String ssoUserName;

  @Value("${sso.password}")
  private String ssoPassword;

  @Autowired private SsoService ssoService;

  @Override
  public List<String> fetchEmailsByRole(SSOPermissionGroup role) {
    List<String> emailList = new ArrayList<>();
    // A null role, or one whose string form is blank, returns an empty list without calling SSO.
    if (role != null && !StringUtils.isBlank(role.toString())) {
      try {
        // Authentication failures become a CMSException; otherwise the SSO result is returned as
        // given.
        emailList =
            ssoService.getUsersByPermissionGroup(
                ssoOU, role.toString(), ssoUserName, ssoPassword);
      } catch (AuthenticationException e) {
        log.warn("Error occurred while authenticating with SSO. Error - {}", e);
        throw new CMSException("Error while authenticating with sso.");
      }
    }
    return emailList;
  }
}
