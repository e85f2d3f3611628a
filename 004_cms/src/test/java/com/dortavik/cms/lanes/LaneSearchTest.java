/*
 * The first test builds a corporate contract with a DELO1-BOMO1 lane created at 12.5. It adds two
 * successor lanes for the same OD, effective an hour apart. It then checks search, overlap,
 * alternates and the tokenless /master lookups against that data. The second test feeds the
 * lookups malformed or unknown codes and an unknown contract.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.Map;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Lane search, overlap, alternates and the open lane lookups. */
public class LaneSearchTest extends LaneTestBase {

  @Test
  public void searchOverlapAlternatesAndMasterLookups() {
    String client = newClient();
    String contract = corporateContract(client);
    // The code of this lane is reused by the overlap, alternates and master lookups below.
    String lane = createLane(lane(contract, "DELO1", "BOMO1", 12.5, 7)).get("response")
        .get("code").asText();
    long now = System.currentTimeMillis();
    // For i = 0 the successor is effective a day ago at rate 9; for i = 1 it is effective an hour
    // later at rate 10.
    for (int i = 0; i < 2; i++) {
      Map<String, Object> successor = lane(contract, "DELO1", "BOMO1", 9 + i, 7);
      successor.put("effectiveDate", now - DAY + i * 3_600_000L);
      call(HttpMethod.POST, "/zoomlanes/successor", "cms.admin", successor);
    }

    // Zoom corporate contracts read successor lanes (lane compression is on for them).
    JsonNode found = call(HttpMethod.GET, "/zoomlanes?clientContractCode=" + contract
        + "&fromCity=DELO1&statuses=ACTIVE&size=10", "csm", null, "Business", "ZOOM_CORPORATE")
        .getBody();
    assertThat(found.get("data")).hasSize(2);
    // The response carries the city name resolved from the code.
    assertThat(found.get("data").get(0).get("originCityName").asText()).isEqualTo("Delhi Okhla");
    // The Business header must match the contract's business, or the search is refused.
    assertThat(call(HttpMethod.GET, "/zoomlanes?clientContractCode=" + contract, "csm", null,
        "Business", "ZOOM_RETAIL").getBody().get("errorMessage").asText())
        .isEqualTo("The contract " + contract + " does not belong to business ZOOM_RETAIL");

    // A new lane on the same OD reports the existing lane as an overlap; the reverse OD reports
    // none.
    assertThat(call(HttpMethod.POST, "/zoomlanes/overlap?forApproval=false", "cms.admin",
        lane(contract, "DELO1", "BOMO1", 1, 7)).getBody().get("response").toString())
        .contains(lane);
    assertThat(call(HttpMethod.POST, "/zoomlanes/overlap?forApproval=false", "cms.admin",
        lane(contract, "BOMO1", "DELO1", 1, 7)).getBody().get("response")).isEmpty();

    // The alternates call for the created lane returns two entries.
    JsonNode alternates = call(HttpMethod.GET, "/zoomlanes/" + client + "/" + lane + "/alternates",
        "cms.admin", null, "Business", "ZOOM_CORPORATE").getBody().get("response");
    assertThat(alternates).hasSize(2);
    assertThat(call(HttpMethod.GET, "/zoomlanes/" + client + "/" + lane + "/alternates",
        "cms.admin", null, "Business", "ZOOM_RETAIL").getBody().get("errorMessage").asText())
        .isEqualTo("This feature is allowed only for Zoom Corporate.");

    // The master lookup by code returns the directly created lane at 12.5, not a successor rate.
    assertThat(call(HttpMethod.GET, "/master/zoomlanes/" + lane, null, null).getBody()
        .get("response").get("rate").asDouble()).isEqualTo(12.5);
    String other = createLane(lane(contract, "BOMO1", "DELO1", 11, 7)).get("response").get("code")
        .asText();
    // Codes are passed comma-separated, and each one resolves.
    assertThat(call(HttpMethod.GET, "/master/zoomlanes?zoomlanecodes=" + lane + "," + other, null,
        null).getBody().get("response")).hasSize(2);
  }

  @Test
  public void masterLookupsCheckTheCodes() {
    // BADCODE fails the format check, while a well-formed but unknown code reaches the not-found
    // message.
    assertThat(call(HttpMethod.GET, "/master/zoomlanes/BADCODE", null, null).getBody()
        .get("errorMessage").asText()).isEqualTo("Invalid lane code format: BADCODE");
    assertThat(call(HttpMethod.GET, "/master/zoomlanes/R-ZC-CON-NONEX-Z001-LM09999", null, null)
        .getBody().get("errorMessage").asText())
        .isEqualTo("Rate Lane not found with code R-ZC-CON-NONEX-Z001-LM09999");
    assertThat(call(HttpMethod.GET, "/master/zoomlanes?zoomlanecodes=", null, null).getBody()
        .get("errorMessage").asText()).isEqualTo("Empty list of codes sent in request");
    assertThat(call(HttpMethod.GET, "/zoomlanes?clientContractCode=NOPE", "csm", null,
        "Business", "ZOOM_CORPORATE").getBody().get("errorMessage").asText())
        .isEqualTo("No contract exist with contract code : NOPE");
  }
}
