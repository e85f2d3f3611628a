package com.dortavik.cms;

import com.dortavik.cms.app.ContractManagementSystem;
import com.dortavik.cms.config.PropertySourceConfig;
import com.dortavik.finance.config.FinanceCommonsServiceConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.RandomStringUtils;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import standins.servers.StandInServers;

/**
 * Starts the stand-in servers and the service as ContractManagementSystem.main joins it (its four sources), on a
 * random port against MariaDB; tests call it over HTTP with tokens from the SSO stand-in.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    classes = {ContractManagementSystem.class, OAuth2ResourceConfig.class, FinanceCommonsServiceConfig.class,
        PropertySourceConfig.class},
    properties = {"hazelcast.group.name=cms-test-${standins.port-offset:0}", "hazelcast.network.port=5801",
        "hazelcast.cms.instance1.url=127.0.0.1:5801"})
public abstract class ServiceTestBase {

  /** standins.port-offset (system property) moves the stand-ins' ports and the test database, so runs can overlap. */
  protected static final int OFFSET = Integer.getInteger("standins.port-offset", 0);

  static {
    if (OFFSET != 0) {
      Properties settings = new Properties();
      try (InputStream in = ServiceTestBase.class.getResourceAsStream("/application.properties")) {
        settings.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      settings.stringPropertyNames().forEach(key -> System.setProperty(key, settings.getProperty(key)
          .replace(":9100", ":" + (9100 + OFFSET)).replace(":27017", ":" + (27017 + OFFSET))
          .replace(":9092", ":" + (9092 + OFFSET)).replace("/cms?", "/cms_" + OFFSET + "?")));
      System.setProperty("mongo.port", String.valueOf(27017 + OFFSET));
    }
    StandInServers.startAll();
  }

  private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
  protected static final ObjectMapper MAPPER = new ObjectMapper();

  @Autowired
  protected TestRestTemplate rest;

  @Autowired
  private JdbcTemplate clientCodes;

  /** A random five-character client code that no client or parent client holds yet (the database outlives runs). */
  protected String newClientCode() {
    String code;
    do {
      code = RandomStringUtils.randomAlphanumeric(5).toUpperCase();
    } while (clientCodes.queryForObject("select count(*) from client where code = ?", Integer.class, code)
        + clientCodes.queryForObject("select count(*) from parent_client where code = ?", Integer.class, "P-" + code) > 0);
    return code;
  }

  /** A bearer token that the SSO stand-in issued for the user (password = user name in users.json). */
  protected static String token(String user) {
    return TOKENS.computeIfAbsent(user, u -> {
      MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
      form.add("grant_type", "password");
      form.add("username", u);
      form.add("password", u);
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
      Map<?, ?> answer = new RestTemplate().postForObject("http://127.0.0.1:" + (9100 + OFFSET) + "/sso/oauth/token",
          new HttpEntity<>(form, headers), Map.class);
      return (String) answer.get("access_token");
    });
  }

  /** The mails the notification stand-in received (JSON), read again for up to 10 s until they hold every text. */
  protected static String mailsContaining(String... texts) throws InterruptedException {
    String mails = "";
    for (int i = 0; i < 100 && !Arrays.stream(texts).allMatch(mails::contains); i++) {
      if (i > 0) {
        Thread.sleep(100);
      }
      mails = new RestTemplate().getForObject("http://127.0.0.1:" + (9100 + OFFSET) + "/notification/mails",
          String.class);
    }
    return mails;
  }

  /** Calls the service as the user (null: no token) and reads the JSON answer. */
  protected ResponseEntity<JsonNode> call(HttpMethod method, String path, String user, Object body,
      String... headerPairs) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    if (user != null) {
      headers.setBearerAuth(token(user));
    }
    for (int i = 0; i + 1 < headerPairs.length; i += 2) {
      headers.add(headerPairs[i], headerPairs[i + 1]);
    }
    return rest.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class);
  }
}
