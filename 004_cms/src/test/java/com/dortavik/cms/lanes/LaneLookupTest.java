/*
 * Tests the read-side lookups used at booking time, all called without a token. The corporate test
 * seeds two active successor lanes at rate 9, DELO1→BOMO1 and its reverse. It then queries the
 * single active-lane, zoom, bulk corporate-to-pay and lane-suggestion endpoints. An OD with no
 * lane either falls back to a standard rate or fails the call, depending on the endpoint. The
 * retail test first uploads retail standard rates, then compares single and bulk retail lookups
 * with and without fallback. request() builds the body that every bulk endpoint here accepts.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Booking-time rate lookups, and lane suggestions for failed consignments. */
public class LaneLookupTest extends LaneTestBase {

  /**
   * Builds the branch and PC query tail; it starts with & because it is appended to URLs that
   * already carry parameters.
   */
  private static String od(String from, String to, String fromPc, String toPc) {
    return "&frombranchcode=" + from + "&tobranchcode=" + to + "&frompccode=" + fromPc
        + "&topccode=" + toPc;
  }

  /**
   * The cnote is derived from the two branches, so each OD in a batch gets its own; cmsClientCode
   * repeats the client code.
   */
  private static Map<String, Object> request(String client, String contract, String service,
      String from, String to, String fromPc, String toPc, double cft, long at) {
    return map("clientCode", client, "contractCode", contract, "serviceType", service,
        "fromBranchCode", from, "toBranchCode", to, "fromPcCode", fromPc, "toPcCode", toPc,
        "cft", cft, "bookingTimestamp", at, "cmsClientCode", client, "cnote", "CN-" + from + to,
        "cnMovementType", "FORWARD", "retailType", "NORMAL");
  }

  /**
   * Collects zoomLaneDTO.code from each answer, keeping response order.
   */
  private static List<String> codes(JsonNode answers) {
    List<String> codes = new ArrayList<>();
    answers.forEach(answer -> codes.add(answer.get("zoomLaneDTO").get("code").asText()));
    return codes;
  }

  @Test
  public void corporateLookupsFindTheActiveLaneOrTheStandardRate() {
    String client = newClient();
    // The contract enables FALLBACK_TO_STD_RATE, which the DELO1-BLRO1 lookup below relies on.
    String contract = newContract(client, "ZOOM_CORPORATE", "CN_MOVEMENT_TYPE", "FORWARD",
        "FALLBACK_TO_STD_RATE", "YES");
    long now = System.currentTimeMillis();
    // Both directions took effect a day ago, so each is active at now.
    for (String[] od : new String[][] {{"DELO1", "BOMO1"}, {"BOMO1", "DELO1"}}) {
      Map<String, Object> successor = lane(contract, od[0], od[1], 9, 7);
      successor.put("effectiveDate", now - DAY);
      call(HttpMethod.POST, "/zoomlanes/successor", "cms.admin", successor);
    }
    String active = "/master/zoomlanes/active?servicetype=ZOOM_CORPORATE&timestamp=" + now
        + "&contractcode=" + contract;

    JsonNode lane = call(HttpMethod.GET, active + od("DELO1", "BOMO1", "DELPC", "BOMPC"), null,
        null).getBody().get("response");
    assertThat(lane.get("rate").asDouble()).isEqualTo(9.0);
    // There is no lane for DELO1-BLRO1, so the 17 returned is the standard rate reached through
    // fallback.
    JsonNode standard = call(HttpMethod.GET, active + od("DELO1", "BLRO1", "DELPC", "BLRPC"), null,
        null).getBody().get("response");
    assertThat(standard.get("rate").asDouble()).isEqualTo(17.0);
    // An unknown branch code is rejected with the code in the message.
    assertThat(call(HttpMethod.GET, active + od("XX1", "BLRO1", "DELPC", "BLRPC"), null, null)
        .getBody().get("errorMessage").asText()).isEqualTo("Invalid Location Code: XX1");
    // The zoom lookup goes by client code, not contract code, and still resolves the same lane.
    assertThat(call(HttpMethod.GET, "/master/zoomlanes/zoom?serviceType=ZOOM_CORPORATE&clientCode="
        + client + "&fromBranch=DELO1&toBranch=BOMO1&fromPc=DELPC&toPc=BOMPC&bookingTimestamp="
        + now, null, null).getBody().get("response").get("code").asText())
        .isEqualTo(lane.get("code").asText());

    List<Object> requests = new ArrayList<>();
    requests.add(request(client, contract, "ZOOM_CORPORATE", "DELO1", "BOMO1", "DELPC", "BOMPC", 7,
        now));
    requests.add(request(client, contract, "ZOOM_CORPORATE", "BOMO1", "DELO1", "BOMPC", "DELPC", 7,
        now));
    // Both ODs in the batch have lanes, so two answers come back, one of them the DELO1-BOMO1
    // lane.
    assertThat(codes(call(HttpMethod.POST, "/master/zoomlanes/read/bulk/corporate-to-pay", null,
        requests).getBody().get("response"))).contains(lane.get("code").asText()).hasSize(2);
    // No standard-rate fallback when paying by lane reference: one lane missing fails the batch.
    List<Object> withMissing = new ArrayList<>(requests);
    withMissing.add(request(client, contract, "ZOOM_CORPORATE", "DELO1", "BLRO1", "DELPC",
        "BLRPC", 7, now));
    assertThat(call(HttpMethod.POST, "/master/zoomlanes/read/bulk/corporate-to-pay", null,
        withMissing).getBody().get("errorMessage").asText()).isEqualTo("Lane Rate Missing");

    // Three requests go to the suggestion endpoint, the last one for an unknown client, and two
    // answers come back, the first naming this contract.
    requests.add(request("NOCLI", contract, "ZOOM_CORPORATE", "DELO1", "BOMO1", "DELPC", "BOMPC",
        7, now));
    JsonNode suggested = call(HttpMethod.POST, "/master/zoomlanes/auto-tag-lane-suggestion", null,
        requests).getBody().get("response");
    assertThat(suggested).hasSize(2);
    assertThat(suggested.get(0).get("clientContractDTO").get("code").asText()).isEqualTo(contract);
    // A read: the lanes it looked at are stored as they were.
    assertThat(jdbc.queryForList("select is_express from zoom_lane_successor where client_contract_code = ?",
        Boolean.class, contract)).containsOnly(false);
  }

  @Test
  public void retailLookupsFallBackToRetailStandardRates() {
    // Standard rates effective now: BOMO2-BLRO1 at 22 and BLRO1-BOMO2 at 23.
    upload("/imports", "cms.admin", "ZOOM_RETAIL",
        "Origin City*,Destination City*,Lane Rate (in Rs/Kg)*,Zoom/Express\n"
            + "BOMO2,BLRO1,22,Zoom\nBLRO1,BOMO2,23,Zoom\n", "importtype",
        "ZOOM_RETAIL_STANDARD_RATE", "additionalparam",
        String.valueOf(System.currentTimeMillis()));
    String client = newClient();
    // The contract's LIGHT_CFT is 6, matching the cft used by every lookup below.
    String contract = newContract(client, "ZOOM_RETAIL", "RETAIL_TYPE", "NORMAL",
        "ZOOM_CONSIGNOR_CODE", "C" + unique(), "LIGHT_CFT", "6", "DENSE_CFT", "10");
    long now = System.currentTimeMillis();

    // This single lookup with fallback finds the uploaded 22 for BOMO2-BLRO1.
    JsonNode single = call(HttpMethod.GET, "/master/zoomlanes/active-retail-fallback-standard?cft=6"
        + "&contractcode=" + contract + "&timestamp=" + now + od("BOMO2", "BLRO1", "BOMPC", "BLRPC"),
        null, null).getBody().get("response");
    assertThat(single.get("rate").asDouble()).isEqualTo(22.0);

    List<Object> requests = new ArrayList<>();
    requests.add(request(client, contract, "ZOOM_RETAIL", "DELO2", "BLRO1", "DELPC", "BLRPC", 6,
        now));
    requests.add(request(client, contract, "ZOOM_RETAIL", "DELO1", "BOMO1", "DELPC", "BOMPC", 6,
        now));
    // The codes returned embed cft 6 and the service; the DELO1-BOMO1 code names the branches,
    // while the DELO2-BLRO1 code names the PC pair DELPC-BLRPC.
    assertThat(codes(call(HttpMethod.POST, "/master/zoomlanes/read/bulk/retail", null, requests)
        .getBody().get("response"))).containsExactlyInAnyOrder(
        "R-RT@@6@@ZOOM_RETAIL@@1@@DELO1@@BOMO1", "R-RT@@6@@ZOOM_RETAIL@@1@@DELPC@@BLRPC");
    requests.clear();
    requests.add(request(client, contract, "ZOOM_RETAIL", "BOMO2", "BLRO1", "BOMPC", "BLRPC", 6,
        now));
    // The fallback-standard endpoint returns one code, prefixed R-ZRS-.
    assertThat(codes(call(HttpMethod.POST, "/master/zoomlanes/read/bulk/retail-fallback-standard",
        null, requests).getBody().get("response"))).hasSize(1).allMatch(c -> c.startsWith("R-ZRS-"));
    // The combined endpoint takes its requests under laneRequestsWithFallback.
    assertThat(codes(call(HttpMethod.POST,
        "/master/zoomlanes/read/bulk/retail-with-and-without-fallback", null,
        map("laneRequestsWithFallback", requests)).getBody().get("response"))).hasSize(1);
    // A body with neither list is rejected.
    assertThat(call(HttpMethod.POST, "/master/zoomlanes/read/bulk/retail-with-and-without-fallback",
        null, map()).getBody().get("errorMessage").asText()).startsWith("Empty lists of");
  }
}
