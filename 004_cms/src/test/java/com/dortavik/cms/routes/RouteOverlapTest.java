/*
 * Tests the overlap check two ways. A route request is checked against existing routes, and
 * existing route codes are checked against approved ones. Three routes are set up: one pending,
 * one approved, and a later route on the approved one's lane and vehicle whose dates overlap it.
 * The last block confirms that refusing that later route's approval leaves the approved route
 * unchanged.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.Arrays;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Overlap checks by request (against unapproved routes) and by route codes (against approved ones). */
public class RouteOverlapTest extends RouteTestSupport {

  @Test
  public void overlappingRoutesAreListed() throws Exception {
    String contract = activeContract();
    DateTime now = DateTime.now();
    String pending = createRoute(route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(100), 15000));
    String approved = createRoute(route(contract, "VT03", "DEL", "GGN", now.plusHours(1), now.plusDays(100), 15000));
    approve(approved);
    // This route runs from day 50 to day 150, overlapping the approved route's one hour to day 100
    // on the same vehicle and lane.
    String other = createRoute(route(contract, "VT03", "DEL", "GGN", now.plusDays(50), now.plusDays(150), 14000));

    // A DEL to BOM request for days 10 to 20 on VT02 falls inside the pending route's window, so
    // only that code is listed.
    assertThat(call(HttpMethod.POST, "/primecontractroutes/checkoverlappingroutes", "maker",
        route(contract, "VT02", "DEL", "BOM", now.plusDays(10), now.plusDays(20), 100)).getBody().get("response")
        .toString()).isEqualTo("[\"" + pending + "\"]");
    // No route exists on DEL to PNQ, so the list is empty.
    assertThat(call(HttpMethod.POST, "/primecontractroutes/checkoverlappingroutes", "maker",
        route(contract, "VT02", "DEL", "PNQ", now.plusDays(10), now.plusDays(20), 100)).getBody().get("response"))
        .isEmpty();
    // The reply maps each given code to the approved routes it overlaps. The pending route
    // overlaps no approved route, so its list is empty.
    JsonNode byCode = call(HttpMethod.POST, "/primecontractroutes/checkoverlappingroutes/routecodes", "maker",
        Arrays.asList(other, pending)).getBody().get("response");
    assertThat(byCode.get(other).toString()).isEqualTo("[\"" + approved + "\"]");
    assertThat(byCode.get(pending)).isEmpty();
    assertThat(call(HttpMethod.POST, "/primecontractroutes/checkoverlappingroutes/routecodes", "maker",
        Arrays.asList("R-NOPE")).getBody().get("errorMessage").asText())
        .isEqualTo("No contract route exist with route code : R-NOPE");

    // A refused approval leaves the approved route it overlaps as it was.
    String expiry = "select route_expiry_date from prime_contract_route where code = ?";
    Long approvedExpiry = jdbc.queryForObject(expiry, Long.class, approved);
    // A maker asking to move a NOT_SUBMITTED route straight to APPROVED is refused. Each reply
    // entry is a pair, and its "second" field holds the message.
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + other
        + "&tostatus=APPROVED", "maker", null).getBody().get("response").get(0).get("second").asText())
        .isEqualTo("Invalid status change requested!");
    assertThat(jdbc.queryForObject(expiry, Long.class, approved)).isEqualTo(approvedExpiry);
  }
}
