/*
 * Tests the lookups used when placing indents: routes valid at a placement time, the indent info
 * checks, and route recommendation with prices. Each test creates routes on a fresh contract and
 * approves them. It then posts JSON built by the small string helpers at the bottom and reads
 * fields from the reply.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Indent route lookups, indent info (client state, credit limit, contract, vehicle) and route recommendation. */
public class RouteIndentTest extends RouteTestSupport {

  @Test
  public void indentsFindRoutesValidAtPlacement() throws Exception {
    String contract = activeContract();
    String client = contract.split("-")[1];
    DateTime now = DateTime.now();
    String code = createRoute(route(contract, "VT03", "DEL", "BLR", now.plusHours(1), now.plusDays(100), 15000));
    approve(code);
    // The route becomes effective one hour from now. The indent placed in two hours should match
    // it; the one placed in five minutes comes before the route starts and should match nothing.
    // The results come back in request order.
    JsonNode answer = call(HttpMethod.POST, "/primecontractroutes/indentsContractRoute", "maker", MAPPER.readTree(
        "[" + indent(client, at(now.plusHours(2))) + "," + indent(client, at(now.plusMinutes(5))) + "]"))
        .getBody().get("response");
    assertThat(answer.get(0).get("indentPrimeContractRouteDetailDTOS").get(0).get("primeContractRouteCode").asText())
        .isEqualTo(code);
    assertThat(answer.get(1).get("indentPrimeContractRouteDetailDTOS")).isEmpty();
  }

  @Test
  public void indentInfoChecksClientCreditContractAndVehicle() throws Exception {
    String contract = activeContract();
    String client = contract.split("-")[1];
    DateTime now = DateTime.now();
    String code = createRoute(route(contract, "VT02", "DEL", "BOM", now.plusHours(1), now.plusDays(100), 15000));
    approve(code);
    // Only the first vehicle code is expected to find the approved route. MXL_32 is a known
    // vehicle with no route on this contract, and NOPE is not a known vehicle at all.
    assertThat(indentInfo(client, "TATA_407").get("response").get(0).get("forwardRouteInfo").get("contractRouteCode")
        .asText()).isEqualTo(code);
    assertThat(indentInfo(client, "MXL_32").get("errorMessage").asText()).startsWith("No contract route available");
    assertThat(indentInfo(client, "NOPE").get("errorMessage").asText())
        .isEqualTo("No vehicle type found with matching properties");

    // A client left in PENDING is refused before any contract check is made.
    String pending = newClientCode();
    client(pending, "PENDING");
    assertThat(indentInfo(pending, "TATA_407").get("errorMessage").asText())
        .isEqualTo("Client is in PENDING state.please reach out to Finance team.");
    // An ACTIVE client with no contract reaches the contract check and fails there.
    String noContract = newClientCode();
    client(noContract, "ACTIVE");
    assertThat(indentInfo(noContract, "TATA_407").get("errorMessage").asText())
        .startsWith("Contract for this customer is not active.");
    // The fixed client code BLK01 is expected to be reported as breaching its credit limits.
    client("BLK01", "ACTIVE");
    assertThat(indentInfo("BLK01", "TATA_407").get("errorMessage").asText()).contains("breach in the credit limits");
  }

  @Test
  public void recommendationPricesEachRouteWithTheRequestedNodes() throws Exception {
    String contract = activeContract();
    String client = contract.split("-")[1];
    DateTime now = DateTime.now();
    // Both routes share the same nodes and differ only in vehicle and charge, so a recommendation
    // should price both.
    String dear = createRoute(route(contract, "VT02", "DEL", "HYD", now.plusHours(1), now.plusDays(100), 15000));
    String cheap = createRoute(route(contract, "VT05", "DEL", "HYD", now.plusHours(1), now.plusDays(100), 12000));
    approve(dear + "," + cheap);
    // The nodes argument closes and reopens a JSON string inside the array. "DEL\",\"HYD" becomes
    // ["DEL","HYD"]. The second request asks for the reverse order.
    JsonNode answer = call(HttpMethod.POST, "/primecontractroutes/route-recommendation", "maker", MAPPER.readTree(
        "[" + recommend(client, "r1", "DEL\",\"HYD") + "," + recommend(client, "r2", "HYD\",\"DEL") + "]"))
        .getBody().get("response");
    // Both vehicles are priced for r1. r2 does not appear at all, because node order matters and
    // no route runs HYD to DEL.
    assertThat(answer.toString()).contains("\"clientRouteId\":\"r1\",\"vehicleType\":\"VT02\",\"charge\":15000")
        .contains("\"clientRouteId\":\"r1\",\"vehicleType\":\"VT05\",\"charge\":12000").doesNotContain("r2");
  }

  /**
   * The nodes text is inserted as-is between the array's quotes, so it must already contain the
   * separators.
   */
  private static String recommend(String client, String id, String nodes) {
    return "{\"clientCode\":\"" + client + "\",\"tripType\":\"ONE_WAY_TRIP\",\"freightType\":\"REGULAR\","
        + "\"clientRouteId\":\"" + id + "\",\"nodeCodes\":[\"" + nodes + "\"]}";
  }

  /**
   * Always asks for DEL to BLR on a one-way trip, for a fixed vehicle and client type. Only the
   * client and the placement time vary.
   */
  private static String indent(String client, String placement) {
    return "{\"clientCode\":\"" + client + "\",\"tripType\":\"ONE_WAY\",\"cityCodeList\":[\"DEL\",\"BLR\"],"
        + "\"vehicleType\":\"LPT_1109\",\"clientType\":\"DRY\",\"placementTime\":\"" + placement + "\"}";
  }

  /**
   * Returns the whole reply body, because callers read either "response" or "errorMessage" from
   * it.
   */
  private JsonNode indentInfo(String client, String vehicle) throws Exception {
    return call(HttpMethod.POST, "/primecontractroutes/indentinfo", "maker", MAPPER.readTree("{\"cmsClientCode\":\""
        + client + "\",\"clientType\":\"DRY\",\"tripType\":\"ONE_WAY\",\"vehicleType\":\"" + vehicle + "\"}")).getBody();
  }
}
