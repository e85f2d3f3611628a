/*
 * Tests lane expiry end to end. The @Before hook gives each test a fresh corporate contract and a
 * single reference time, and the successor and expiry helpers depend on both. Each test seeds
 * successor lanes through the admin endpoint, then calls the single or bulk PC-pair expiry
 * endpoint or runs the scheduler directly. Results are read straight from expiry_date or status in
 * the database. The assertions show expiry is matched by PC pair: DELO1 and DELO2 fall under
 * DELPC, and BOMO1 and BOMO2 under BOMPC.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.schedule.ZoomLaneTaskSchedule;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Lanes expired by PC pair, and the lane activation and expiry scheduler. */
public class LaneExpiryTest extends LaneTestBase {

  /**
   * The scheduler bean is invoked by hand in the scheduler test, so the result does not depend on
   * when it would otherwise run.
   */
  @Autowired
  private ZoomLaneTaskSchedule zoomLaneTaskSchedule;

  private String contract;
  /**
   * Captured once per test so every effective and expiry time is an exact offset from one instant,
   * which is what lets expiry() be compared with isEqualTo.
   */
  private long now;

  @Before
  public void contract() {
    contract = corporateContract(newClient());
    now = System.currentTimeMillis();
  }

  /**
   * Posts an open-ended successor lane for the contract, effective from the given time, and fails
   * the test at once if the response carries any errorMessage.
   */
  private void successor(String from, String to, long effective) {
    Map<String, Object> body = lane(contract, from, to, 9, 7);
    // Without an expiry date the row starts with a null expiry_date, so any value seen later was
    // set by an expire call.
    body.remove("expiryDate");
    body.put("effectiveDate", effective);
    assertThat(call(HttpMethod.POST, "/zoomlanes/successor", "cms.admin", body).getBody()
        .get("errorMessage").isNull()).isTrue();
  }

  /**
   * max() collapses any number of successor rows for the OD into one value and yields null when
   * none has an expiry, which the reverse-direction check relies on.
   */
  private Long expiry(String from, String to) {
    return jdbc.queryForObject("select max(expiry_date) from zoom_lane_successor where "
        + "client_contract_code = ? and origin_city = ? and destination_city = ?", Long.class,
        contract, from, to);
  }

  @Test
  public void expiresTheActiveLanesUnderAPcPair() {
    // All three lanes took effect a day ago, so they are active when the expiry runs.
    successor("DELO1", "BOMO1", now - DAY);
    successor("DELO2", "BOMO2", now - DAY);
    successor("BOMO1", "DELO1", now - DAY);
    // Only the DELPC→BOMPC direction is expired, at now + DAY; the BOMO1→DELO1 lane runs the other
    // way and keeps a null expiry.
    call(HttpMethod.POST, "/zoomlanes/expire/" + contract + "/DELPC/BOMPC?expiryTimestamp="
        + (now + DAY), "csm", null);
    assertThat(expiry("DELO1", "BOMO1")).isEqualTo(now + DAY);
    assertThat(expiry("DELO2", "BOMO2")).isEqualTo(now + DAY);
    assertThat(expiry("BOMO1", "DELO1")).isNull();

    // The bulk form takes PC arrays and an admin token; here it expires the reverse pair at now +
    // 2·DAY.
    call(HttpMethod.POST, "/zoomlanes/bulk-expire", "cms.admin", map("contractCode", contract,
        "fromPCs", new String[] {"BOMPC"}, "toPCs", new String[] {"DELPC"}, "expiryTimestamp",
        now + 2 * DAY));
    assertThat(expiry("BOMO1", "DELO1")).isEqualTo(now + 2 * DAY);
  }

  @Test
  public void expiryChecksItsInput() {
    // A timestamp one day back is rejected through the errorMessage in the body.
    assertThat(call(HttpMethod.POST, "/zoomlanes/expire/" + contract + "/DELPC/BOMPC?"
        + "expiryTimestamp=" + (now - DAY), "csm", null).getBody().get("errorMessage").asText())
        .isEqualTo("Expiry Timestamp can not be in the past.");
    // An empty fromPCs array is enough to fail the parameter check.
    assertThat(call(HttpMethod.POST, "/zoomlanes/bulk-expire", "cms.admin", map("contractCode",
        contract, "fromPCs", new String[0], "toPCs", new String[] {"DELPC"}, "expiryTimestamp",
        now + DAY)).getBody().get("errorMessage").asText()).isEqualTo("Invalid params");
    // The maker role is refused with HTTP 401 instead of an errorMessage body.
    assertThat(call(HttpMethod.POST, "/zoomlanes/bulk-expire", "maker", map("contractCode",
        contract, "fromPCs", new String[] {"BOMPC"}, "toPCs", new String[] {"DELPC"},
        "expiryTimestamp", now + DAY)).getStatusCodeValue()).isEqualTo(401);
  }

  @Test
  public void schedulerActivatesLanesInEffectAndExpiresEndedOnes() throws Exception {
    // 1.5 s ahead, so the lane is created APPROVED and only comes into effect once the wait below
    // has passed.
    long effective = System.currentTimeMillis() + 1500;
    String lane = createLane(lane(contract, "DELO1", "BLRO1", 16, 7, "effectiveDate", effective))
        .get("response").get("code").asText();
    // Two successors for one OD, one effective two days ago plus an hour and one effective a day
    // ago; after the run, ordering by effective_date gives EXPIRED for the older and ACTIVE for
    // the newer.
    successor("DELO2", "BOMO1", now - 2 * DAY + 3_600_000);
    successor("DELO2", "BOMO1", now - DAY);
    assertThat(jdbc.queryForObject("select status from zoom_lane where code = ?", String.class,
        lane)).isEqualTo("APPROVED");
    // Polls until the clock passes the effective time, so the scheduler run that follows sees the
    // lane as in effect.
    await(5, () -> System.currentTimeMillis() > effective);
    zoomLaneTaskSchedule.autoActivateOrExpireZoomLaneLite();

    assertThat(jdbc.queryForObject("select status from zoom_lane where code = ?", String.class,
        lane)).isEqualTo("ACTIVE");
    assertThat(jdbc.queryForList("select status from zoom_lane_successor where "
        + "client_contract_code = ? order by effective_date", String.class, contract))
        .containsExactly("EXPIRED", "ACTIVE");
  }
}
