/*
 * Creates two micro markets under one fresh code, one with a closed window and one open-ended with
 * minimumCft 9. It exports them as cms.admin, filtered by that code, and decodes the Base64 CSV to
 * check the header, the first data row and the last column. A csm user is refused with 401.
 */
package com.dortavik.cms.discounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Base64;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** POST /micromarket/export answers the filtered markets as a CSV file. */
public class MicroMarketExportTest extends DiscountsTestSupport {

  @Test
  public void exportsFilteredMarkets() throws Exception {
    long now = System.currentTimeMillis();
    String mm = unique("MX");
    createMicroMarket(microMarket(mm, now + DAY, now + 10 * DAY));
    createMicroMarket(microMarket(mm, now + 20 * DAY, null).put("minimumCft", 9));
    ObjectNode filter = MAPPER.createObjectNode();
    filter.putArray("zoomMMCodes").add(mm);

    JsonNode file = call(HttpMethod.POST, "/micromarket/export", "cms.admin", filter, "Business", "ZOOM_RETAIL")
        .getBody().get("response");
    assertTrue(file.get("fileName").asText().matches("MICROMARKET-.*\\.csv"));
    // The decoded file splits on newlines into the header plus one row per market, so 3 lines.
    String[] lines = new String(Base64.getDecoder().decode(file.get("content").asText())).split("\n");
    assertEquals(3, lines.length);
    assertTrue(lines[0].startsWith("Micromarket Code,Micromarket Name,Minimum Fsc"));
    // Numbers are written with two decimals. The 9.00 can only be the second market's minimumCft
    // (the first has 5), so the open-ended market comes first; the empty second column is the
    // market name.
    assertTrue(lines[1].startsWith(mm + ",,10.00,1.50,2.00,9.00,50.00,20.00,"));
    // The last column is the status, still NOT_SUBMITTED because nothing was submitted.
    assertTrue(lines[2].endsWith(",NOT_SUBMITTED"));
    assertEquals(401, call(HttpMethod.POST, "/micromarket/export", "csm", filter, "Business", "ZOOM_RETAIL")
        .getStatusCodeValue());
  }
}
