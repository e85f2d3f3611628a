/*
 * Tests route creation through the CSV import endpoint. header() fetches the sample file for an
 * import type to learn its exact column names. row() places values under those names, and
 * importFile() posts the CSV as multipart form data with the contract code attached. The import
 * log in the response gives row counts and a log file, and the tests compare these with the routes
 * found in the database.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** POST /imports with CONTRACT_ROUTE_ONE_WAY and CONTRACT_ROUTE_ROUND_TRIP files, one route per row. */
public class RouteImportTest extends RouteTestSupport {

  @Test
  public void oneWayRowsBecomeRoutesAndBadRowsAreLogged() throws Exception {
    String contract = activeContract();
    List<String> header = header("CONTRACT_ROUTE_ONE_WAY");
    // The first two rows are complete. The second also has a touch point between origin and
    // destination. The third row omits Origin, along with several other columns, so it should
    // fail.
    String csv = String.join(",", header) + "\n"
        + row(header, "Trip Type", "One Way Trip", "Freight Type", "Regular", "TAT (in hours)", "30", "Vehicle Type",
            "32 ft Multi Axle", "Charge Basis", "Per Trip", "Freight Amount Per Charge Basis (in Rs)", "21000",
            "Green Tax Applicability", "Not Applicable", "Origin", "Delhi", "Destination", "Pune",
            "FSC Applicability", "Not Applicable", "GVW Applicability", "Not Applicable")
        + row(header, "Trip Type", "One Way Trip", "Freight Type", "Regular", "TAT (in hours)", "30", "Vehicle Type",
            "Tata 407", "Charge Basis", "Per Trip", "Freight Amount Per Charge Basis (in Rs)", "8000",
            "Green Tax Applicability", "Not Applicable", "Origin", "Delhi", "TouchPoint 1", "Bengaluru",
            "Destination", "Chennai", "FSC Applicability", "Not Applicable", "GVW Applicability", "Not Applicable")
        + row(header, "Trip Type", "One Way Trip", "Freight Type", "Regular", "TAT (in hours)", "30", "Vehicle Type",
            "Tata 407", "Green Tax Applicability", "Not Applicable", "Destination", "Chennai");
    // The contract code goes along as an extra form parameter, so every created route belongs to
    // this contract.
    JsonNode log = importFile("CONTRACT_ROUTE_ONE_WAY", contract, csv);
    assertThat(log.get("successRowCount").asInt()).isEqualTo(2);
    assertThat(log.get("failedRowCount").asInt()).isEqualTo(1);
    // logFileUrl is a file: URL. Dropping that prefix leaves a local path, which is read as UTF-8
    // to find the per-row failure reason.
    assertThat(new String(Files.readAllBytes(Paths.get(log.get("logFileUrl").asText().substring("file:".length()))),
        StandardCharsets.UTF_8)).contains("Missing required field [Origin]");
    // The expected hashes map the first row's vehicle label to VT05 and the second's to VT02. They
    // also map city names to codes, and the touch point puts BLR between DEL and MAA in sequence
    // order.
    assertThat(jdbc.queryForList("select c.contract_route_hash from prime_contract_route c join client_contract k on "
        + "k.id = c.contract_id where k.code = ?", String.class, contract)).containsExactlyInAnyOrder(
        contract.split("-")[1] + "_PRIME_ONE_WAY_TRIP_REGULAR_VT05_DEL_PNQ",
        contract.split("-")[1] + "_PRIME_ONE_WAY_TRIP_REGULAR_VT02_DEL_BLR_MAA");
  }

  @Test
  public void roundTripSpotRowBecomesTwoLinkedRoutes() throws Exception {
    String contract = activeContract();
    List<String> header = header("CONTRACT_ROUTE_ROUND_TRIP");
    // A round-trip row holds both legs in "Forward - " and "Return - " columns. Here the return
    // leg runs Kolkata to Delhi, the reverse of the forward leg.
    String csv = String.join(",", header) + "\n"
        + row(header, "Trip Type", "Round Trip", "Freight Type", "Spot",
            "Forward - TAT (in hours)", "40", "Forward - Vehicle Type", "Tata 407",
            "Forward - Freight Amount Per Charge Basis (in Rs)", "30000", "Forward - Green Tax Applicability",
            "Not Applicable", "Forward - Origin", "Delhi", "Forward - Destination", "Kolkata",
            "Return - TAT (in hours)", "40", "Return - Vehicle Type", "Tata 407",
            "Return - Freight Amount Per Charge Basis (in Rs)", "28000", "Return - Green Tax Applicability",
            "Not Applicable", "Return - Origin", "Kolkata", "Return - Destination", "Delhi");
    JsonNode log = importFile("CONTRACT_ROUTE_ROUND_TRIP", contract, csv);
    // The full log goes into the failure message, so a failed row's reason is visible when the
    // count is wrong.
    assertThat(log.get("successRowCount").asInt()).as(log.toString()).isEqualTo(1);
    // The one round-trip row should produce two ROUND_TRIP routes, one per leg.
    assertThat(jdbc.queryForObject("select count(*) from prime_contract_route c join client_contract k on "
        + "k.id = c.contract_id where k.code = ? and c.trip_type = 'ROUND_TRIP'", Integer.class, contract)).isEqualTo(2);
  }

  /**
   * Asterisks are stripped from the sample header before splitting on commas. The names must then
   * match the strings that row() looks up exactly.
   */
  private List<String> header(String type) {
    String sample = rest.exchange("/imports/sample?importtype=" + type, HttpMethod.GET,
        new HttpEntity<>(bearer()), String.class).getBody();
    return Arrays.asList(sample.trim().replace("*", "").split(","));
  }

  /** One CSV line: the named columns get the values, dates are from tomorrow for 100 days. */
  private static String row(List<String> header, String... pairs) {
    // Every cell starts empty, so any column not named becomes a blank field.
    String[] cells = Collections.nCopies(header.size(), "").toArray(new String[0]);
    DateTime now = DateTime.now();
    // The two date columns are always filled: effective tomorrow and expiry in 100 days. The
    // pattern uses MM because in Joda's format mm means minutes.
    for (String[] date : new String[][] {{"Route Effective Date (only in dd/mm/yyyy format)", "1"},
        {"Route Expiry Date (only in dd/mm/yyyy format)", "100"}}) {
      cells[header.indexOf(date[0])] = now.plusDays(Integer.parseInt(date[1])).toString("dd/MM/yyyy");
    }
    // Arguments alternate column name and value, so their count must be even. Each name must exist
    // in the header, or indexOf returns -1 and the assignment throws. A later pair overwrites an
    // earlier pair with the same name.
    for (int i = 0; i < pairs.length; i += 2) {
      cells[header.indexOf(pairs[i])] = pairs[i + 1];
    }
    // Cells are joined without quoting, so a value containing a comma would shift the later
    // columns.
    return String.join(",", cells) + "\n";
  }

  private JsonNode importFile(String type, String contract, String csv) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // Spring's multipart writing uses the resource's file name for the part. A plain
    // ByteArrayResource has none, so an anonymous subclass supplies one.
    form.add("file", new ByteArrayResource(csv.getBytes(StandardCharsets.UTF_8)) {
      @Override
      public String getFilename() {
        return "routes.csv";
      }
    });
    // The import type selects which column layout the service parses.
    form.add("importtype", type);
    form.add("additionalparam", contract);
    HttpHeaders headers = bearer();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.add("Business", "PRIME");
    // The import log is the "response" field of the reply body.
    return rest.exchange("/imports", HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class).getBody()
        .get("response");
  }

  /**
   * Builds a new header set on each call, so importFile can add its content type and Business
   * header without affecting other requests.
   */
  private static HttpHeaders bearer() {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(token("maker"));
    return headers;
  }
}
