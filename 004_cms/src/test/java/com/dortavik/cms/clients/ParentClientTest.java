/*
 * Checks the parent client endpoints in one pass: create with a lower-cased code, read, search,
 * list and archive by DELETE, then field-level validation of a bad create. After the DELETE the
 * parent reads as a null response and leaves the list, while the other parent stays.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Parent clients are created (code upper-cased), read, searched, listed and archived. */
public class ParentClientTest extends ClientFixture {

  @Test
  public void createReadSearchListAndArchive() {
    // The body keeps P- and lower-cases the rest of code, yet the response must equal code itself,
    // so the server is expected to upper-case it.
    String code = code("P-", 7);
    ResponseEntity<JsonNode> created = call(HttpMethod.POST, "/parentclients", "csm", MAPPER.createObjectNode()
        .put("code", "P-" + code.substring(2).toLowerCase()).put("name", "Parent A").put("legalEntityName", "Parent A Ltd"));
    assertThat(created.getBody().get("response").get("code").asText()).isEqualTo(code);
    String other = newParent();

    assertThat(call(HttpMethod.GET, "/parentclients/" + code, "csm", null).getBody().get("response")
        .get("legalEntityName").asText()).isEqualTo("Parent A Ltd");
    assertThat(call(HttpMethod.GET, "/parentclients/search?pattern=" + code, "csm", null).getBody().get("response")
        .findValuesAsText("code")).containsExactly(code);
    assertThat(call(HttpMethod.GET, "/parentclients", "csm", null).getBody().get("response").findValuesAsText("code"))
        .contains(code, other);

    assertThat(call(HttpMethod.DELETE, "/parentclients/" + code, "csm", null).getStatusCodeValue()).isEqualTo(200);
    // An archived parent is read back as a null response rather than an error.
    assertThat(call(HttpMethod.GET, "/parentclients/" + code, "csm", null).getBody().get("response").isNull()).isTrue();
    assertThat(call(HttpMethod.GET, "/parentclients", "csm", null).getBody().get("response").findValuesAsText("code"))
        .doesNotContain(code).contains(other);
  }

  @Test
  public void invalidPayloadIsRejectedFieldByField() {
    ResponseEntity<JsonNode> answer = call(HttpMethod.POST, "/parentclients", "csm",
        MAPPER.createObjectNode().put("code", "X").put("name", "n"));
    assertThat(answer.getStatusCodeValue()).isEqualTo(400);
    // errorMessage joins field errors with #, each as field:message; splitting allows comparison
    // in any order.
    assertThat(answer.getBody().get("errorMessage").asText().split("#"))
        .containsExactlyInAnyOrder("code:Invalid format", "legalEntityName:Cannot be empty");
  }
}
