package com.dortavik.cms.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.schedule.ContractTaskSchedule;
import com.dortavik.cms.schedule.MicroMarketTaskSchedule;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** The 04:00 / 00:00 runs remind about contracts, routes and micro markets expiring in a week. */
public class ExpiryReminderTest extends NotificationTestSupport {

  @Autowired
  private ContractTaskSchedule contractSchedule;

  @Autowired
  private MicroMarketTaskSchedule microMarketSchedule;

  @Test
  public void weekAheadReminders() throws Exception {
    long now = System.currentTimeMillis();
    String contract = contract(now + 7 * DAY + 2 * 3_600_000L, true);
    String route = route(contract, now + 7 * DAY + 3_600_000L, "ACTIVE");
    String market = createMicroMarket(microMarket(unique("MR"), now + DAY, now + 30 * DAY)).get("code").asText();
    // the market has been running for a while and ends in a week
    jdbc.update("update micro_market set status = 'ACTIVE', expiry_date = ? where code = ?", now + 7 * DAY + 3_600_000L,
        market);

    contractSchedule.sendContractExpiryNotification();
    routeSchedule.sendPrimeContractRouteExpiryNotification();
    microMarketSchedule.sendMicroMarketExpiryNotification();

    JsonNode contractMail = mails("Third alert: contract " + contract, 1).get(0);
    assertTrue(contractMail.get("subject").asText().endsWith("expires in 7 days"));
    // from two weeks on, the finance managers are told too
    assertTrue(contractMail.get("to").toString().contains("chetan.checker@corp.example"));
    assertEquals(1, mails("Third alert: route " + route + " of contract " + contract + " expires in 7 days", 1).size());
    JsonNode marketMail = mails("Second alert: micro market " + market + " expires in 7 days", 1).get(0);
    assertEquals("[\"chetan.checker@corp.example\",\"sam.csm@corp.example\"]",
        marketMail.get("to").toString());
    // a contract ending in 20 days is in none of the windows
    String later = contract(now + 20 * DAY, true);
    contractSchedule.sendContractExpiryNotification();
    assertEquals(0, mails("alert: contract " + later, 0).size());
    assertEquals("ACTIVE", call(HttpMethod.GET, "/clientcontracts/" + later, "cms.admin", null).getBody()
        .get("response").get("status").asText());
  }
}
