/*
 * Drives discounts through approval, scheduled activation and expiry, and the usage check,
 * creating them through DiscountsTestSupport. The first test submits two discounts in one
 * change-statuses call. A maker is refused and a checker approves; the discount already inside its
 * validity window becomes ACTIVE at once, while the future one stays APPROVED. The second test
 * calls the scheduler method directly rather than waiting for its timer, and DiscountService sets
 * a usage count without any bookings.
 */
package com.dortavik.cms.discounts;

import static org.junit.Assert.assertEquals;

import com.dortavik.cms.schedule.DiscountTaskSchedule;
import com.dortavik.cms.service.DiscountService;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Status changes through the ledger, the scheduler, and the applicability check. */
public class DiscountLifecycleTest extends DiscountsTestSupport {

  @Autowired
  private DiscountTaskSchedule schedule;

  @Autowired
  private DiscountService discountService;

  @Test
  public void checkerApprovesAndPastDiscountActivatesAtOnce() {
    long now = System.currentTimeMillis();
    JsonNode future = createDiscount(discount(unique("DF"), now + DAY, now + 30 * DAY));
    // This discount is valid from yesterday to tomorrow and capped at two uses, so it activates on
    // approval and hits its limit once the count reaches 2.
    JsonNode started = createDiscount(discount(unique("DS"), now - DAY, now + DAY).put("maximumUsageCount", 2));
    // The id nodes are joined into the query through their toString form, while the results come
    // back keyed by discount code.
    String ids = "?ids=" + future.get("id") + "," + started.get("id") + "&tostatus=APPROVED";

    JsonNode refused = changeStatuses("maker", ids);
    // The response maps each discount code to its own outcome, so one refusal does not hide the
    // others.
    assertEquals("NOT_AUTHORISED", refused.get("response").get(future.get("code").asText()).asText());
    JsonNode done = changeStatuses("checker", ids + "&comments=ok");
    assertEquals("SUCCESS", done.get("response").get(started.get("code").asText()).asText());
    assertEquals("APPROVED", status(future.get("code").asText()));
    assertEquals("ACTIVE", status(started.get("code").asText()));
    // An empty ids list is rejected as a whole, with an error message instead of per-code results.
    assertEquals("Please send some discounts for processing!",
        changeStatuses("checker", "?ids=&tostatus=APPROVED").get("errorMessage").asText());

    // The active discount applies until its usage count reaches the maximum
    String code = started.get("code").asText();
    // The applicability check is open to a user with no roles.
    JsonNode applicable = call(HttpMethod.GET, "/discounts/" + code + "/applicable", "noroles", null).getBody();
    assertEquals(true, applicable.get("response").get("isApplicable").asBoolean());
    assertEquals("No Active discount found with code [" + future.get("code").asText() + "].", call(HttpMethod.GET,
        "/discounts/" + future.get("code").asText() + "/applicable", "noroles", null).getBody().get("errorMessage").asText());
    // The used count is set straight to the maximum of 2 through the internal code, so the next
    // check reports the limit.
    discountService.updateCurrentUsedCount(started.get("internalCode").asText(), 2);
    assertEquals("Maximum usage limit reached for code [" + code + "].",
        call(HttpMethod.GET, "/discounts/" + code + "/applicable", "noroles", null).getBody().get("errorMessage").asText());
  }

  @Test
  public void schedulerExpiresAndActivates() throws InterruptedException {
    long now = System.currentTimeMillis();
    JsonNode lapsed = createDiscount(discount(unique("DX"), now - 2 * DAY, now - DAY));
    // This discount starts one second from now, so approval leaves it APPROVED and it only becomes
    // due after the wait below.
    JsonNode soon = createDiscount(discount(unique("DN"), now + 1000, now + DAY));
    changeStatuses("checker", "?ids=" + soon.get("id") + "&tostatus=APPROVED");
    assertEquals("APPROVED", status(soon.get("code").asText()));
    // The loop waits until 100 ms past the start time, so the scheduler pass sees the discount as
    // already started.
    while (System.currentTimeMillis() < now + 1100) {
      Thread.sleep(100);
    }
    // One scheduler pass both expires the lapsed discount and activates the one that has become
    // due.
    schedule.autoActivateOrExpireDiscount();
    assertEquals("EXPIRED", status(lapsed.get("code").asText()));
    assertEquals("ACTIVE", status(soon.get("code").asText()));
  }

  private JsonNode changeStatuses(String user, String query) {
    return call(HttpMethod.POST, "/discounts/change-statuses" + query, user, null).getBody();
  }

  private String status(String code) {
    // Reads the status from the first row that the code filter returns.
    return call(HttpMethod.GET, "/discounts?code=" + code, "checker", null).getBody().get("data").get(0)
        .get("status").asText();
  }
}
