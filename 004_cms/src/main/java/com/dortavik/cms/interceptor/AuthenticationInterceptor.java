/*
 * Runs before each handled request to copy the OAuth2 identity from Spring Security into the
 * current UserContext and into the logging MDC. The token comes from the Authorization header, and
 * the name and authorities come from the OAuth2Authentication. Profile fields come from the OAuth2
 * request parameters, and the CMS user id comes from UserProfileService. OPTIONS requests pass
 * untouched, and requests without an OAuth2 authentication are stopped with 400.
 * RequestContextListener clears UserContext when the request ends.
 */
package com.dortavik.cms.interceptor;

import com.google.common.base.Joiner;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.finance.context.UserContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service
public class AuthenticationInterceptor extends HandlerInterceptorAdapter {

  private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

  @Autowired
  private UserProfileService userProfileService;

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    // Preflight OPTIONS requests are let through before any header or authentication is read, so
    // no context is set for them.
    if (request.getMethod().equals(HttpMethod.OPTIONS.toString())) {
      return true;
    }

    String authorization = request.getHeader("Authorization"),
        token = null;
    if (authorization != null) {
      // The header must split into exactly two parts, so "Bearer abc" gives token "abc". A header
      // with one part or with extra spaces leaves token null, while authentication still proceeds.
      String[] tokens = authorization.split(" ");
      if (tokens.length == 2) {
        token = tokens[1];
      }
    }

    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    if (authentication instanceof OAuth2Authentication) {
      OAuth2Authentication oAuth2Authentication
          = (OAuth2Authentication) authentication;
      UserContext userContext = UserContext.current();
      userContext.setToken(token);
      userContext.setUsername(oAuth2Authentication.getName());
      Set<String> authorities = new HashSet<>();
      for (GrantedAuthority each : oAuth2Authentication.getAuthorities()) {
        authorities.add(each.getAuthority());
      }
      userContext.setAccessRoleSet(authorities);
      // A missing key leaves the matching field null rather than failing the request.
      Map<String,String> map = oAuth2Authentication.getOAuth2Request().getRequestParameters();

      userContext.setEmail(map.containsKey("email") ? map.get("email") : null);
      userContext.setContactNumber(map.containsKey("mobile") ? map.get("mobile") : null);
      userContext.setFirstName(map.containsKey("first_name") ? map.get("first_name") : null);
      userContext.setLastName(map.containsKey("last_name") ? map.get("last_name") : null);
      userContext.setUserId(userProfileService.getCurrentCmsUserId());

      // First and last names are joined with a space and nulls are skipped, so first "Asha" with
      // no last name logs "username:Asha". The username label therefore holds the display name.
      String mdcData =
          String.format("[appId:%s | username:%s | email:%s] ",
              "CMS",
              Joiner.on(" ").skipNulls().join(UserContext.current().getFirstName(),
                  UserContext.current().getLastName()),
              UserContext.current().getEmail());
      MDC.put("mdcData", mdcData);
      return true;
    } else {
      // Setting the status and flushing commits the 400 before returning false halts the chain. An
      // IOException while flushing is only printed.
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      try {
        response.flushBuffer();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }
  }

}
