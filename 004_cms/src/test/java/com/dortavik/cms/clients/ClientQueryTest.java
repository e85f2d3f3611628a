/*
 * Exercises the client read endpoints: one client by code through /clients and /master/clients,
 * several by repeated code parameters, by search pattern, siblings under one parent, and a
 * filtered, paged list. A second test checks the 400 answers for a missing filter, an unknown code
 * and an oversized code list, reading each message through error.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Clients are read by code (also on /master), by several codes, by pattern, by filters with paging. */
public class ClientQueryTest extends ClientFixture {

  @Test
  public void findAndListClients() {
    JsonNode first = newClient();
    String parent = first.get("parentCode").asText();
    String code = first.get("code").asText();
    // The second client is posted under the first one's parent, so both count as siblings and both
    // match the parent filter below.
    String second = call(HttpMethod.POST, "/clients", "maker", clientBody(code("C", 5), parent)).getBody()
        .get("response").get("code").asText();

    assertThat(call(HttpMethod.GET, "/clients/" + code, "csm", null).getBody().get("response").get("name").asText())
        .isEqualTo("Client " + code);
    // The master read is made with a null user, unlike the other calls.
    assertThat(call(HttpMethod.GET, "/master/clients/" + code, null, null).getBody().get("response")
        .get("parentCode").asText()).isEqualTo(parent);
    // code is repeated as a query parameter to fetch two clients in one request.
    assertThat(call(HttpMethod.GET, "/clients/client-details?code=" + code + "&code=" + second, "csm", null)
        .getBody().get("response").findValuesAsText("code")).containsExactlyInAnyOrder(code, second);
    assertThat(call(HttpMethod.GET, "/clients/search?pattern=" + code, "csm", null).getBody().get("response")
        .findValuesAsText("code")).containsExactly(code);
    List<String> siblings = new ArrayList<>();
    call(HttpMethod.POST, "/clients/client-siblings", "csm", new String[] {code}).getBody().get("response")
        .forEach(sibling -> siblings.add(sibling.get("code").asText()));
    assertThat(siblings).containsExactlyInAnyOrder(code, second);

    // With size=1 the second page holds one of the two siblings, while total still counts both.
    JsonNode page = call(HttpMethod.GET, "/clients?parentcode=" + parent + "&statuses=PENDING&page=2&size=1", "csm",
        null).getBody();
    assertThat(page.get("total").asInt()).isEqualTo(2);
    assertThat(page.get("data")).hasSize(1);
    assertThat(page.get("data").get(0).get("parentClientDTO").get("code").asText()).isEqualTo(parent);
    assertThat(call(HttpMethod.GET, "/clients/squads", "csm", null).getStatusCodeValue()).isEqualTo(200);
  }

  @Test
  public void filtersUnknownCodesAndLimitsAreChecked() {
    // A status filter alone is refused for csm, since neither a code nor a parent code is given.
    assertThat(error(call(HttpMethod.GET, "/clients?statuses=PENDING", "csm", null)))
        .isEqualTo("Atleast one filter required! (Code, ParentClientCode)");
    newClient();
    // The same kind of query is accepted for cms.admin, and size=1 caps the page at one entry.
    assertThat(call(HttpMethod.GET, "/clients?statuses=PENDING&size=1", "cms.admin", null).getBody().get("data"))
        .hasSize(1);
    assertThat(error(call(HttpMethod.GET, "/clients/NOCLI", "csm", null))).isEqualTo("Requested resource not found");
    // Builds code=A0,A1,…,A500, 501 codes in one comma-separated value, to go past the allowed
    // limit.
    StringBuilder codes = new StringBuilder("code=A0");
    for (int i = 1; i <= 500; i++) {
      codes.append(",A").append(i);
    }
    assertThat(error(call(HttpMethod.GET, "/clients/client-details?" + codes, "csm", null)))
        .isEqualTo("Maximum allowed limit exceeded");
  }

  /**
   * Requires status 400 before reading errorMessage; the whole response becomes the failure text.
   */
  private static String error(ResponseEntity<JsonNode> answer) {
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(400);
    return answer.getBody().get("errorMessage").asText();
  }
}
