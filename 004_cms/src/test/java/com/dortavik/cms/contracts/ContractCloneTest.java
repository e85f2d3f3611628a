package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Job 16: POST /clientcontracts/duplicate/{code}. */
public class ContractCloneTest extends ContractFixture {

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

  @Test
  public void clonesActiveContractWithinItsDates() {
    JsonNode original = contract(activePrimeContract());
    String client = original.path("clientCode").asText();
    assertThat(call(HttpMethod.POST, "/clientcontracts/duplicate/" + original.path("code").asText(), "maker",
        cloneBody(original, 0), "Business", "PRIME").getStatusCodeValue()).isEqualTo(200);
    JsonNode clone = call(HttpMethod.GET, "/clientcontracts?clientcode=" + client + "&statuses=PENDING_BD_OWNER",
        "maker", null, "Business", "PRIME").getBody().path("data").get(0);
    assertThat(clone.path("code").asText()).isEqualTo("CON-" + client + "-P002");
    assertThat(clone.path("expiryTimestamp").asText()).isEqualTo(original.path("expiryTimestamp").asText());
  }

  @Test
  public void onlyActivePrimeContractsWithinRangeAreCloned() {
    String active = activePrimeContract();
    JsonNode original = contract(active);
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/duplicate/" + active, "maker", cloneBody(original, 0),
        "Business", "ZOOM_CORPORATE"))).isEqualTo("Cloning Feature only to be used for Prime and Green");
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/duplicate/" + active, "maker",
        cloneBody(original, -5 * DAY), "Business", "PRIME"))).isEqualTo("Contract date range should be within existing contract");
    String pending = createContract("PRIME", contractBody(createClient(null), 1, 100));
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/duplicate/" + pending, "maker",
        cloneBody(contract(pending), 0), "Business", "PRIME"))).isEqualTo("Only an Active Contract can be duplicated");
  }
}
