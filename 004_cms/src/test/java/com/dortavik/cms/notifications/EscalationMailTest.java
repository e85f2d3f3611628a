/*
 * Checks the escalation runs by making clients, a contract, a route and a micro market through the
 * endpoints, then moving their created or updated timestamps back with SQL so they look old. Each
 * schedule's send method is then called directly rather than waiting for its timer. The mails are
 * looked up by subject, and their recipients are checked, including which clients must get none.
 */
package com.dortavik.cms.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.contracts.ContractFixture;
import com.dortavik.cms.schedule.ClientTaskSchedule;
import com.dortavik.cms.schedule.ContractTaskSchedule;
import com.dortavik.cms.schedule.MicroMarketTaskSchedule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Items left pending for a day (or two) are escalated by the hourly / daily runs. */
public class EscalationMailTest extends NotificationTestSupport {

  /**
   * One hour in milliseconds, used with DAY from the base class to backdate rows.
   */
  private static final long HOUR = 3_600_000L;

  @Autowired
  private ClientTaskSchedule clientSchedule;

  @Autowired
  private ContractTaskSchedule contractSchedule;

  @Autowired
  private MicroMarketTaskSchedule microMarketSchedule;

  @Test
  public void pendingItemsEscalate() throws Exception {
    long now = System.currentTimeMillis();
    // Created PENDING by the maker; the updates below set each client's age.
    String dayOld = client(false);
    String alsoDayOld = client(false);
    String twoDaysOld = client(false);
    String fresh = client(false);
    // the run takes these two in this order: the first avails a PTL service, the second only PRIME
    String ptl = client(false, true);
    availCorporate(ptl);
    String primeOnly = client(false);
    // An approved PRIME contract, so this client avails only PRIME.
    contract(primeOnly, now + 100 * DAY, true);
    // These two become 24 hours 30 minutes old. ptl gets 24h40m and primeOnly 24h20m, so ptl is
    // the older of that pair, twoDaysOld gets 48h30m, and fresh keeps its real creation time.
    jdbc.update("update client set created_timestamp = ? where code in (?, ?)", now - 24 * HOUR - HOUR / 2, dayOld,
        alsoDayOld);
    jdbc.update("update client set created_timestamp = ? where code = ?", now - 24 * HOUR - HOUR * 2 / 3, ptl);
    jdbc.update("update client set created_timestamp = ? where code = ?", now - 24 * HOUR - HOUR / 3, primeOnly);
    jdbc.update("update client set created_timestamp = ? where code = ?", now - 48 * HOUR - HOUR / 2, twoDaysOld);
    // With approve false, this contract stays at PENDING_FINANCE_MANAGER.
    String contract = contract(now + 100 * DAY, false);
    // The route sits on an approved contract and is stopped at PENDING_FINANCE_MANAGER.
    String route = route(contract(now + 100 * DAY, true), now + 50 * DAY, "PENDING_FINANCE_MANAGER");
    String market = createMicroMarket(microMarket(unique("ME"), now + DAY, null)).get("code").asText();
    call(HttpMethod.PUT, "/micromarket/submit?codes=" + market, "maker", null);
    // nobody has acted on them for a day
    jdbc.update("update client_contract set updated_timestamp = ? where code = ?", now - 24 * HOUR + HOUR / 2, contract);
    jdbc.update("update prime_contract_route set updated_timestamp = ? where code = ?", now - 24 * HOUR + HOUR / 2,
        route);
    jdbc.update("update micro_market set updated_timestamp = ? where code = ?", now - 24 * HOUR + HOUR / 2, market);

    // The runs are invoked directly, and their mails are read afterwards through mails.
    clientSchedule.sendEscalationEmail();
    contractSchedule.sendContractPendingForApprovalNotification();
    routeSchedule.sendPrimeContractRoutePendingForApprovalNotification();
    microMarketSchedule.sendMicroMarketPendingForApprovalNotification();

    // Two clients of one run: each mail names its own client and parent.
    for (String code : new String[] {dayOld, alsoDayOld}) {
      JsonNode vp = mails("Client Client " + code + " (" + code + ") pending approval", 1).get(0);
      assertTrue(vp.get("body").asText().contains("(" + code + ") of parent Parent " + code + ","));
      assertTrue(vp.get("to").toString().contains("maya.maker@corp.example"));
    }
    // each mail goes to the VPs of its own client's services only
    assertTrue(mails("(" + ptl + ") pending approval", 1).get(0).get("to").toString().contains("rohan.vp@corp.example"));
    String primeOnlyTo = mails("(" + primeOnly + ") pending approval", 1).get(0).get("to").toString();
    assertTrue(primeOnlyTo.contains("vikram.vp@corp.example"));
    assertFalse(primeOnlyTo, primeOnlyTo.contains("rohan.vp@corp.example"));
    JsonNode cfo = mails("Escalation: client Client " + twoDaysOld, 1).get(0);
    assertTrue(cfo.get("to").toString().contains("chitra.cfo@corp.example"));
    // The fresh client is under a day old, so no pending mail names it.
    assertEquals(0, mails("(" + fresh + ") pending approval", 0).size());
    // Several mails can name the contract, so the one whose subject ends in pending approval is
    // picked.
    JsonNode contractMail = mails("Contract " + contract + " of Client", 3).stream()
        .filter(m -> m.get("subject").asText().endsWith("pending approval")).findFirst().get();
    assertTrue(contractMail.get("to").toString().contains("vikram.vp@corp.example"));
    assertTrue(mails("Route " + route + " of contract", 3).stream()
        .anyMatch(m -> m.get("subject").asText().endsWith("pending approval")));
    JsonNode marketMail = mails("Micro market " + market + " pending approval", 1).get(0);
    // Compared as exact JSON text, so the order of recipients matters as well.
    assertEquals("[\"vikram.vp@corp.example\",\"rohan.vp@corp.example\",\"chetan.checker@corp.example\"]",
        marketMail.get("to").toString());
  }

  /** Gives the client a ZOOM_CORPORATE contract (a PTL service) in force. */
  private void availCorporate(String code) {
    ObjectNode body = ContractFixture.contractBody(code, -2, 100, "CN_MOVEMENT_TYPE", "FORWARD", "FALLBACK_TO_STD_RATE",
        "true");
    String contract = call(HttpMethod.POST, "/clientcontracts", "cms.admin", body, "Business", "ZOOM_CORPORATE")
        .getBody().get("response").get("code").asText();
    // The checker moves the contract to the finance manager step and the finance.vp user approves
    // it; the responses are not checked.
    contractStatus(contract, "PENDING_FINANCE_MANAGER", "checker");
    contractStatus(contract, "APPROVED", "finance.vp");
  }
}
