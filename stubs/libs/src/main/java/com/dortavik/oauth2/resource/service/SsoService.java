// Stand-in for the sign-in (oauth2) library: calls to the SSO service (token, user search, permission groups).
package com.dortavik.oauth2.resource.service;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.LdapUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Talks to the SSO service at ssoUrl: POST /oauth/token (password grant), GET /users/search?pattern
 * and GET /group/users?groupCn&groupOu, the last two with the bearer token of the given account.
 */
public class SsoService {

  private static final ParameterizedTypeReference<Response<List<LdapUser>>> USERS =
      new ParameterizedTypeReference<Response<List<LdapUser>>>() {};

  private final String ssoUrl;
  private final RestTemplate restTemplate = new RestTemplate();

  public SsoService(String ssoUrl) {
    this.ssoUrl = ssoUrl;
  }

  public Response<String> getUserAccessToken(String username, String password) {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("grant_type", "password");
    form.add("username", username);
    form.add("password", password);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    try {
      Map<?, ?> token = restTemplate.postForObject(ssoUrl + "/oauth/token",
          new HttpEntity<>(form, headers), Map.class);
      Object accessToken = token == null ? null : token.get("access_token");
      if (accessToken == null) {
        return new Response<>(null, Response.RequestStatus.FAILURE, "No access token from SSO");
      }
      return new Response<>(accessToken.toString(), Response.RequestStatus.SUCCESS, null);
    } catch (RestClientException e) {
      return new Response<>(null, Response.RequestStatus.FAILURE, e.getMessage());
    }
  }

  public Response<List<LdapUser>> searchUsersByEmailMobileCodeContains(String pattern,
      String username, String password) {
    Response<String> token = getUserAccessToken(username, password);
    if (token.getResponse() == null) {
      return new Response<>(null, Response.RequestStatus.FAILURE, token.getErrorMessage());
    }
    String url = UriComponentsBuilder.fromHttpUrl(ssoUrl + "/users/search")
        .queryParam("pattern", pattern).toUriString();
    try {
      return restTemplate.exchange(url, HttpMethod.GET, bearer(token.getResponse()), USERS).getBody();
    } catch (RestClientException e) {
      return new Response<>(null, Response.RequestStatus.FAILURE, e.getMessage());
    }
  }

  /** Emails (user names) of the members of the permission group; the account must sign in. */
  public List<String> getUsersByPermissionGroup(String ou, String group, String username,
      String password) throws AuthenticationException {
    Response<String> token = getUserAccessToken(username, password);
    if (token.getResponse() == null) {
      throw new AuthenticationException(token.getErrorMessage());
    }
    String url = UriComponentsBuilder.fromHttpUrl(ssoUrl + "/group/users")
        .queryParam("groupCn", group).queryParam("groupOu", ou).toUriString();
    Response<List<LdapUser>> users =
        restTemplate.exchange(url, HttpMethod.GET, bearer(token.getResponse()), USERS).getBody();
    if (users == null || users.getResponse() == null) {
      return Collections.emptyList();
    }
    return users.getResponse().stream().map(LdapUser::getName).collect(Collectors.toList());
  }

  private HttpEntity<Void> bearer(String token) {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(token);
    return new HttpEntity<>(headers);
  }
}
