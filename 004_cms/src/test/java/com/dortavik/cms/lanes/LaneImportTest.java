/*
 * Tests POST /imports/lane in two modes. A compressed corporate-successor import returns
 * IN_PROGRESS and is processed only when the test runs executeScheduleTasksInIsolation. The
 * resulting rows are written to zoom_lane_successor, carrying the import id. An uncompressed air
 * import is processed asynchronously, so the test polls the zoom_lane count and the import log's
 * failedRowCount instead of reading results right after upload. additionalparam carries the
 * contract code; for compressed imports it also carries the effective timestamp after a comma.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.finance.service.scheduleTask.impl.ScheduleTaskExecutorImpl;
import com.fasterxml.jackson.databind.JsonNode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Lane rate-card imports through POST /imports/lane,
 * compressed (zoom corporate, LANE_COMPRESSION_ACTIVE) and row by row over Kafka (air).
 */
public class LaneImportTest extends LaneTestBase {

  @Autowired
  private ScheduleTaskExecutorImpl scheduleTaskExecutor;

  @Test
  public void compressedImportCollapsesChildrenSharingTheParentRate() {
    String contract = corporateContract(newClient());
    long effective = System.currentTimeMillis() + 3 * DAY;
    // Row trace: DELPC-BOMPC 15 is the parent; DELO1-BOMO1 15 and DELO2-BOMO1 15 fold into it;
    // DELO1-BOMO2 17 stays; the repeated DELO1-BOMO1 15 is a same-rate duplicate and is dropped;
    // BOMO1-DELO1 14.5 stays, which leaves three rows.
    JsonNode imported = upload("/imports/lane", "cms.admin", "ZOOM_CORPORATE",
        "Origin City*,Destination City*,Lane Rate (in Rs/Kg)*,Zoom/Express*\n"
            + "DELPC,BOMPC,15,Zoom\nDELO1,BOMO1,15,Zoom\nDELO2,BOMO1,15,Zoom\n"
            + "DELO1,BOMO2,17,Zoom\nDELO1,BOMO1,15,Zoom\nBOMO1,DELO1,14.5,Zoom\n",
        "importtype", "ZOOM_CORPORATE_LANE_RATE_SUCCESSOR", "additionalparam",
        contract + "," + effective).get("response");
    assertThat(imported.get("status").asText()).isEqualTo("IN_PROGRESS");
    // Runs the queued import task on this thread, so the successor rows exist before the query
    // below.
    scheduleTaskExecutor.executeScheduleTasksInIsolation();

    List<Map<String, Object>> lanes = jdbc.queryForList("select origin_city, destination_city, "
        + "rate, lane_reference from zoom_lane_successor where client_contract_code = ? "
        + "order by origin_city, destination_city", contract);
    // Ordered by origin then destination, so BOMO1-DELO1 sorts first and is the row whose
    // lane_reference is checked.
    assertThat(lanes).extracting(l -> l.get("origin_city") + "-" + l.get("destination_city") + " "
        + l.get("rate")).containsExactly("BOMO1-DELO1 14.50", "DELO1-BOMO2 17.00",
        "DELPC-BOMPC 15.00");
    assertThat(lanes.get(0).get("lane_reference")).isEqualTo(imported.get("id").asText());
    // The user-agnostic import listing for the contract then reports the import as SUCCESS.
    assertThat(call(HttpMethod.GET, "/imports/fetch/user-agnostic?additionalParam=" + contract,
        "csm", null).getBody().get("data").get(0).get("status").asText()).isEqualTo("SUCCESS");
  }

  @Test
  public void compressedImportChecksTheContractAndRows() {
    // An unknown destination is rejected in the upload response itself, with the bad city named in
    // the message.
    JsonNode bad = upload("/imports/lane", "cms.admin", "ZOOM_CORPORATE",
        "Origin City*,Destination City*,Lane Rate (in Rs/Kg)*,Zoom/Express*\nDELO1,XXX,15,Zoom\n",
        "importtype", "ZOOM_CORPORATE_LANE_RATE_SUCCESSOR", "additionalparam",
        corporateContract(newClient()) + "," + (System.currentTimeMillis() + DAY));
    assertThat(bad.get("errorMessage").asText()).isEqualTo("Invalid destination city - XXX");
  }

  @Test
  public void uncompressedImportSendsEachRowOverKafkaAndRecordsFailures() throws Exception {
    // An air contract, so this import does not take the compressed path.
    String contract = newContract(newClient(), "DORTAVIK_AIR", "CN_MOVEMENT_TYPE", "FORWARD",
        "FALLBACK_TO_STD_RATE", "true");
    DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    // Start and end dates two and sixty days out, in the dd-MM-yyyy form the headers ask for.
    String dates = LocalDate.now().plusDays(2).format(format) + ","
        + LocalDate.now().plusDays(60).format(format);
    String csv = "Origin City*,Destination City*,Effective Date (dd-mm-yyyy)*,"
        + "Expiry Date (dd-mm-yyyy)*,Lane Rate (in Rs/Kg)*,TAT (in days),Expected Volume (in tons),"
        + "Zoom/Express*,Discount Code,Overlap Existing Lanes,Remarks\n"
        + "DELO1,BOMO1," + dates + ",40,2,1,Zoom,,No,a\n"
        + "DELO1,BLRO1," + dates + ",50,2,1,Express,,No,b\n";
    upload("/imports/lane", "cms.admin", "DORTAVIK_AIR", csv, "importtype",
        "ZOOM_CORPORATE_LANE_RATE", "additionalparam", contract);
    String count = "select count(*) from zoom_lane where client_contract_code = ?";
    // Rows arrive over Kafka, so the test waits until both lanes exist.
    await(30, () -> jdbc.queryForObject(count, Integer.class, contract) == 2);
    assertThat(jdbc.queryForObject("select is_express from zoom_lane where client_contract_code = ?"
        + " and destination_city = 'BLRO1'", Boolean.class, contract)).isTrue();

    // Re-uploading the same rows with Overlap Existing Lanes set to No fails both rows and adds no
    // lane.
    String again = upload("/imports/lane", "cms.admin", "DORTAVIK_AIR", csv, "importtype",
        "ZOOM_CORPORATE_LANE_RATE", "additionalparam", contract).get("response").get("id")
        .asText();
    await(30, () -> failedRows(contract, again) == 2);
    assertThat(jdbc.queryForObject(count, Integer.class, contract)).isEqualTo(2);

    // An unknown contract is rejected at upload with its code in the message.
    JsonNode closed = upload("/imports/lane", "cms.admin", "DORTAVIK_AIR", csv, "importtype",
        "ZOOM_CORPORATE_LANE_RATE", "additionalparam", "CON-NONE");
    assertThat(closed.get("errorMessage").asText()).isEqualTo("No contract found with code CON-NONE");
  }

  /**
   * Scans the import logs for the given import id and returns -1 while it is not yet listed, which
   * keeps the calling await polling.
   */
  private int failedRows(String contract, String importId) {
    for (JsonNode log : call(HttpMethod.GET, "/imports/importlogs?importtype="
        + "ZOOM_CORPORATE_LANE_RATE&additionalparam=" + contract, "cms.admin", null).getBody()
        .get("data")) {
      if (log.get("id").asText().equals(importId)) {
        return log.get("failedRowCount").asInt();
      }
    }
    return -1;
  }
}
