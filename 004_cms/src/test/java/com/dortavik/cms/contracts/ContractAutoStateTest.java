package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.schedule.ContractTaskSchedule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** ContractTaskSchedule.autoActivateOrExpireContract, called through the context. */
public class ContractAutoStateTest extends ContractFixture {

  @Autowired
  private ContractTaskSchedule contractTaskSchedule;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  /**
   * column is pasted into the SQL, so it must be a fixed column name, as every caller here passes;
   * the time goes in as a bound epoch-millis parameter.
   */
  private void moveDate(String code, String column, long millis) {
    jdbcTemplate.update("update client_contract set " + column + " = ? where code = ?", millis, code);
  }

  @Test
  public void dueApprovedContractIsActivatedPastOnesExpiredOrDiscardedWithTheirRoutes() {
    String approved = createContract("PRIME", contractBody(createClient(null), 1, 100));
    approve(approved);
    assertThat(contract(approved).path("status").asText()).isEqualTo("APPROVED");
    // Activation one second in the past makes the approved contract due.
    moveDate(approved, "activation_timestamp", System.currentTimeMillis() - 1000);
    String active = activePrimeContract();
    addSpotRoute(active);
    // The active contract's expiry is first shortened to ten days ahead through the update
    // endpoint, then pushed into the past directly in the table.
    ObjectNode shorter = ContractUpdateTest.updateBody(contract(active), "LOADING_CHARGES", "PAID_BY_CLIENT")
        .put("expiryTimestamp", System.currentTimeMillis() + 10 * DAY);
    call(HttpMethod.PUT, "/clientcontracts/" + active, "maker", shorter, "Business", "PRIME");
    // Kept so the route's expiry can be compared with the contract's.
    long expiry = System.currentTimeMillis() - 1000;
    moveDate(active, "expiry_timestamp", expiry);
    String pending = createContract("PRIME", contractBody(createClient(null), 1, 100));
    // A contract never approved is given a past expiry as well.
    moveDate(pending, "expiry_timestamp", System.currentTimeMillis() - 1000);

    // One run is expected to handle all three contracts.
    contractTaskSchedule.autoActivateOrExpireContract();

    assertThat(contract(approved).path("status").asText()).isEqualTo("ACTIVE");
    assertThat(contract(active).path("status").asText()).isEqualTo("EXPIRED");
    // The route's expiry date must equal the contract expiry set above.
    assertThat(jdbcTemplate.queryForList("select r.route_expiry_date from prime_contract_route r join client_contract c"
        + " on c.id = r.contract_id where c.code = ?", Long.class, active)).containsExactly(expiry);
    assertThat(contract(pending).path("status").asText()).isEqualTo("DISCARDED");
  }
}
