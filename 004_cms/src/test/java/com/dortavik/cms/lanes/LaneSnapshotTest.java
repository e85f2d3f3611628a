/*
 * Creates a franchise standard-basis lane, then drives the snapshot update, OU addition, fix-rates
 * and run-tasks endpoints and checks the resulting CSV grid. The final checks poll the snapshot,
 * because its changes can land after the calls return. In an update, ouOrder 3 maps to row and
 * column index 2. The from list fills that row and the to list fills that column; a blank entry
 * leaves its cell as "-".
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Standard-rate snapshot maintenance (update, OU addition, fix-rates). */
public class LaneSnapshotTest extends LaneTestBase {

  /**
   * Returns the snapshot as raw CSV text, read with an admin token and the ZOOM_FRANCHISE business
   * header.
   */
  private String snapshot(String id) {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(token("cms.admin"));
    headers.add("Business", "ZOOM_FRANCHISE");
    return rest.exchange("/zoomlanes/snapshot?id=" + id, HttpMethod.GET,
        new HttpEntity<>(headers), String.class).getBody();
  }

  @Test
  public void updatesFillOnlyEmptyCellsOfTheOuRowAndColumn() throws Exception {
    String contract = newContract(newClient(), "ZOOM_FRANCHISE", "LIGHT_CFT", "6", "DENSE_CFT",
        "10");
    Map<String, Object> standard = lane(contract, null, null, 0, 6);
    standard.remove("rate");
    standard.put("laneRateBasis", "STANDARD");
    String id = createLane(standard).get("response").get("standardRateSnapshotId").asText();
    // Franchise cft 6: DELPC-BOMPC 12.5 and DELO1-BOMO1 12 in the meta stand-in's data.
    assertThat(snapshot(id)).startsWith("-,-,-,12.5");

    // For DELO2 at ouOrder 3, the from list becomes row 2 and the to list becomes column 2; the
    // empty third entry in each leaves that cell blank.
    call(HttpMethod.POST, "/snapshot/update", "cms.admin", map("snapshotUpdateDTO",
        new Object[] {map("cft", 6, "serviceType", "ZOOM_FRANCHISE", "from", "1,2,,3,4,5,6,7",
            "to", "1,2,,9,4,5,6,7", "ouOrder", 3, "ou", "DELO2")}));
    // The shorter lists here ("1,2" and "1") leave no trace in the rows checked below.
    call(HttpMethod.POST, "/snapshot/update", "cms.admin", map("snapshotUpdateDTO",
        new Object[] {map("cft", 6, "serviceType", "ZOOM_FRANCHISE", "from", "1,2", "to", "1",
            "ouOrder", 3, "ou", "DELO2")}));
    call(HttpMethod.POST, "/snapshot/ou-addition", "cms.admin",
        map("businessType", "ZOOM_FRANCHISE", "ouCode", "BOMO1"));
    call(HttpMethod.POST, "/snapshot/fix-rates", "cms.admin", null);
    call(HttpMethod.POST, "/snapshot/run-tasks", "cms.admin", null);

    // The timer may have claimed a task first; wait for it.
    await(30, () -> snapshot(id).split("\n")[3].startsWith("12.5,-,9"));
    String[] rows = snapshot(id).split("\n");
    // Row 2 is the from list with its blank cell shown as "-"; row 3 keeps 12.5 and gains 9; row 0
    // gains 1 in column 2.
    assertThat(rows[2]).isEqualTo("1,2,-,3,4,5,6,7");
    assertThat(rows[3]).startsWith("12.5,-,9,-");
    assertThat(rows[0]).startsWith("-,-,1");
  }
}
