/*
 * Exercises micro-market create, read, update, delete, search, import and overlap lookup over HTTP
 * as maker, checker and csm users. Market codes are the given market code plus a -Z sequence, so
 * the first market for a fresh code is -Z001. Edits depend on status: a NOT_SUBMITTED market takes
 * updates and a submitted one is refused. The overlap lookup is queried after the market has been
 * approved.
 */
package com.dortavik.cms.discounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Create, read, update, delete, search and overlap lookup of micro markets. */
public class MicroMarketManageTest extends DiscountsTestSupport {

  @Test
  public void createReadUpdateSearchDelete() {
    long now = System.currentTimeMillis();
    String mm = unique("MM");
    JsonNode first = createMicroMarket(microMarket(mm, now + DAY, now + 10 * DAY));
    JsonNode open = createMicroMarket(microMarket(mm, now + 20 * DAY, null));
    assertEquals(mm + "-Z001", first.get("code").asText());
    assertEquals("NOT_SUBMITTED", first.get("status").asText());
    // The response carries expiryDate as JSON null, whose numberValue is null; if the field were
    // missing, get would return null and this line would throw.
    assertNull(open.get("expiryDate").numberValue());

    // The update gives the open market an expiry of day 40 and sets minimumCft to 7.
    ObjectNode change = microMarket(mm, now + 20 * DAY, now + 40 * DAY).put("code", open.get("code").asText())
        .put("minimumCft", 7);
    JsonNode updated = call(HttpMethod.PUT, "/micromarket/" + open.get("code").asText(), "maker", change,
        "Business", "ZOOM_RETAIL").getBody().get("response");
    assertEquals(7, updated.get("minimumCft").asInt());
    // The path names the market; the body need not repeat its code.
    change.remove("code");
    assertEquals(8, call(HttpMethod.PUT, "/micromarket/" + open.get("code").asText(), "maker",
        change.put("minimumCft", 8), "Business", "ZOOM_RETAIL").getBody().get("response").get("minimumCft").asInt());

    // Searching by the run's market code with size=10 returns both markets.
    JsonNode found = call(HttpMethod.POST, "/micromarket/search?size=10", "csm",
        MAPPER.createObjectNode().set("zoomMMCodes", MAPPER.createArrayNode().add(mm)), "Business", "ZOOM_RETAIL")
        .getBody();
    assertEquals(2, found.get("total").asInt());
    // The action ledger of the first result starts with a move to NOT_SUBMITTED.
    assertEquals("NOT_SUBMITTED", found.get("data").get(0).get("actionLedger").get(0).get("toStateCode").asText());
    assertEquals(first.get("minimumFsc").asInt(),
        call(HttpMethod.GET, "/micromarket/" + first.get("code").asText(), "csm", null).getBody()
            .get("response").get("minimumFsc").asInt());

    // delete is soft and answers the code even when nothing matched
    assertEquals("NOPE-Z1", call(HttpMethod.DELETE, "/micromarket/NOPE-Z1", "maker", null, "Business", "ZOOM_RETAIL")
        .getBody().get("response").asText());
    // After this delete, reading the same code answers a not-found message instead of the market.
    call(HttpMethod.DELETE, "/micromarket/" + first.get("code").asText(), "maker", null, "Business", "ZOOM_RETAIL");
    assertEquals("No micro market with sequence code " + first.get("code").asText() + " found.",
        call(HttpMethod.GET, "/micromarket/" + first.get("code").asText(), "csm", null).getBody()
            .get("errorMessage").asText());
  }

  @Test
  public void rejectsBadInputAndListsOverlaps() {
    long now = System.currentTimeMillis();
    String mm = unique("MO");
    // An effective date one day in the past is refused.
    assertEquals("MicroMarket Effective Date should be greater than current date",
        createError(microMarket(mm, now - DAY, null)));
    // 16 lies outside the allowed CFT range of 1 to 15.
    assertEquals("Minimum CFT can only be between 1-15", createError(microMarket(mm, now + DAY, null).put("minimumCft", 16)));
    // csm may read and search but may not create, so it gets 401.
    assertEquals(401, call(HttpMethod.POST, "/micromarket", "csm", microMarket(mm, now + DAY, null),
        "Business", "ZOOM_RETAIL").getStatusCodeValue());

    JsonNode market = createMicroMarket(microMarket(mm, now + DAY, now + 10 * DAY));
    // Once the market is submitted, the update below is refused.
    call(HttpMethod.PUT, "/micromarket/submit?codes=" + market.get("code").asText(), "maker", null);
    ObjectNode change = microMarket(mm, now + DAY, null).put("code", market.get("code").asText());
    assertEquals("Update is not allowed for this micro market.", call(HttpMethod.PUT,
        "/micromarket/" + market.get("code").asText(), "maker", change, "Business", "ZOOM_RETAIL").getBody()
        .get("errorMessage").asText());

    // The market is approved before the overlap lookups run.
    call(HttpMethod.PUT, "/micromarket/changestatus?tostatus=APPROVED&codes=" + market.get("code").asText(),
        "checker", null);
    // The window day 5 to day 20 intersects the market's day 1 to day 10, so one market is found.
    String overlap = "/micromarket/" + mm + "/overlapping?effectivedate=" + (now + 5 * DAY) + "&expirydate=";
    assertEquals(1, call(HttpMethod.GET, overlap + (now + 20 * DAY), "csm", null, "Business", "ZOOM_RETAIL")
        .getBody().get("response").size());
    // A window that starts exactly at the market's own effective date also finds it.
    assertEquals(1, call(HttpMethod.GET, "/micromarket/" + mm + "/overlapping?effectivedate="
        + market.get("effectiveDate").asLong() + "&expirydate=" + (now + 20 * DAY), "csm", null, "Business",
        "ZOOM_RETAIL").getBody().get("response").size());
    // The window day 20 to day 30 starts after the market's expiry on day 10, so none is found.
    assertEquals(0, call(HttpMethod.GET, "/micromarket/" + mm + "/overlapping?effectivedate=" + (now + 20 * DAY)
        + "&expirydate=" + (now + 30 * DAY), "csm", null, "Business", "ZOOM_RETAIL").getBody().get("response").size());
  }

  private String createError(ObjectNode body) {
    return call(HttpMethod.POST, "/micromarket", "maker", body, "Business", "ZOOM_RETAIL").getBody()
        .get("errorMessage").asText();
  }

  @Test
  public void importsRowsAndLogsFailures() {
    String suffix = unique("");
    // Dates use dd/mm/yyyy here, unlike the discount import. The second row leaves the expiry
    // blank, so that market is open-ended. The third row's CFT of 20 is outside 1 to 15 and fails,
    // giving 2 successes and 1 failure.
    String csv = "Micromarket Code*,Min. CFT*,Max. Discount (%)*,Min. Fuel Surcharge (%)*,Min. FOV Client (%)*,"
        + "Min. FOV Dortavik (%)*,Min. Processing Charges (Rs/CN)*,Effective date (dd/mm/yyyy)*,Expiry date (dd/mm/yyyy),Remarks\n"
        + "MI" + suffix + ",5,10,12,1,1,40,01/01/2099,31/01/2099,imported\n"
        + "MJ" + suffix + ",3,10,12,1,1,40,01/01/2099,,\n"
        + "MK" + suffix + ",20,10,12,1,1,40,01/01/2099,,bad cft\n";
    JsonNode log = importCsv("MICRO_MARKET", csv);
    assertEquals(2, log.get("successRowCount").asInt());
    assertEquals(1, log.get("failedRowCount").asInt());
    // An imported market gets the same -Z001 code and NOT_SUBMITTED status as one created through
    // the API.
    assertEquals("NOT_SUBMITTED", call(HttpMethod.GET, "/micromarket/MJ" + suffix + "-Z001", "csm", null).getBody()
        .get("response").get("status").asText());
  }
}
