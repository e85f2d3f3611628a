/*
 * Tests standard-basis lanes and the retail imports. A lane created with laneRateBasis STANDARD
 * and no rate gets a code numbered within its contract and a snapshot id. That snapshot is read
 * three ways: as JSON per code, as the applicable rate for one OD, and as CSV from download and
 * snapshot. Both CSV reads go through text(), which returns the body as a raw string. Retail
 * manual imports write zoom_lane rows directly, and retail standard-rate uploads write
 * retail_standard_lane with parent and child rows compressed. Baseline uploads are validated row
 * by row.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Standard rates and rate snapshots, and the retail manual, retail standard-rate and baseline
 * imports.
 */
public class LaneRatesTest extends LaneTestBase {

  /**
   * Each call creates a new client, so lane numbering in the contract starts fresh.
   */
  private String retailContract() {
    return newContract(newClient(), "ZOOM_RETAIL", "RETAIL_TYPE", "NORMAL", "LIGHT_CFT", "6",
        "DENSE_CFT", "10");
  }

  /**
   * Fetches a path as a plain string with an admin token and the ZOOM_RETAIL business header, for
   * endpoints that return CSV.
   */
  private String text(String path) {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(token("cms.admin"));
    headers.add("Business", "ZOOM_RETAIL");
    return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
  }

  @Test
  public void standardLaneCarriesARateSnapshotThatCanBeReadAndDownloaded() {
    String contract = retailContract();
    // Null origin and destination plus the removed rate make the lane cover every OD at the
    // standard rate.
    Map<String, Object> standard = lane(contract, null, null, 0, 6);
    standard.remove("rate");
    standard.put("laneRateBasis", "STANDARD");
    JsonNode lane = createLane(standard).get("response");
    String code = lane.get("code").asText();
    // This is the first standard lane in a new contract, hence LS00001.
    assertThat(code).isEqualTo("R-RN-" + contract + "-LS00001");

    assertThat(call(HttpMethod.GET, "/zoomlanes/standard/" + contract, "maker", null).getBody()
        .get("response").get(code).get("cft").asDouble()).isEqualTo(6.0);
    // The extra arguments send the Business header that the applicable-rate lookup needs.
    JsonNode rate = call(HttpMethod.GET, "/zoomlanes/standard/applicable/" + code
        + "?origin=DELO1&destination=BOMO1", "maker", null, "Business", "ZOOM_RETAIL").getBody();
    assertThat(rate.get("response").get("rate").asDouble()).isEqualTo(18.0);
    assertThat(call(HttpMethod.GET, "/zoomlanes/standard/applicable/" + code
        + "?origin=XXX&destination=BOMO1", "maker", null, "Business", "ZOOM_RETAIL").getBody()
        .get("errorMessage").asText()).isEqualTo("Invalid Location Codes.");

    // The matrix header lists each PC followed by its OUs; in the DELO1 row, the DELO2 column
    // holds 8 and the BOMO1 column holds 18.
    assertThat(text("/zoomlanes/download?lanecode=" + code)).startsWith(
        "From/To,DELPC,DELO1,DELO2,BOMPC,BOMO1,BOMO2,BLRPC,BLRO1").contains("DELO1,-,-,8,-,18,");
    assertThat(text("/zoomlanes/snapshot?id=" + lane.get("standardRateSnapshotId").asText()))
        .contains("-,-,8,-,18");
  }

  @Test
  public void retailManualImportCreatesLanesForTheContract() {
    String contract = retailContract();
    DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    // Start and end dates three and ninety days out.
    String dates = LocalDate.now().plusDays(3).format(format) + ","
        + LocalDate.now().plusDays(90).format(format);
    String csv = "Origin City*,Destination City*,Effective Date (dd-mm-yyyy)*,"
        + "Expiry Date (dd-mm-yyyy)*,Lane Rate (in Rs)*,Zoom/Express*,Overlap Existing Lanes,"
        + "Remarks\nDELO2,BOMO2," + dates + ",30,Zoom,No,a\nBOMO2,DELO2," + dates + ",31,Zoom,No,b\n";
    // cft and contractCode travel as upload parameters next to the file.
    JsonNode imported = upload("/zoomlanes/retail/manual", "cms.admin", "ZOOM_RETAIL", csv,
        "importtype", "ZOOM_RETAIL_LANE_RATE", "cft", "6", "contractCode", contract);
    assertThat(imported.get("response").get("successRowCount").asInt()).isEqualTo(2);
    assertThat(jdbc.queryForList("select rate from zoom_lane where client_contract_code = ? "
        + "order by rate", Double.class, contract)).containsExactly(30.0, 31.0);
    // The same upload with an empty cft fails before any row is read.
    assertThat(upload("/zoomlanes/retail/manual", "cms.admin", "ZOOM_RETAIL", csv, "importtype",
        "ZOOM_RETAIL_LANE_RATE", "cft", "", "contractCode", contract).get("errorMessage").asText())
        .isEqualTo("CFT cannot be empty");
  }

  @Test
  public void retailStandardRatesAreCompressedAndBaselinesChecked() {
    String header = "Origin City*,Destination City*,Lane Rate (in Rs/Kg)*,Zoom/Express\n";
    // BOMPC-DELPC 17 is the parent; BOMO1-DELO1 at 17 matches it and is not stored; BOMO2-DELO2 at
    // 16 differs and is kept.
    String rows = "BOMPC,DELPC,17,Zoom\nBOMO1,DELO1,17,Zoom\nBOMO2,DELO1,17,Zoom\n"
        + "BOMO2,DELO2,16,Zoom\n";
    long now = System.currentTimeMillis();
    JsonNode imported = upload("/imports", "cms.admin", "ZOOM_RETAIL", header + rows,
        "importtype", "ZOOM_RETAIL_STANDARD_RATE", "additionalparam", String.valueOf(now))
        .get("response");
    assertThat(imported.get("status").asText()).isEqualTo("SUCCESS");
    // The effective-date window from now to the query time limits the check to this upload's rows.
    assertThat(jdbc.queryForList("select concat(origin_city, '-', destination_city) from "
        + "retail_standard_lane where effective_date >= ? and effective_date <= ?", String.class,
        now, System.currentTimeMillis())).contains("BOMPC-DELPC", "BOMO2-DELO2")
        .doesNotContain("BOMO1-DELO1");
    // An effective date three days back is refused.
    assertThat(upload("/imports", "cms.admin", "ZOOM_RETAIL", header + rows, "importtype",
        "ZOOM_RETAIL_STANDARD_RATE", "additionalparam", String.valueOf(now - 3 * DAY))
        .get("errorMessage").asText()).isEqualTo("Past Date not allowed");
    // The negative base rate in the single baseline row fails validation.
    assertThat(upload("/imports", "cms.admin", "ZOOM_RETAIL",
        "Origin City*,Destination City*,CFT*,Base Rate (in Rs/Kg)*\nDELO1,BOMO1,6,-2\n",
        "importtype", "ZOOM_LANE_BASELINE_RATE").get("errorMessage").asText())
        .isEqualTo("Base Rate should be positive");
  }
}
