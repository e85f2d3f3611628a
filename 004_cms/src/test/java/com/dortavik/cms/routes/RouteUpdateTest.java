/*
 * Tests the route update endpoint. A maker can rewrite a route that has not yet been submitted.
 * After approval, the same maker is refused whatever status the body carries. An unknown route
 * code is refused, and so is any update to a route whose contract was rejected.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** PUT /primecontractroutes/update?contractroutecode= */
public class RouteUpdateTest extends RouteTestSupport {

  @Test
  public void makerUpdatesRouteAndOnlyCheckerMayChangeApprovedStatus() throws Exception {
    String contract = activeContract();
    DateTime now = DateTime.now();
    String code = createRoute(route(contract, "VT02", "DEL", "PNQ", now.plusHours(1), now.plusDays(100), 15000));
    // The update body changes the vehicle, both dates and the charge. It sends NOT_SUBMITTED as
    // the route's current status.
    ObjectNode update = route(contract, "VT05", "DEL", "PNQ", now.plusHours(2), now.plusDays(90), 17000);
    update.put("status", "NOT_SUBMITTED");
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/update?contractroutecode=" + code, "maker", update)
        .getBody().get("response").get("primeContractRouteDTOOneWay").get("vehicleType").asText()).isEqualTo("VT05");
    assertThat(jdbc.queryForObject("select freight_charges from prime_contract_route where code = ?", Integer.class,
        code)).isEqualTo(17000);

    approve(code);
    // After approval, the maker is refused whether the body claims NOT_SUBMITTED or APPROVED.
    for (String status : new String[] {"NOT_SUBMITTED", "APPROVED"}) {
      update.put("status", status);
      assertThat(call(HttpMethod.PUT, "/primecontractroutes/update?contractroutecode=" + code, "maker", update)
          .getBody().get("errorMessage").asText()).isEqualTo("Contract Route Update is not authorized");
    }
    // The body still carries APPROVED from the loop, but the unknown code is what the refusal
    // reports.
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/update?contractroutecode=R-NOPE", "maker", update)
        .getBody().get("errorMessage").asText()).isEqualTo("No contract route exist with route code : R-NOPE");
  }

  @Test
  public void routeOfRejectedContractCannotBeUpdated() throws Exception {
    // Route creation is allowed while the contract is still PENDING_BD_OWNER. Only after the
    // contract is rejected is the update refused.
    String contract = contract(false);
    DateTime now = DateTime.now();
    ObjectNode body = route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(100), 15000);
    String code = createRoute(body);
    call(HttpMethod.POST, "/clientcontracts/" + contract + "/changestatus?tostatus=REJECTED&comment=no", "cms.admin",
        null, "Business", "PRIME");
    body.put("status", "NOT_SUBMITTED");
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/update?contractroutecode=" + code, "maker", body)
        .getBody().get("errorMessage").asText()).isEqualTo("Contract is not in the correct state. Please get is approved.");
  }
}
