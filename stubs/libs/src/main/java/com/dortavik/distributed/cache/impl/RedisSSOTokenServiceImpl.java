// Stand-in for the distributed library: the service account's SSO token, kept in Redis until it expires.
package com.dortavik.distributed.cache.impl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * getAuthToken gives a complete Authorization value ("Bearer ..."): from Redis while it lives,
 * else a fresh password grant for ${sso.username} at ${sso.service.feign.url}/oauth/token, stored
 * for its expires_in less a minute.
 */
@Service
public class RedisSSOTokenServiceImpl {

  private static final String TOKEN_KEY = "cms:sso:service-token";

  private final StringRedisTemplate redisTemplate;
  private final RestTemplate restTemplate = new RestTemplate();

  @Value("${sso.service.feign.url}")
  private String ssoUrl;

  @Value("${sso.username}")
  private String username;

  @Value("${sso.password}")
  private String password;

  public RedisSSOTokenServiceImpl(StringRedisTemplate redisTemplate) {
    this.redisTemplate = redisTemplate;
  }

  public String getAuthToken() {
    String token = redisTemplate.opsForValue().get(TOKEN_KEY);
    if (token == null) {
      Map<?, ?> answer = fetchToken();
      token = "Bearer " + answer.get("access_token");
      long expiresIn = answer.get("expires_in") instanceof Number
          ? ((Number) answer.get("expires_in")).longValue() : 0;
      redisTemplate.opsForValue().set(TOKEN_KEY, token, Math.max(expiresIn - 60, 1), TimeUnit.SECONDS);
    }
    return token;
  }

  public void clearToken() {
    redisTemplate.delete(TOKEN_KEY);
  }

  private Map<?, ?> fetchToken() {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("grant_type", "password");
    form.add("username", username);
    form.add("password", password);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    Map<?, ?> answer = restTemplate.postForObject(ssoUrl + "/oauth/token",
        new HttpEntity<>(form, headers), Map.class);
    if (answer == null || answer.get("access_token") == null) {
      throw new IllegalStateException("SSO gave no access token for " + username);
    }
    return answer;
  }
}
