package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Job 18: POST /clientcontracts/{code}/changestatus through the ledger, with the activation follow-ups. */
public class ContractApprovalTest extends ContractFixture {

  @Test
  public void approvalOfDueContractActivatesItAndExpiresThePreviousOne() {
    String first = activePrimeContract();
    JsonNode original = contract(first);
    ObjectNode clone = contractBody(original.path("clientCode").asText(), 0, 0);
    clone.put("signedTimestamp", original.path("signedTimestamp").asText())
        .put("activationTimestamp", original.path("activationTimestamp").asText())
        .put("expiryTimestamp", original.path("expiryTimestamp").asText());
    call(HttpMethod.POST, "/clientcontracts/duplicate/" + first, "maker", clone, "Business", "PRIME");
    String second = first.substring(0, first.length() - 1) + "2";

    approve(second);
    assertThat(contract(second).path("status").asText()).isEqualTo("ACTIVE");
    assertThat(contract(first).path("status").asText()).isEqualTo("EXPIRED");
    String ledger = call(HttpMethod.GET, "/entityledgers/CONTRACT/" + second, "cms.admin", null).getBody().toString();
    assertThat(ledger).contains("PENDING_FINANCE_MANAGER", "APPROVED", "ACTIVE");
  }

  @Test
  public void ledgerRefusesUndefinedOrUnauthorisedTransitions() {
    String code = createContract("PRIME", contractBody(createClient(null), 1, 100));
    assertThat(changeStatus(code, "APPROVED", "checker")).isEqualTo("INVALID_STATE");
    assertThat(changeStatus(code, "PENDING_FINANCE_MANAGER", "maker")).isEqualTo("NOT_AUTHORISED");
    approve(code);
    assertThat(contract(code).path("status").asText()).isEqualTo("APPROVED");
  }
}
