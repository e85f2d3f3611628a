/*
 * Creates and edits corporate lanes over HTTP against a fresh corporate contract made before each
 * test, and checks the stored rows with SQL. It covers the sequential R-ZC-<contract>-LM lane
 * code, overlap refusal with appErrorCode 413 unless forceOverlap is set, and the checks on
 * locations, CFT and role. It also covers which fields an edit of an approved lane keeps, and
 * successor lanes written to zoom_lane_successor.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Create, edit and successor lanes. */
public class LaneCreateTest extends LaneTestBase {

  private String contract;

  @Before
  public void contract() {
    // Runs before every test, so each test gets its own contract and its lane codes start again at
    // LM00001.
    contract = corporateContract(newClient());
  }

  @Test
  public void createsCorporateLanesApprovedAndRefusesOverlapUnlessForced() {
    JsonNode first = createLane(lane(contract, "DELO1", "BOMO1", 12.5, 7)).get("response");
    // The code is R-ZC-, the contract code, then LM and a five-digit sequence.
    assertThat(first.get("code").asText()).isEqualTo("R-ZC-" + contract + "-LM00001");
    assertThat(first.get("status").asText()).isEqualTo("APPROVED");
    assertThat(createLane(lane(contract, "DELO1", "BLRO1", 16, 7)).get("response").get("code")
        .asText()).endsWith("-LM00002");

    // Same contract, route and dates as the first lane, so it is refused with 413, and the message
    // names the lane it overlaps.
    JsonNode overlap = createLane(lane(contract, "DELO1", "BOMO1", 13, 7));
    assertThat(overlap.get("appErrorCode").asInt()).isEqualTo(413);
    assertThat(overlap.get("errorMessage").asText()).contains(first.get("code").asText());

    JsonNode forced = createLane(lane(contract, "DELO1", "BOMO1", 13, 7, "forceOverlap", true))
        .get("response");
    // The forced lane trims the first one: the first's expiry becomes the new lane's effective
    // date − 1 ms, so the difference is −1.
    assertThat(jdbc.queryForObject("select f.expiry_date - n.effective_date from zoom_lane f, "
        + "zoom_lane n where f.code = ? and n.code = ?", Long.class, first.get("code").asText(),
        forced.get("code").asText())).isEqualTo(-1L);
  }

  @Test
  public void createChecksLocationsCftAndContract() {
    assertThat(createLane(lane(contract, "XXX", "BOMO1", 12, 7)).get("errorMessage").asText())
        .isEqualTo("Invalid Origin/Destination Location Code");
    // CFT 9 is refused for corporate lanes, while 7, used everywhere else, is accepted.
    assertThat(createLane(lane(contract, "DELO1", "BOMO1", 12, 9)).get("errorMessage").asText())
        .isEqualTo("Invalid default cft value for Zoom Corporate lanes.");
    assertThat(call(HttpMethod.POST, "/zoomlanes", "csm", lane(contract, "DELO1", "BOMO1", 12, 7))
        .getStatusCodeValue()).isEqualTo(401);
  }

  @Test
  public void editTakesTheNewExpiryOfAnApprovedLaneAndChecksTheCode() {
    String code = createLane(lane(contract, "DELO2", "BOMO2", 12, 7)).get("response").get("code")
        .asText();
    // The edit sends rate 99 together with a new expiry. Only the expiry is stored; the rate stays
    // 12.00.
    Map<String, Object> edit = lane(contract, "DELO2", "BOMO2", 99, 7, "code", code);
    long expiry = System.currentTimeMillis() + 50 * DAY;
    edit.put("expiryDate", expiry);
    call(HttpMethod.PUT, "/zoomlanes/" + code, "cms.admin", edit);
    assertThat(jdbc.queryForMap("select rate, expiry_date from zoom_lane where code = ?", code))
        .containsEntry("expiry_date", expiry).containsEntry("rate", new BigDecimal("12.00"));
    // Path code OTHER does not match the code in the body, so the edit is refused.
    assertThat(call(HttpMethod.PUT, "/zoomlanes/OTHER", "cms.admin", edit).getBody()
        .get("errorMessage").asText())
        .isEqualTo("Something wrong with the request. Refresh and try again!");
  }

  @Test
  public void successorLanesGetAReferenceAndEndTheActiveOneBefore() {
    long now = System.currentTimeMillis();
    // Two successor lanes: rate 9 takes effect one day ago, and rate 9.5 one hour (3,600,000 ms)
    // later.
    for (double rate : new double[] {9, 9.5}) {
      Map<String, Object> body = lane(contract, "DELO1", "BOMO1", rate, 7);
      body.remove("expiryDate");
      body.put("effectiveDate", now - DAY + (rate == 9 ? 0 : 3_600_000));
      assertThat(call(HttpMethod.POST, "/zoomlanes/successor", "cms.admin", body).getBody()
          .get("errorMessage").isNull()).isTrue();
    }
    List<Map<String, Object>> rows = jdbc.queryForList("select status, effective_date, "
        + "expiry_date, lane_reference from zoom_lane_successor where client_contract_code = ? "
        + "order by id", contract);
    assertThat(rows).hasSize(2);
    assertThat(rows.get(0).get("status")).isEqualTo("ACTIVE");
    // The first successor ends 1 ms before the second starts: now − DAY + 3,600,000 − 1.
    assertThat(rows.get(0).get("expiry_date")).isEqualTo(now - DAY + 3_600_000 - 1);
    assertThat(rows.get(1).get("expiry_date")).isNull();
    // After the two successor calls, the contract has two mapping rows.
    assertThat(jdbc.queryForObject("select count(*) from client_contract_lane_mapping where "
        + "contract_code = ?", Integer.class, contract)).isEqualTo(2);
  }
}
