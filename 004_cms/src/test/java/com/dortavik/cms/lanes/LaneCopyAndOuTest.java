/*
 * Covers copying lanes between contracts, either at once through /zoomlanes/lane/duplicate or
 * deferred through /zoomlanes/duplicate followed by the schedule task executor. It also covers the
 * operating-unit flows: a mailed CSV of one location's lanes, and the corporate and franchise OU
 * lane imports. lanesOf renders a contract's lanes as origin-destination-rate strings ordered by
 * origin city, which keeps whole-list comparisons stable.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.finance.service.scheduleTask.impl.ScheduleTaskExecutorImpl;
import com.fasterxml.jackson.databind.JsonNode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/** Lanes copied between contracts, and lanes for a new operating unit. */
public class LaneCopyAndOuTest extends LaneTestBase {

  @Autowired
  private ScheduleTaskExecutorImpl scheduleTaskExecutor;

  private String lanesOf(String contract) {
    // Each entry reads like "DELO1-BLRO1 16.00", ordered by origin city, and the list is compared
    // through its toString.
    return jdbc.queryForList("select concat(origin_city, '-', destination_city, ' ', rate) from "
        + "zoom_lane where client_contract_code = ? order by origin_city", String.class, contract)
        .toString();
  }

  @Test
  public void copiesLanesNowOrThroughATask() {
    String client = newClient();
    String from = corporateContract(client);
    createLane(lane(from, "DELO1", "BLRO1", 16, 7));
    createLane(lane(from, "BLRO1", "DELO1", 15, 7));
    String to = newContract(newClient(), "ZOOM_CORPORATE", "CN_MOVEMENT_TYPE", "FORWARD",
        "FALLBACK_TO_STD_RATE", "true");
    JsonNode body = MAPPER.valueToTree(map("fromContract", from, "toContract", to));

    // Copying into a contract with no lanes copies both lanes with their rates.
    call(HttpMethod.POST, "/zoomlanes/lane/duplicate", "cms.admin", body);
    assertThat(lanesOf(to)).isEqualTo("[BLRO1-DELO1 15.00, DELO1-BLRO1 16.00]");
    // A second copy into the same contract is refused because it now has lanes.
    assertThat(call(HttpMethod.POST, "/zoomlanes/lane/duplicate", "cms.admin", body).getBody()
        .get("errorMessage").asText()).isEqualTo("To-contract must not have any existing lanes");
    // The maker role may not copy lanes and gets 401.
    assertThat(call(HttpMethod.POST, "/zoomlanes/lane/duplicate", "maker", body)
        .getStatusCodeValue()).isEqualTo(401);
    String air = newContract(newClient(), "DORTAVIK_AIR", "CN_MOVEMENT_TYPE", "FORWARD",
        "FALLBACK_TO_STD_RATE", "true");
    call(HttpMethod.POST, "/zoomlanes/lane/duplicate", "cms.admin",
        MAPPER.valueToTree(map("fromContract", from, "toContract", air)));
    // Lanes copied into an air contract get codes starting R-AC-<contract>-LM.
    assertThat(jdbc.queryForList("select code from zoom_lane where client_contract_code = ?", String.class, air))
        .hasSize(2).allMatch(code -> code.startsWith("R-AC-" + air + "-LM"));

    String queued = newContract(client, "ZOOM_CORPORATE", "CN_MOVEMENT_TYPE", "REVERSE");
    // The deferred copy goes to the non-lane-path endpoint, and its result is only checked after
    // both executor passes below have run.
    call(HttpMethod.POST, "/zoomlanes/duplicate", "cms.admin",
        map("fromContract", from, "toContract", queued), "Business", "ZOOM_CORPORATE");
    scheduleTaskExecutor.executeScheduleTasks();
    scheduleTaskExecutor.executeScheduleTasksInIsolation();
    assertThat(lanesOf(queued)).isEqualTo("[BLRO1-DELO1 15.00, DELO1-BLRO1 16.00]");
  }

  @Test
  public void ouLanesAreMailedAndImported() throws Exception {
    String contract = corporateContract(newClient());
    createLane(lane(contract, "BLRO1", "BOMO1", 16, 7, "effectiveDate",
        System.currentTimeMillis() - DAY));
    // Only ACTIVE lanes are listed; a lane already in effect is created ACTIVE.
    int mails = new RestTemplate().getForObject("http://127.0.0.1:" + (9100 + OFFSET)
        + "/notification/mails", JsonNode.class).size();
    // The mailbox size taken just before this request lets the loop below skip mails that were
    // already there.
    call(HttpMethod.GET, "/imports/ou/download?code=BLRO1", "cms.admin", null, "Business",
        "ZOOM_CORPORATE");
    // A one-element array so the lambda passed to await can store the decoded attachment.
    String[] csv = new String[1];
    // Polls until a LANES mail newer than the baseline carries a first attachment that mentions
    // this contract; a later match overwrites an earlier one.
    await(30, () -> {
      JsonNode all = new RestTemplate().getForObject("http://127.0.0.1:" + (9100 + OFFSET)
          + "/notification/mails", JsonNode.class);
      for (int i = mails; i < all.size(); i++) {
        if (all.get(i).get("subject").asText().equals("LANES")) {
          csv[0] = new String(Base64.getDecoder().decode(
              all.get(i).get("attachmentList").get(0).get("data").asText()));
        }
      }
      return csv[0] != null && csv[0].contains(contract);
    });
    // Each row holds the contract, CFT as 7.0, origin, destination, rate basis, the Zoom/Express
    // column and the rate with two decimals.
    assertThat(csv[0]).contains(contract + ",7.0,BLRO1,BOMO1,MANUAL,Zoom,16.00");

    DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    // The effective date is 3 days ahead and the expiry 90 days ahead, both in dd-MM-yyyy.
    String dates = LocalDate.now().plusDays(3).format(format) + ","
        + LocalDate.now().plusDays(90).format(format);
    // With additionalparam BOMO2, the row starting at BOMO2 is imported and the row starting at
    // DELO1 fails; lanesOf then shows only the BOMO2 lane added.
    JsonNode imported = upload("/imports", "cms.admin", "ZOOM_CORPORATE",
        "Contract Code*,CFT*,From*,To*,Rate Basis*,Zoom/Express*,Rate*,Effective Date "
            + "(dd-MM-yyyy)*,Expiry Date (dd-MM-yyyy),TAT (in days),Discount Code,Expected Volume "
            + "(in tons)\n" + contract + ",7,BOMO2,DELO1,MANUAL,Zoom,14," + dates + ",,,\n"
            + contract + ",7,DELO1,BLRO1,MANUAL,Zoom,14.5," + dates + ",,,\n",
        "importtype", "OU_CORPORATE_LANE_IMPORT", "additionalparam", "BOMO2").get("response");
    assertThat(imported.get("successRowCount").asInt()).isEqualTo(1);
    assertThat(imported.get("failedRowCount").asInt()).isEqualTo(1);
    assertThat(lanesOf(contract)).isEqualTo("[BLRO1-BOMO1 16.00, BOMO2-DELO1 14.00]");
  }

  @Test
  public void franchiseOuImportAddsNegotiatedLanesUnderTheStandardLane() {
    String contract = newContract(newClient(), "ZOOM_FRANCHISE", "LIGHT_CFT", "6", "DENSE_CFT",
        "10");
    // The parent standard lane has no origin or destination and no rate, and its basis is
    // STANDARD.
    Map<String, Object> standard = lane(contract, null, null, 0, 6);
    standard.remove("rate");
    standard.put("laneRateBasis", "STANDARD");
    String parent = createLane(standard).get("response").get("code").asText();
    DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    String dates = LocalDate.now().plusDays(3).format(format) + ","
        + LocalDate.now().plusDays(90).format(format);
    // The placeholders fill CFT, From and the parent lane code; To is always DELPC and the rate
    // 11.
    String row = contract + ",%s,%s,DELPC,%s,11," + dates + ",,\n";
    // Of the four rows, only CFT 6 from BOMO2 under the real parent is expected to pass. The rows
    // with origin BOMO1, CFT 10 and parent R-X each fail, giving 1 success and 3 failures.
    JsonNode imported = upload("/imports", "cms.admin", "ZOOM_FRANCHISE",
        "Contract Code*,CFT*,From*,To*,Parent Standard Lane Code*,Rate,Effective Date "
            + "(dd-MM-yyyy)*,Expiry Date (dd-MM-yyyy),Expected Volume (in tons),Discount Code\n"
            + String.format(row, 6, "BOMO2", parent) + String.format(row, 6, "BOMO1", parent)
            + String.format(row, 10, "BOMO2", parent) + String.format(row, 6, "BOMO2", "R-X"),
        "importtype", "OU_FRANCHISE_LANE_IMPORT", "additionalparam", "BOMO2").get("response");
    assertThat(imported.get("successRowCount").asInt()).isEqualTo(1);
    assertThat(imported.get("failedRowCount").asInt()).isEqualTo(3);
    // The lane imported from BOMO2 is stored with the standard lane as its parent.
    assertThat(jdbc.queryForObject("select parent_standard_lane_code from zoom_lane where "
        + "client_contract_code = ? and origin_city = 'BOMO2'", String.class, contract))
        .isEqualTo(parent);
  }
}
