/*
 * Runs micro markets through the maker–checker lifecycle against the running service and its
 * repository. The maker submits, the checker approves, and the midnight schedule moves markets to
 * ACTIVE or EXPIRED. Mail effects are checked through mails, which polls until they appear. The
 * second test writes past dates straight through the repository and then calls the schedule method
 * directly, so it doesn't wait for the real trigger.
 */
package com.dortavik.cms.discounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.entity.mysql.MicroMarket;
import com.dortavik.cms.repository.mysql.MicroMarketRepository;
import com.dortavik.cms.schedule.MicroMarketTaskSchedule;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Submit, approve with overlap handling, mails, and the midnight auto activate/expire. */
public class MicroMarketLifecycleTest extends DiscountsTestSupport {

  @Autowired
  private MicroMarketTaskSchedule schedule;

  @Autowired
  private MicroMarketRepository repository;

  @Test
  public void submitApproveAndOverlap() throws InterruptedException {
    long now = System.currentTimeMillis();
    String mm = unique("ML");
    // The two windows for the same code (day 1–10 and day 5–25) overlap on days 5 to 10.
    String early = createMicroMarket(microMarket(mm, now + DAY, now + 10 * DAY)).get("code").asText();
    String later = createMicroMarket(microMarket(mm, now + 5 * DAY, now + 25 * DAY)).get("code").asText();

    // NOPE-Z9 does not exist. The reply lists only the failures, as pairs whose first is the code
    // and second the reason, so there is exactly one entry.
    JsonNode failed = call(HttpMethod.PUT, "/micromarket/submit?codes=" + early + "," + later + ",NOPE-Z9", "maker",
        null).getBody().get("response");
    assertEquals(1, failed.size());
    assertEquals("NOPE-Z9", failed.get(0).get("first").asText());
    // Submitting a market that is already submitted is answered as an invalid status change.
    assertEquals("Invalid status change requested!", call(HttpMethod.PUT, "/micromarket/submit?codes=" + early,
        "maker", null).getBody().get("response").get(0).get("second").asText());
    // Only a checker may approve; the maker gets 401.
    assertEquals(401, call(HttpMethod.PUT, "/micromarket/changestatus?tostatus=APPROVED&codes=" + early, "maker",
        null).getStatusCodeValue());

    JsonNode pending = mails("Micro market " + early + " pending", 1).get(0);
    assertTrue(pending.get("to").toString().contains("maya.maker@corp.example"));
    assertTrue(pending.get("to").toString().contains("chetan.checker@corp.example"));

    // Order matters here. Approving the later market second is what trims the already approved
    // earlier one.
    call(HttpMethod.PUT, "/micromarket/changestatus?tostatus=APPROVED&codes=" + early, "checker", null);
    call(HttpMethod.PUT, "/micromarket/changestatus?tostatus=APPROVED&codes=" + later, "checker", null);
    // the earlier market now ends 1 ms before the later one starts
    MicroMarket first = repository.findByCodeAndIsActiveIsTrue(early);
    MicroMarket second = repository.findByCodeAndIsActiveIsTrue(later);
    // For example, the earlier market's expiry moves from now + 10 days back to now + 5 days − 1
    // ms.
    assertEquals(second.getEffectiveDate() - 1, first.getExpiryDate().longValue());
    JsonNode approved = mails("Micro market " + later + " approved", 1).get(0);
    assertTrue(approved.get("to").toString().contains("sam.csm@corp.example"));
  }

  @Test
  public void midnightRunActivatesAndExpires() throws InterruptedException {
    long now = System.currentTimeMillis();
    String mm = unique("MS");
    String started = createMicroMarket(microMarket(mm, now + DAY, now + 10 * DAY)).get("code").asText();
    String lapsed = createMicroMarket(microMarket(mm, now + 20 * DAY, now + 30 * DAY)).get("code").asText();
    // Both markets are submitted, but only the first is approved. The test still expects the
    // unapproved one to become EXPIRED once its expiry has passed.
    call(HttpMethod.PUT, "/micromarket/submit?codes=" + started + "," + lapsed, "maker", null);
    call(HttpMethod.PUT, "/micromarket/changestatus?tostatus=APPROVED&codes=" + started, "checker", null);
    // move the dates into the past, as the calendar would
    MicroMarket toActivate = repository.findByCodeAndIsActiveIsTrue(started);
    // Moving the effective date one day back makes the schedule see the approved market as
    // started.
    toActivate.setEffectiveDate(now - DAY);
    MicroMarket toExpire = repository.findByCodeAndIsActiveIsTrue(lapsed);
    toExpire.setExpiryDate(now - DAY);
    repository.save(toActivate);
    repository.save(toExpire);

    // A direct, synchronous call, so the repository reads below see its result.
    schedule.autoActivateOrExpireContract();
    assertEquals("ACTIVE", repository.findByCodeAndIsActiveIsTrue(started).getStatus().name());
    assertEquals("EXPIRED", repository.findByCodeAndIsActiveIsTrue(lapsed).getStatus().name());
    assertEquals(1, mails("Micro market " + started + " is active", 1).size());
    // mails(lapsed, 2) waits for two mails whose subject holds the code, and exactly one of them
    // must mention "expired".
    assertEquals(1, mails(lapsed, 2).stream().filter(m -> m.get("subject").asText().contains("expired")).count());
  }
}
