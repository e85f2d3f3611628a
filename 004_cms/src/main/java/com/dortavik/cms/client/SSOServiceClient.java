/*
 * Declares a Feign client for the SSO service. It exchanges form credentials for an OAuth2 access
 * token and looks up LDAP users by group or by username. Its Response type comes from the oauth2
 * resource package, not from the finance Response used by the other clients.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.LdapUser;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base address comes from the sso.service.feign.url property.
 */
@Component
@FeignClient(
    name = "sso-service-client",
    url = "#{'${sso.service.feign.url}'}",
    fallback = FeignClientFallback.class,
    configuration = AuthorizationFeignClientConfig.class)
public interface SSOServiceClient {
  /**
   * The MultiValueMap is encoded as form fields because the consumes type is
   * application/x-www-form-urlencoded. Each key can carry several values.
   */
  @RequestMapping(
      value = "/sso/token",
      method = RequestMethod.POST,
      consumes = "application/x-www-form-urlencoded")
  Response<OAuth2AccessToken> resetToken(@RequestBody MultiValueMap<String, String> request);

  /**
   * Each group name becomes its own groupCn parameter, while groupOu is sent once and applies to
   * all of them.
   */
  @RequestMapping(value = "/group/users", method = RequestMethod.GET)
  Response<List<LdapUser>> fetchUsersFromGroup(
      @RequestParam(name = "groupCn") List<String> groupCn,
      @RequestParam(name = "groupOu") String groupOu);

  /**
   * The usernames expand to repeated usernames parameters, so several users are fetched in one
   * request.
   */
  @RequestMapping(value = "/multiple-users", method = RequestMethod.GET)
  Response<List<LdapUser>> fetchMultipleUsers(@RequestParam(name = "usernames") List<String> usernames);
}
