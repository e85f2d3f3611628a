/*
 * Checks sign-in. A token for "maker" yields that user's email, a positive id and the maker role
 * from /cms/user. Without a token, /cms/user answers 401 while a /master lookup gets past security
 * and answers not found. A user without roles is refused when deleting a cache key.
 */
package com.dortavik.cms.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.ServiceTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The caller's token fills UserContext; no token is refused; /master stays open. */
public class SignInTest extends ServiceTestBase {

  @Test
  public void tokenFillsUserContextAndCmsUser() {
    ResponseEntity<JsonNode> answer = call(HttpMethod.GET, "/cms/user", "maker", null);
    assertThat(answer.getStatusCodeValue()).isEqualTo(200);
    JsonNode user = answer.getBody().get("response");
    assertThat(user.get("email").asText()).isEqualTo("maya.maker@corp.example");
    assertThat(user.get("userId").asLong()).isPositive();
    assertThat(user.get("accessRoleSet").toString()).contains("ROLE_CLIENT_MAKER");
  }

  @Test
  public void requestWithoutTokenIsRefusedButMasterIsOpen() {
    // A null user makes call send no token.
    assertThat(call(HttpMethod.GET, "/cms/user", null, null).getStatusCodeValue()).isEqualTo(401);
    ResponseEntity<JsonNode> open = call(HttpMethod.GET, "/master/clients/NOCLI", null, null);
    // Getting the not-found message rather than a refusal shows /master was reached without a
    // token.
    assertThat(open.getBody().get("errorMessage").asText()).isEqualTo("Requested resource not found");
  }

  @Test
  public void missingRoleAnswers401() {
    // This expects 401, not 403, for a signed-in user who lacks the role.
    assertThat(call(HttpMethod.DELETE, "/caches?key=x", "noroles", null).getStatusCodeValue()).isEqualTo(401);
  }
}
