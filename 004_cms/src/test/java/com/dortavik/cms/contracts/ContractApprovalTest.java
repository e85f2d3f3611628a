/*
 * Checks contract status changes made through approve and changeStatus, and what approval sets
 * off. A due clone becomes ACTIVE and expires its original, a retail contract is linked to its
 * ZOOM_MM_CODE values, and an approved corporate contract with DORTAVIK_LIABILITY sends an RCS
 * mail. Results are read over HTTP, from the ledger endpoint and with SQL on the route and
 * relation tables.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.http.HttpMethod;

/** POST /clientcontracts/{code}/changestatus through the ledger, with the activation follow-ups. */
public class ContractApprovalTest extends ContractFixture {

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Test
  public void approvalOfDueCloneActivatesItExpiresTheOriginalAndRestoresRouteStatus() {
    String original = activePrimeContract();
    addSpotRoute(original);
    String clone = cloneOf(original);

    // Approving the clone makes it ACTIVE at once and the original EXPIRED; its route leaves
    // PENDING_CONTRACT_APPROVAL, where cloning put it, and returns to NOT_SUBMITTED.
    approve(clone);
    assertThat(contract(clone).path("status").asText()).isEqualTo("ACTIVE");
    assertThat(contract(original).path("status").asText()).isEqualTo("EXPIRED");
    assertThat(jdbcTemplate.queryForList("select r.status from prime_contract_route r join client_contract c"
        + " on c.id = r.contract_id where c.code = ?", String.class, clone)).containsExactly("NOT_SUBMITTED");
    // The ledger body is searched as text for each state the clone passed through.
    String ledger = call(HttpMethod.GET, "/entityledgers/CONTRACT/" + clone, "cms.admin", null).getBody().toString();
    assertThat(ledger).contains("PENDING_FINANCE_MANAGER", "APPROVED", "ACTIVE");
  }

  @Test
  public void retailActivationRelatesContractToItsMicroMarkets() {
    // ZOOM_MM_CODE is sent as one value, MM1,MM2, and approval must produce one relation row per
    // code.
    String code = createContract("ZOOM_RETAIL", contractBody(createClient("ZOOM_RETAIL"), -1, 100,
        "RETAIL_TYPE", "BOX", "ZOOM_MM_CODE", "MM1,MM2"));
    approve(code);
    assertThat(jdbcTemplate.queryForList("select zoom_mm_code from mm_contract_relation where contract_code = ?",
        String.class, code)).containsExactlyInAnyOrder("MM1", "MM2");
  }

  @Test
  public void approvedCorporateContractWithDortavikLiabilityIsMailedToRcs() throws Exception {
    String client = createClient("ZOOM_CORPORATE");
    String code = createContract("ZOOM_CORPORATE", contractBody(client, 1, 100,
        "CN_MOVEMENT_TYPE", "FORWARD", "FALLBACK_TO_STD_RATE", "NO", "CONSIGNMENT_LIABILITY", "DORTAVIK_LIABILITY"));
    approve(code);
    String subject = "Contract " + code + " of Client " + client + " approved: RCS details";
    assertThat(mailsContaining(subject)).contains(subject);
  }

  @Test
  public void ledgerRefusesUndefinedOrUnauthorisedTransitions() {
    String code = createContract("PRIME", contractBody(createClient(null), 1, 100));
    // APPROVED can't be reached straight from the new contract's state, and the next state is
    // refused to the maker; here changeStatus yields the result code.
    assertThat(changeStatus(code, "APPROVED", "checker")).isEqualTo("INVALID_STATE");
    assertThat(changeStatus(code, "PENDING_FINANCE_MANAGER", "maker")).isEqualTo("NOT_AUTHORISED");
    approve(code);
    assertThat(contract(code).path("status").asText()).isEqualTo("APPROVED");
  }
}
