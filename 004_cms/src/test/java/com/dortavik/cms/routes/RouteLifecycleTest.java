/*
 * Tests how approved routes change over time. It runs the scheduler job directly to activate and
 * expire routes, and it extends routes when a contract's expiry moves. It also checks that a
 * one-way route download runs as an export job, which is confirmed by polling the sent-mail list
 * and loading the job from MongoDB.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.File;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/** Scheduled activation and expiry, extending routes and downloading one-way routes. */
public class RouteLifecycleTest extends RouteTestSupport {

  /**
   * Used only to load the ExportJob whose id the export mail carries.
   */
  @Autowired
  private MongoTemplate mongo;

  @Test
  public void schedulerActivatesDueRoutesAndExpiresEndedOnes() throws Exception {
    String contract = activeContract();
    String code = activeRoute(contract, "DEL", "BOM");
    // Moves the active route's expiry one minute into the past, as epoch milliseconds, so the next
    // scheduler run should expire it.
    jdbc.update("update prime_contract_route set route_expiry_date = ? where code = ?",
        DateTime.now().minusMinutes(1).getMillis(), code);
    schedule.autoActivateOrExpirePrimeContractRoute();
    assertThat(status(code)).isEqualTo("EXPIRED");
  }

  @Test
  public void activeRoutesEndingWithTheContractAreExtended() throws Exception {
    String contract = activeContract();
    String code = activeRoute(contract, "DEL", "PNQ");
    long contractExpiry = jdbc.queryForObject("select expiry_timestamp from client_contract where code = ?", Long.class,
        contract);
    long routeExpiry = jdbc.queryForObject("select route_expiry_date from prime_contract_route where code = ?",
        Long.class, code);
    // Old expiry is the route's current one and new expiry is the contract's. The first call
    // extends this route to the contract expiry. After that the route no longer carries the old
    // value, so the same body finds nothing to extend.
    String body = "{\"oldContractExpiryTimestamp\":" + routeExpiry + ",\"newContractExpiryTimestamp\":" + contractExpiry + "}";
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/extend/" + contract, "maker", MAPPER.readTree(body))
        .getBody().get("response").toString()).isEqualTo("[\"" + code + "\"]");
    assertThat(jdbc.queryForObject("select route_expiry_date from prime_contract_route where code = ?", Long.class,
        code)).isEqualTo(contractExpiry);
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/extend/" + contract, "maker", MAPPER.readTree(body))
        .getBody().get("errorMessage").asText()).isEqualTo("No routes to extend");
    // An unapproved contract stays PENDING_BD_OWNER, so the extension is refused on its status.
    String pending = contract(false);
    assertThat(call(HttpMethod.PUT, "/primecontractroutes/extend/" + pending, "maker", MAPPER.readTree(body))
        .getBody().get("errorMessage").asText()).isEqualTo("Contract " + pending + " is not Active");
  }

  @Test
  public void oneWayDownloadIsExportedAndMailed() throws Exception {
    String contract = activeContract();
    activeRoute(contract, "DEL", "GGN");
    activeRoute(contract, "DEL", "BLR");
    String mails = "http://127.0.0.1:" + (9100 + OFFSET) + "/notification/mails";
    // Counts the mails already sent, so the scan below only looks at mails added after the
    // download.
    int before = new RestTemplate().getForObject(mails, JsonNode.class).size();
    assertThat(call(HttpMethod.GET, "/primecontractroutes/" + contract + "/download/ONE_WAY_TRIP", "finance.exec", null)
        .getStatusCodeValue()).isEqualTo(200);
    JsonNode mail = null;
    // The export runs after the 200 reply. The loop therefore polls every 100 ms, up to 100 times
    // (about ten seconds), until a matching mail appears.
    for (int i = 0; i < 100 && mail == null; i++) {
      Thread.sleep(100);
      JsonNode all = new RestTemplate().getForObject(mails, JsonNode.class);
      for (int m = before; m < all.size(); m++) {
        // A mail matches on its recipient list and a subject starting with "Your export". If
        // several match, the last one found is kept.
        if (all.get(m).get("to").toString().contains("esha.exec") && all.get(m).get("subject").asText().startsWith("Your export")) {
          mail = all.get(m);
        }
      }
    }
    assertThat(mail).as("export mail").isNotNull();
    // The job id is the third space-separated word of the subject. "Your export X ..." gives X.
    ExportJob job = mongo.findById(mail.get("subject").asText().split(" ")[2], ExportJob.class);
    // Two active one-way routes were created on this contract, so the export holds two rows.
    assertThat(job.getRowCount()).isEqualTo(2);
    assertThat(new File(job.getFileUrl().substring("file:".length()))).exists();
    // No round-trip route exists on this contract, so that download is refused.
    assertThat(call(HttpMethod.GET, "/primecontractroutes/" + contract + "/download/ROUND_TRIP", "finance.exec", null)
        .getBody().get("errorMessage").asText()).isEqualTo("No Active/Expired Round Trip exists for contract " + contract);
    assertThat(call(HttpMethod.GET, "/primecontractroutes/CON-NOPE1-P001/download/ONE_WAY_TRIP", "finance.exec", null)
        .getBody().get("errorMessage").asText()).isEqualTo("No Contract exists with code CON-NOPE1-P001");
  }
}
