/*
 * Exercises the route status-change endpoint through RouteTestSupport's helpers for contracts,
 * routes, approval, status lookup, sent mails and JDBC. A maker cannot move a route straight to
 * ACTIVE. Approval walks a route through each state, records every step in entity_action_ledger
 * and sends a mail. A return leg moves only with its forward leg, and a route of an unapproved
 * contract cannot be approved.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** PUT /primecontractroutes/changestatus (ledger decides, mail to the maker). */
public class RouteApprovalTest extends RouteTestSupport {

  @Test
  public void routesMoveThroughApprovalWithLedgerAndMail() throws Exception {
    String contract = activeContract();
    DateTime now = DateTime.now();
    String first = createRoute(route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(100), 15000));
    String second = createRoute(route(contract, "VT02", "DEL", "HYD", now.plusHours(1), now.plusDays(100), 15000));
    // A refused change is reported per code inside response, in the element's "second" field,
    // rather than as an errorMessage.
    JsonNode refused = call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + first
        + "&tostatus=ACTIVE", "maker", null).getBody().get("response");
    assertThat(refused.get(0).get("second").asText()).isEqualTo("Invalid status change requested!");

    // approve takes several route codes joined by commas.
    approve(first + "," + second);
    assertThat(status(first)).isEqualTo("APPROVED");
    assertThat(status(second)).isEqualTo("APPROVED");
    // Ledger rows in id order show every state the route passed through on its way to APPROVED.
    assertThat(jdbc.queryForList("select to_state_code from entity_action_ledger where entity_code = ? order by id",
        String.class, first)).containsExactly("NOT_SUBMITTED", "PENDING_BD_OWNER", "PENDING_FINANCE_MANAGER", "APPROVED");
    String subject = "Route " + second + " of contract " + contract + " approved";
    assertThat(mailsContaining(subject)).contains(subject);
  }

  @Test
  public void returnLegMovesOnlyWithItsForwardLeg() throws Exception {
    String contract = activeContract();
    DateTime now = DateTime.now();
    ObjectNode body = route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(100), 15000);
    // The return leg is the oneWay part of a BOM-to-DEL route, placed under
    // primeContractRouteDTORoundTrip in a ROUND_TRIP SPOT body.
    body.put("tripType", "ROUND_TRIP").put("freightType", "SPOT").set("primeContractRouteDTORoundTrip",
        route(contract, "VT02", "BOM", "DEL", now, now, 14000).get("primeContractRouteDTOOneWay"));
    String forward = createRoute(body);
    // The return leg's code is found through the forward route's round_trip_ref_id.
    String back = jdbc.queryForObject("select r.code from prime_contract_route r join prime_contract_route f on "
        + "f.round_trip_ref_id = r.id where f.code = ?", String.class, forward);
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + back
        + "&tostatus=PENDING_BD_OWNER", "maker", null).getBody().get("errorMessage").asText())
        .startsWith("Return route's status cannot be explicitly changed.");
    // Changing the forward leg moves its return leg to the same status.
    call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + forward
        + "&tostatus=PENDING_BD_OWNER", "maker", null);
    assertThat(status(back)).isEqualTo("PENDING_BD_OWNER");
  }

  @Test
  public void routeOfUnapprovedContractCannotBeApproved() throws Exception {
    // The contract is built through contract(false) rather than activeContract, and approving its
    // route must fail.
    String contract = contract(false);
    DateTime now = DateTime.now();
    String code = createRoute(route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(100), 15000));
    // Even finance.vp is refused because of the contract's status.
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + code
        + "&tostatus=APPROVED", "finance.vp", null).getBody().get("errorMessage").asText())
        .startsWith("Contract is not in the right status for this action");
  }
}
