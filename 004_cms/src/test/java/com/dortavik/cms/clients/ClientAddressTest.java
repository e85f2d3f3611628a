/*
 * These tests drive the running service over HTTP, each starting from a freshly onboarded client
 * with a Delhi primary address and a Mumbai address. They check the address listing by state, the
 * ERP location lookup and two CSV import types. Import checks read successRowCount from the
 * returned import log, and read the error texts from the log file it points to.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Addresses by state on /master, the ERP location code, and the CLIENT_ADDRESS / ZOOM_CLIENT_ADDRESS imports. */
public class ClientAddressTest extends ClientFixture {

  @Test
  public void addressesByStateAndErpLocation() {
    // The /master calls pass null as the user, so they send no bearer token.
    String code = newClient().get("code").asText();
    JsonNode byName = call(HttpMethod.GET, "/master/clients/" + code + "/addresses", null, null).getBody()
        .get("response").get("stateToAddresses");
    assertThat(Lists.newArrayList(byName.fieldNames())).containsExactlyInAnyOrder("Delhi", "Maharashtra");
    // useiso=true switches the map keys from state display names to the ISO codes the fixture
    // sent.
    JsonNode byIso = call(HttpMethod.GET, "/master/clients/" + code + "/addresses?useiso=true", null, null).getBody()
        .get("response").get("stateToAddresses");
    assertThat(Lists.newArrayList(byIso.fieldNames())).containsExactlyInAnyOrder("IN-DL", "IN-MH");
    // An unknown client code yields an errorMessage rather than an empty map.
    assertThat(call(HttpMethod.GET, "/master/clients/NOCLI/addresses", null, null).getBody().get("errorMessage")
        .asText()).isEqualTo("No client exists with this code!");
    // The primary address is in Delhi (IN-DL -> 1699).
    assertThat(call(HttpMethod.GET, "/master/clients/erp/location?code=" + code, null, null).getBody()
        .get("response").asText()).isEqualTo("1699");
  }

  @Test
  public void clientAddressImportAddsRowsAndReportsBadOnes() {
    String code = newClient().get("code").asText();
    String header = "clientcode*,pincode*,billinglegalentityname,addressline1*,addressline2,city*,state*,landmark,gstin,"
        + "pan,gstapplicable*,gstexemptedreason,gstpercentage*,primary\n";
    // This row is sent twice, so only one copy can be saved and the other is reported as a
    // duplicate.
    String row = code + ",560001,,5 Brigade Road,Floor 2,Bengaluru,IN-KA,,29ABCDE1234F1Z5,ABCDE1234F,applicable,,18,false\n";
    // Of the five data rows only the first is valid: the second repeats it, then come an unknown
    // client, an unknown state code and a blank required city, giving a successRowCount of 1.
    JsonNode log = importCsv("CLIENT_ADDRESS", "PRIME", "maker", header + row + row
        + "NOCLI,560001,,5 Brigade Road,,Bengaluru,IN-KA,,,ABCDE1234F,not registered,,0,false\n"
        + code + ",560001,,6 Brigade Road,,Bengaluru,IN-XX,,,ABCDE1234F,not registered,,0,false\n"
        + code + ",560001,,7 Brigade Road,,,IN-KA,,,ABCDE1234F,not registered,,0,false\n");
    assertThat(log.get("successRowCount").asInt()).isEqualTo(1);
    assertThat(errorLog(log)).contains("Duplicate Address found.", "Client with code [NOCLI] not found in system",
        "State: IN-XX not found in Meta Store", "Missing required field [city]");
    // Reading the full client confirms that the imported row was actually saved, not just counted.
    assertThat(call(HttpMethod.GET, "/clients/" + code, "csm", null).getBody().get("response").get("addresses")
        .findValuesAsText("city")).contains("Bengaluru");
  }

  @Test
  public void zoomClientAddressImportTakesCityAndStateFromThePincode() {
    String code = newClient().get("code").asText();
    // This import type has no city or state columns, so the service must fill them in from the
    // pincode.
    JsonNode log = importCsv("ZOOM_CLIENT_ADDRESS", "ZOOM_CORPORATE", "maker",
        "clientcode*,pincode*,billinglegalentityname,addressline1*,addressline2,landmark,gstin,pan,gstapplicable*,"
            + "gstexemptedreason,gstpercentage*,primary\n"
            + code + ",500001,,4 Banjara Hills,,,36ABCDE1234F1Z5,ABCDE1234F,applicable,,18,false\n"
            + code + ",999999,,1 Nowhere Road,,,,ABCDE1234F,not registered,,0,false\n"
            + code + ",400001,,3 Marine Drive,,,,ABCDE1234F,not registered,,0,true\n");
    // Only the 500001 row succeeds: 999999 is rejected as an invalid pincode, and the 400001 row
    // asks to be primary while the fixture's Delhi address already is.
    assertThat(log.get("successRowCount").asInt()).isEqualTo(1);
    assertThat(errorLog(log)).contains("invalid pincode : 999999", "primary address already exists");
    // The saved row is found under IN-TG, and its city is checked as well, both worked out from
    // pincode 500001.
    JsonNode added = call(HttpMethod.GET, "/master/clients/" + code + "/addresses?useiso=true", null, null).getBody()
        .get("response").get("stateToAddresses").get("IN-TG").get(0);
    assertThat(added.get("city").asText()).isEqualTo("Hyderabad");
  }
}
