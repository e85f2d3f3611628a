/*
 * Reads contracts back through the lookup endpoints: by code, by paged client filter, by search
 * pattern and by overlapping date range. Each test first creates its own client and contracts
 * through ContractFixture, so results are limited to that client code. The second test checks the
 * error messages for a role without access, an unknown code, a missing filter, and a retail
 * overlap query that lacks its retail type.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** GET /clientcontracts/{code}, GET /clientcontracts, /search, /overlapped. */
public class ContractFindTest extends ContractFixture {

  @Test
  public void findsContractsByCodeFiltersPatternAndOverlap() {
    String client = createClient(null);
    String first = createContract("PRIME", contractBody(client, 1, 50));
    String second = createContract("PRIME", contractBody(client, 60, 100));
    assertThat(call(HttpMethod.GET, "/clientcontracts/" + first, "maker", null).getBody()
        .path("response").path("clientDTO").path("code").asText()).isEqualTo(client);

    // With page=1 and size=1 over the client's two contracts, one row comes back while total still
    // counts both.
    JsonNode page = call(HttpMethod.GET, "/clientcontracts?clientcode=" + client + "&page=1&size=1", "maker", null,
        "Business", "PRIME").getBody();
    assertThat(page.path("total").asLong()).isEqualTo(2);
    assertThat(page.path("data")).hasSize(1);
    assertThat(call(HttpMethod.GET, "/clientcontracts/search?pattern=" + client, "maker", null, "Business", "PRIME")
        .getBody().path("response").toString()).contains(first, second);
    // The window from day 55 to day 70 falls after the first contract (days 1 to 50) and inside
    // the second (days 60 to 100), so only the second is reported.
    long now = System.currentTimeMillis();
    assertThat(call(HttpMethod.GET, "/clientcontracts/overlapped?clientCode=" + client + "&activationtimestamp="
        + (now + 55 * DAY) + "&expirytimestamp=" + (now + 70 * DAY), "maker", null, "Business", "PRIME")
        .getBody().path("response").toString()).isEqualTo("[\"" + second + "\"]");
  }

  @Test
  public void accessFiltersAndUnknownCodesAreReported() {
    String code = createContract("PRIME", contractBody(createClient(null), 1, 50));
    assertThat(error(call(HttpMethod.GET, "/clientcontracts/" + code, "noroles", null)))
        .isEqualTo("Cannot access the required resource!");
    // CON-NONE0-P001 follows the contract code shape but names no stored contract.
    assertThat(error(call(HttpMethod.GET, "/clientcontracts/CON-NONE0-P001", "maker", null)))
        .isEqualTo("No contract exists with code CON-NONE0-P001");
    // A status filter alone is refused; the service requires a code or a parent client code.
    assertThat(error(call(HttpMethod.GET, "/clientcontracts?statuses=ACTIVE", "maker", null, "Business", "PRIME")))
        .isEqualTo("Atleast one filter required! (Code, ParentClientCode)");
    assertThat(error(call(HttpMethod.GET, "/clientcontracts/overlapped?clientCode=X&activationtimestamp=1"
        + "&expirytimestamp=2", "maker", null, "Business", "ZOOM_RETAIL")))
        .isEqualTo("Retail type is required to check overlapping contracts for Retail.");
  }
}
