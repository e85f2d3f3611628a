/*
 * Drives the discount endpoints end to end as different users. A maker creates and updates a
 * discount, a checker is refused the same update and then lists it by filters, and a user with no
 * roles reads the component list. The second test checks the error answers for overlap, code
 * length, a missing type, a path and body id mismatch, and a checker posting a create. The third
 * uploads a ZOOM_DISCOUNT CSV in which one row fails. Every code comes from unique, so repeated
 * runs don't trip the same-code overlap rule.
 */
package com.dortavik.cms.discounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Create, update, list discounts; components; ZOOM_DISCOUNT import. */
public class DiscountManageTest extends DiscountsTestSupport {

  @Test
  public void createUpdateAndList() {
    // Dates are epoch milliseconds relative to now, so an effective date one DAY ahead is still in
    // the future when the server checks it.
    long now = System.currentTimeMillis();
    String code = unique("DM");
    JsonNode created = createDiscount(discount(code, now + DAY, now + 30 * DAY));
    assertEquals("NOT_SUBMITTED", created.get("status").asText());
    // The internal code is the given code, then -Z, then three digits; for example DM123456 would
    // match DM123456-Z001.
    assertTrue(created.get("internalCode").asText().matches(code + "-Z\\d{3}"));

    ObjectNode update = discount(code, now + DAY, now + 30 * DAY).put("id", created.get("id").asLong())
        .put("type", "PERCENTAGE").put("value", 20);
    JsonNode updated = call(HttpMethod.PUT, "/discounts/" + created.get("id"), "maker", update).getBody();
    assertEquals("PERCENTAGE", updated.get("response").get("type").asText());
    // a checker may not edit a NOT_SUBMITTED discount
    assertEquals("Discount Update is not authorized",
        call(HttpMethod.PUT, "/discounts/" + created.get("id"), "checker", update).getBody()
            .get("errorMessage").asText());

    // Code, type and status filters are combined; exactly one hit is expected because the code is
    // unique to this run.
    JsonNode list = call(HttpMethod.GET, "/discounts?code=" + code + "&type=PERCENTAGE&statuses=NOT_SUBMITTED",
        "checker", null).getBody();
    assertEquals(1, list.get("total").asInt());
    // Even a user with no roles gets the component list, which holds 10 entries.
    assertEquals(10, call(HttpMethod.GET, "/discounts/components", "noroles", null).getBody().get("response").size());
  }

  @Test
  public void rejectsBadInput() {
    long now = System.currentTimeMillis();
    String code = unique("DO");
    createDiscount(discount(code, now + DAY, now + 30 * DAY));
    // The new window (day 5 to day 40) intersects the existing one (day 1 to day 30) for the same
    // code.
    assertEquals("Overlapping discount exists with same code!", error(discount(code, now + 5 * DAY, now + 40 * DAY)));
    // "AB" has 2 characters, which is below the minimum of 3.
    assertEquals("Discount code length should be in between 3 and 12!", error(discount("AB", now + DAY, now + 2 * DAY)));
    assertEquals("Invalid Request Parameters.", error(discount("ABC", now + DAY, now + 2 * DAY).putNull("type")));
    // Body id 1 against path id 2: the maker gets appErrorCode 400 in the body, while the
    // checker's POST below is refused at HTTP level with 401.
    ObjectNode wrongId = discount(code, now + DAY, now + 2 * DAY).put("id", 1);
    assertEquals(400, call(HttpMethod.PUT, "/discounts/2", "maker", wrongId).getBody().get("appErrorCode").asInt());
    assertEquals(401, call(HttpMethod.POST, "/discounts", "checker", wrongId).getStatusCodeValue());
  }

  @Test
  public void importsRowsAndLogsFailures() {
    String suffix = unique("");
    // The third row's code "X" has one character and fails the length rule, so 2 rows succeed and
    // 1 fails; the 2099 dates keep every row in the future.
    String csv = "Code*,Criteria*,Type*,Value*,Floor Amount*,Effective Date (dd-mm-yyyy)*,Expiry Date (dd-mm-yyyy)*,Remarks\n"
        + "IA" + suffix + ",Total Freight,Absolute,25,100,01-01-2099,31-01-2099,first\n"
        + "IB" + suffix + ",Component Specific,Percentage,10.5,50,01-01-2099,31-01-2099,\n"
        + "X,Total Freight,Absolute,25,100,01-01-2099,31-01-2099,bad code\n";
    JsonNode log = importCsv("ZOOM_DISCOUNT", csv);
    assertEquals(2, log.get("successRowCount").asInt());
    assertEquals(1, log.get("failedRowCount").asInt());
    // Repeating the code parameter lists both imported codes in one query.
    JsonNode listed = call(HttpMethod.GET, "/discounts?code=IA" + suffix + "&code=IB" + suffix, "maker", null).getBody();
    assertEquals(2, listed.get("total").asInt());
  }

  /**
   * Posts as the maker and answers only the errorMessage text of the reply.
   */
  private String error(ObjectNode body) {
    return call(HttpMethod.POST, "/discounts", "maker", body).getBody().get("errorMessage").asText();
  }
}
