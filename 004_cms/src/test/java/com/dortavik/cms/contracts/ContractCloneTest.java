/*
 * Tests duplicating a contract through POST /clientcontracts/duplicate/{code}. An active PRIME
 * contract with a spot route becomes a PENDING_BD_OWNER clone with the same expiry, and refusals
 * are checked for a ZOOM_CORPORATE service header, an activation outside the original's range and
 * a non-active source. cloneBody builds each request from the original's client and dates.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.http.HttpMethod;

/** POST /clientcontracts/duplicate/{code}. */
public class ContractCloneTest extends ContractFixture {

  /**
   * Copies client code and the signed, activation and expiry times from the original; a non-zero
   * shift replaces activation with now plus the shift, e.g. -5 * DAY gives five days before now.
   */
  private ObjectNode cloneBody(JsonNode original, long activationShift) {
    ObjectNode body = contractBody(original.path("clientCode").asText(), 0, 0);
    body.put("signedTimestamp", original.path("signedTimestamp").asText())
        .put("activationTimestamp", original.path("activationTimestamp").asText())
        .put("expiryTimestamp", original.path("expiryTimestamp").asText());
    if (activationShift != 0) {
      body.put("activationTimestamp", System.currentTimeMillis() + activationShift);
    }
    return body;
  }

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Test
  public void clonesActiveContractWithItsRoutes() {
    String original = activePrimeContract();
    addSpotRoute(original);
    String clone = cloneOf(original);
    JsonNode cloned = contract(clone);
    // The clone starts at PENDING_BD_OWNER and keeps the original's expiry.
    assertThat(cloned.path("status").asText()).isEqualTo("PENDING_BD_OWNER");
    assertThat(cloned.path("expiryTimestamp").asText()).isEqualTo(contract(original).path("expiryTimestamp").asText());
    // The clone's route waits as PENDING_CONTRACT_APPROVAL, while cloned_route_status holds
    // NOT_SUBMITTED for it.
    assertThat(jdbcTemplate.queryForList("select r.status from prime_contract_route r join client_contract c"
        + " on c.id = r.contract_id where c.code = ?", String.class, clone)).containsExactly("PENDING_CONTRACT_APPROVAL");
    // Cloned route codes are matched by R-, the clone code without its first four characters, then
    // a dash.
    assertThat(jdbcTemplate.queryForList("select s.status from cloned_route_status s where s.cloned_route_code like ?",
        String.class, "R-" + clone.substring(4) + "-%")).containsExactly("NOT_SUBMITTED");
  }

  @Test
  public void onlyActivePrimeContractsWithinRangeAreCloned() {
    String active = activePrimeContract();
    JsonNode original = contract(active);
    // The same valid body is refused only because ZOOM_CORPORATE is passed as the service
    // argument.
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/duplicate/" + active, "maker", cloneBody(original, 0),
        "Business", "ZOOM_CORPORATE"))).isEqualTo("Cloning Feature only to be used for Prime and Green");
    // An activation five days before now is refused as outside the original's range.
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/duplicate/" + active, "maker",
        cloneBody(original, -5 * DAY), "Business", "PRIME"))).isEqualTo("Contract date range should be within existing contract");
    // A contract that was never approved is not ACTIVE, so it can't be duplicated.
    String pending = createContract("PRIME", contractBody(createClient(null), 1, 100));
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/duplicate/" + pending, "maker",
        cloneBody(contract(pending), 0), "Business", "PRIME"))).isEqualTo("Only an Active Contract can be duplicated");
  }
}
