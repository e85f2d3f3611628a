/*
 * Exercises route creation over HTTP. Each test first gets a fresh ACTIVE contract from the
 * support class. The first test creates two one-way routes as a maker, then reads the database to
 * check the stored status, hash, attributes and ledger row. The second test sends one bad request
 * at a time and compares the `errorMessage` text the service returns.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** POST /primecontractroutes (ROLE_ROUTE_MAKER). */
public class RouteCreateTest extends RouteTestSupport {

  @Test
  public void makerCreatesRoutesWithAttributesAndLedger() throws Exception {
    String contract = activeContract();
    DateTime now = DateTime.now();
    // The two routes differ only in vehicle, destination and charge, so each gets its own code.
    String first = createRoute(route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(200), 15000));
    String second = createRoute(route(contract, "VT03", "DEL", "BLR", now.plusHours(1), now.plusDays(200), 9000));
    // The route code embeds the contract code minus its first four characters. For a contract code
    // shaped like CON-X-P001, the route code starts with R-X-P001-OR.
    assertThat(first).startsWith("R-" + contract.substring(4) + "-OR");
    assertThat(second).isNotEqualTo(first);
    // Concatenating status and hash checks both in one query. The hash is the client code (the
    // second dash-separated part of the contract code), then PRIME, trip type, freight type,
    // vehicle, origin and destination, joined by underscores.
    assertThat(jdbc.queryForObject("select concat(status, ' ', contract_route_hash) from prime_contract_route where code = ?",
        String.class, first)).endsWith("NOT_SUBMITTED " + contract.split("-")[1] + "_PRIME_ONE_WAY_TRIP_REGULAR_VT02_DEL_BOM");
    // Both attributes that route() always sends are stored as rows keyed by the route code.
    assertThat(jdbc.queryForList("select name from prime_contract_route_attribute where prime_contract_route_code = ?",
        String.class, first)).containsExactlyInAnyOrder("FUEL_SURCHARGE_APPLICABILITY", "GVW_APPLICABILITY");
    // Creating the second route also writes a ledger row whose target state is NOT_SUBMITTED.
    assertThat(jdbc.queryForObject("select to_state_code from entity_action_ledger where entity_code = ?", String.class,
        second)).isEqualTo("NOT_SUBMITTED");
  }

  @Test
  public void invalidRequestsAreRefused() throws Exception {
    String contract = activeContract();
    DateTime now = DateTime.now();
    // A charge of 0 falls below the lower bound of 1.
    assertThat(error(route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(20), 0)))
        .isEqualTo("Freight Charges should be in range of 1 to 999999");
    // The effective date, 20 days out, is after the expiry date, 2 days out.
    assertThat(error(route(contract, "VT02", "DEL", "BOM", now.plusDays(20), now.plusDays(2), 100)))
        .isEqualTo("Effective Date cannot be greater than or equal to Expiry Date");
    assertThat(error(route(contract, "NOPE", "DEL", "BOM", now.plusHours(1), now.plusDays(20), 100)))
        .isEqualTo("Vehicle type not found");
    // The contract became active two days ago, so an effective date five days back falls outside
    // its window.
    assertThat(error(route(contract, "VT02", "DEL", "BOM", now.minusDays(5), now.plusDays(20), 100)))
        .startsWith("Contract Route Activation Time window is not within");
    assertThat(error(route("CON-NOPE1-P001", "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(20), 100)))
        .isEqualTo("No contract exist with contract code : CON-NOPE1-P001");
    // The same valid request sent as "checker" is refused with 401, because that user lacks the
    // maker role.
    assertThat(call(HttpMethod.POST, "/primecontractroutes", "checker",
        route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(20), 100)).getStatusCodeValue()).isEqualTo(401);
  }

  /**
   * Posts the body as "maker" and returns only the text of the `errorMessage` field.
   */
  private String error(Object body) {
    JsonNode answer = call(HttpMethod.POST, "/primecontractroutes", "maker", body).getBody();
    return answer.get("errorMessage").asText();
  }
}
