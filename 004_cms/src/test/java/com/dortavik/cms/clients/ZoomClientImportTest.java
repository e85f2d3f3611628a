/*
 * Imports clients from ZOOM_CLIENT CSV text built from COLUMNS and row, then checks the log and
 * the stored data. A good row, one with an unknown industry and one with an unknown business email
 * share a new parent code. The parent is created from the row's parent columns, and the good
 * client is stored as PENDING with FMCG, a state of IN-KA though no state column is sent, and
 * three contacts. A last import shows that a not-registered client passes with blank GST fields.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** ZOOM_CLIENT import creates the parent when missing, then onboards the client; bad rows are reported. */
public class ZoomClientImportTest extends ClientFixture {

  /**
   * Header cells in file order; row emits values in the same order, so each value lines up under
   * its header.
   */
  private static final String[] COLUMNS = ("clientname*,clientcode*,tan*,parentclientcode*,parentclientname*,"
      + "parentclientlegalname*,legalentityname*,industrytype*,pincode*,addressline1*,addressline2,landmark,"
      + "billinglegalentityname,pan*,gstapplicable*,gstexemptedreason,gstpercentage*,gstin,dortavikvendorcode,"
      + "clientfinancepocl1name*,clientfinancepocl1phoneno*,clientfinancepocl1emailid*,clientopspocl1name*,"
      + "clientopspocl1phoneno*,clientopspocl1emailid*,dortavikbusinesspocl1name,dortavikbusinesspocl1emailid").split(",");

  @Test
  public void importsClientsWithNewParentAndReportsBadRows() {
    // A fresh parent code, so the import must create the parent before onboarding the client.
    String parent = code("P-", 7);
    String good = code("Z", 5);
    // The good row sends " fmcg " with spaces, which is read back as FMCG.
    JsonNode log = importCsv("ZOOM_CLIENT", "ZOOM_CORPORATE", "maker", String.join(",", COLUMNS) + "\n"
        + row(good, parent, " fmcg ", "sam.csm@corp.example")
        + row(code("Z", 5), parent, "steel", "sam.csm@corp.example")
        + row(code("Z", 5), parent, "fmcg", "ghost@corp.example"));
    // Only the good row succeeds; the other two fail for the reasons listed below.
    assertThat(log.get("successRowCount").asInt()).isEqualTo(1);
    assertThat(errorLog(log)).contains("industry type not valid",
        "Email = ghost@corp.example is not a valid Dortavik User");

    JsonNode client = call(HttpMethod.GET, "/clients/" + good, "csm", null).getBody().get("response");
    assertThat(client.get("clientStatus").asText()).isEqualTo("PENDING");
    assertThat(client.get("industryType").asText()).isEqualTo("FMCG");
    assertThat(client.get("addresses").get(0).get("state").asText()).isEqualTo("IN-KA");
    // containsExactly also fixes the order: the business SPOC comes before finance and operations.
    assertThat(client.get("contacts").findValuesAsText("type"))
        .containsExactly("DORTAVIK_BUSINESS", "CLIENT_FINANCE", "CLIENT_OPERATIONS");
    assertThat(call(HttpMethod.GET, "/parentclients/" + parent, "csm", null).getBody().get("response").get("name")
        .asText()).isEqualTo("Zoom parent");

    // A client that is not GST registered leaves the GST percentage blank.
    assertThat(importCsv("ZOOM_CLIENT", "ZOOM_CORPORATE", "maker", String.join(",", COLUMNS) + "\n"
        + row(code("Z", 5), parent, "fmcg", "sam.csm@corp.example")
        .replace(",applicable,,18,29ABCDE1234F1Z5,", ",not registered,,,,")).get("successRowCount").asInt())
        .isEqualTo(1);
  }

  /**
   * Starts every column blank so optional ones stay empty, fills the required values, and joins
   * them in COLUMNS order through the LinkedHashMap; no value contains a comma, so a plain join is
   * valid CSV.
   */
  private static String row(String code, String parent, String industry, String businessEmail) {
    Map<String, String> cells = new LinkedHashMap<>();
    for (String column : COLUMNS) {
      cells.put(column, "");
    }
    cells.put("clientname*", "Zoom " + code);
    cells.put("clientcode*", code);
    cells.put("tan*", "ABCD12345E");
    cells.put("parentclientcode*", parent);
    cells.put("parentclientname*", "Zoom parent");
    cells.put("parentclientlegalname*", "Zoom parent Ltd");
    cells.put("legalentityname*", "Zoom " + code + " Ltd");
    cells.put("industrytype*", industry);
    cells.put("pincode*", "560001");
    cells.put("addressline1*", "7 Residency Road");
    cells.put("pan*", "ABCDE1234F");
    // gstapplicable, gstexemptedreason, gstpercentage and gstin sit next to each other, which lets
    // the GST string replace blank them while keeping the cell count at five commas.
    cells.put("gstapplicable*", "applicable");
    cells.put("gstpercentage*", "18");
    cells.put("gstin", "29ABCDE1234F1Z5");
    cells.put("clientfinancepocl1name*", "Fin Z");
    cells.put("clientfinancepocl1phoneno*", "9876500001");
    cells.put("clientfinancepocl1emailid*", "finz@client.example");
    cells.put("clientopspocl1name*", "Ops Z");
    cells.put("clientopspocl1phoneno*", "9876500002");
    cells.put("clientopspocl1emailid*", "opsz@client.example");
    cells.put("dortavikbusinesspocl1name", "Business Z");
    cells.put("dortavikbusinesspocl1emailid", businessEmail);
    // The trailing newline lets rows be concatenated after the header.
    return String.join(",", cells.values()) + "\n";
  }
}
