/*
 * Checks lane status changes through the change-statuses endpoint, and the CSV importers for
 * baseline rates, lane approvals and lane resubmission. status reads straight from the zoom_lane
 * table, so assertions see what was stored rather than what an endpoint answered. The second test
 * loads baseline rates first; its two lanes are priced under them and start at PENDING_BD_OWNER.
 * One lane then goes through checker and finance approval, the other through rejection and
 * resubmission.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Lane status changes, and the lane submission and approval imports. */
public class LaneApprovalTest extends LaneTestBase {

  private String status(String code) {
    // queryForObject throws if no lane has the code, so a wrong code fails the test loudly.
    return jdbc.queryForObject("select status from zoom_lane where code = ?", String.class, code);
  }

  @Test
  public void changeStatusesAnswersPerLaneThroughTheLedger() {
    String contract = corporateContract(newClient());
    String a = createLane(lane(contract, "DELO1", "BOMO1", 12, 7)).get("response").get("code")
        .asText();
    String b = createLane(lane(contract, "BOMO1", "DELO1", 12, 7)).get("response").get("code")
        .asText();
    // The reply maps each lane code to its own result string.
    JsonNode answer = call(HttpMethod.POST, "/zoomlanes/change-statuses?lanecodes=" + a + "," + b
        + "&tostatus=DISCARDED&comments=not needed", "cms.admin", null).getBody().get("response");
    assertThat(answer.get(a).asText()).isEqualTo("SUCCESS");
    assertThat(status(b)).isEqualTo("DISCARDED");
    // A DISCARDED lane cannot move to PENDING_FINANCE_MANAGER; this is reported per lane as
    // INVALID_STATE, not as a request error.
    assertThat(call(HttpMethod.POST, "/zoomlanes/change-statuses?lanecodes=" + a
        + "&tostatus=PENDING_FINANCE_MANAGER", "cms.admin", null).getBody().get("response")
        .get(a).asText()).isEqualTo("INVALID_STATE");
    // An empty lanecodes list fails the whole request with an error message.
    assertThat(call(HttpMethod.POST, "/zoomlanes/change-statuses?lanecodes=&tostatus=DISCARDED",
        "cms.admin", null).getBody().get("errorMessage").asText())
        .isEqualTo("Please send some lane codes for processing!");
  }

  @Test
  public void consignorLanesBelowBaselineGoThroughApprovalAndSubmissionImports() {
    String origin = "DELO1";
    String destination = "BOMO2";
    // Baseline rates at CFT 6: 20 from origin to destination and 19 back.
    JsonNode baseline = upload("/imports", "cms.admin", "ZOOM_RETAIL",
        "Origin City*,Destination City*,CFT*,Base Rate (in Rs/Kg)*\n" + origin + "," + destination
            + ",6,20\n" + destination + "," + origin + ",6,19\n", "importtype",
        "ZOOM_LANE_BASELINE_RATE").get("response");
    assertThat(baseline.get("successRowCount").asInt()).isEqualTo(2);
    String contract = newContract(newClient(), "ZOOM_RETAIL", "RETAIL_TYPE", "NORMAL",
        "ZOOM_CONSIGNOR_CODE", "C" + unique(), "LIGHT_CFT", "6", "DENSE_CFT", "10");
    // Rate 15 is under the baseline of 20, and 12 is under 19.
    String low = createLane(lane(contract, origin, destination, 15, 6)).get("response")
        .get("code").asText();
    String lower = createLane(lane(contract, destination, origin, 12, 6)).get("response")
        .get("code").asText();
    assertThat(status(low)).isEqualTo("PENDING_BD_OWNER");

    String header = "Lane Code*,Approve/Reject*,Overlap Existing Lanes (Yes/No),Remarks\n";
    // The low lane's row succeeds and moves it on, so the one failure is the Reject row without
    // remarks; the same rejection with remarks goes through further down.
    JsonNode approval = upload("/imports", "checker", "ZOOM_RETAIL",
        header + low + ",Approve,No,ok\n" + lower + ",Reject,No,\n", "importtype",
        "ZOOM_LANE_APPROVAL").get("response");
    assertThat(approval.get("failedRowCount").asInt()).isEqualTo(1);
    assertThat(status(low)).isEqualTo("PENDING_FINANCE_MANAGER");
    // After the checker, finance.vp gives the second approval that makes the lane APPROVED.
    upload("/imports", "finance.vp", "ZOOM_RETAIL", header + low + ",Approve,No,ok\n",
        "importtype", "ZOOM_LANE_APPROVAL");
    upload("/imports", "checker", "ZOOM_RETAIL", header + lower + ",Reject,No,too low\n",
        "importtype", "ZOOM_LANE_APPROVAL");
    assertThat(status(low)).isEqualTo("APPROVED");
    assertThat(status(lower)).isEqualTo("REJECTED");

    // Resubmitting moves the REJECTED lane back to PENDING_BD_OWNER; the row for the already
    // APPROVED lane is the one that fails.
    JsonNode submit = upload("/imports", "maker", "ZOOM_RETAIL",
        "Lane Code*,Status Change (Submit For Approval),Overlap Existing Lanes (Yes/No),Remarks\n"
            + lower + ",Submit For Approval,No,again\n" + low + ",Submit For Approval,No,x\n",
        "importtype", "ZOOM_LANE_SUBMIT").get("response");
    assertThat(submit.get("failedRowCount").asInt()).isEqualTo(1);
    assertThat(status(lower)).isEqualTo("PENDING_BD_OWNER");
  }
}
