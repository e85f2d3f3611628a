/*
 * Tests the read endpoints on one ACTIVE route and one NOT_SUBMITTED route of the same contract.
 * The reads cover lookup by code, listing by contract, paged search, details, combined route info,
 * the contract behind each route, and client route info. It ends with the /master endpoint called
 * without a user.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** The route read endpoints and the open /master one. */
public class RouteViewTest extends RouteTestSupport {

  @Test
  public void routesAreFoundByCodeContractSearchAndDetails() throws Exception {
    String contract = activeContract();
    String client = contract.split("-")[1];
    DateTime now = DateTime.now();
    String first = activeRoute(contract, "DEL", "BOM");
    // The second route is only created, not approved, so the lookups below return routes in two
    // different states.
    String second = createRoute(route(contract, "VT02", "DEL", "MAA", now.plusHours(1), now.plusDays(100), 15000));

    assertThat(get("/primecontractroutes/" + first).get("response").get("status").asText()).isEqualTo("ACTIVE");
    assertThat(get("/primecontractroutes?contractcode=" + contract).get("response")).hasSize(2);
    // The search asks for 500 per page, but the page is expected to report size 5 while its total
    // still counts both routes.
    JsonNode page = get("/primecontractroutes/search?contractcode=" + contract + "&page=0&size=500");
    assertThat(page.get("total").asInt()).isEqualTo(2);
    assertThat(page.get("size").asInt()).isEqualTo(5);
    assertThat(get("/primecontractroutes/details?contractroutecode=" + first + "&filterroutetype=true")
        .get("response").toString()).contains(first);
    assertThat(get("/primecontractroutes/details/v2?contractroutecode=" + first).get("response").toString())
        .contains(first);
    JsonNode info = get("/primecontractroutes/all-route-info?routeCodes=" + first + "," + second).get("response");
    // Node codes come back resolved to names. The second route's DEL to MAA gives Delhi and
    // Chennai.
    assertThat(info.toString()).contains("\"nodeNames\":[\"Delhi\",\"Chennai\"]").contains("\"clientCode\":\"" + client);
    assertThat(get("/primecontractroutes/client-contract?routecodes=" + first + "," + second).get("response")
        .get(0).toString()).contains(contract);
    // An empty routecodes value is refused rather than returning an empty list.
    assertThat(get("/primecontractroutes/client-contract?routecodes=").get("errorMessage").asText())
        .isEqualTo("Route codes are required.");
    assertThat(get("/primecontractroutes/client-route-info?page=0&size=2").get("data")).hasSize(2);
    // No user is passed, so the request is sent without a token; the reply still includes the
    // route and its contract code.
    JsonNode master = call(HttpMethod.GET, "/master/primecontractroutes/" + second, null, null).getBody().get("response");
    assertThat(master.toString()).contains(second).contains("\"code\":\"" + contract + "\"");
  }

  private JsonNode get(String path) {
    return call(HttpMethod.GET, path, "maker", null).getBody();
  }
}
