/*
 * Checks the /master contract endpoints, which these tests call with a null user. One test creates
 * a PRIME contract already in effect, with loading-charge and custom-field attributes, and
 * approves it to ACTIVE. It then reads the contract back by code, by client custom fields, by
 * loading charge, and by client plus service type. The other test leaves a future contract
 * unapproved and expects the not-found message.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** The open /master contract lookups, called without a token. */
public class ContractLookupTest extends ContractFixture {

  @Test
  public void masterLookupsReadTheActiveContract() {
    String client = createClient(null);
    // The ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME attribute is what the customfields lookup
    // later returns as customClientFields, and LOADING_CHARGES feeds loadingChargeApplicability.
    String code = createContract("PRIME", contractBody(client, -1, 100, "LOADING_CHARGES", "CHARGEABLE_AT_ACTUALS",
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME", "PO_NUMBER"));
    approve(code);
    assertThat(call(HttpMethod.GET, "/master/clientcontracts/" + code, null, null).getBody()
        .path("response").path("status").asText()).isEqualTo("ACTIVE");
    JsonNode fields = call(HttpMethod.GET, "/master/clientcontracts/customfields?clientcode=" + client, null, null,
        "Business", "PRIME").getBody().path("response");
    assertThat(fields.path("customClientFields").toString()).isEqualTo("[\"PO_NUMBER\"]");
    assertThat(call(HttpMethod.GET, "/master/clients/" + client + "/loadingunloadingcharge", null, null,
        "Business", "PRIME").getBody().path("response").path("loadingChargeApplicability").asText())
        .isEqualTo("CHARGEABLE_AT_ACTUALS");
    assertThat(call(HttpMethod.GET, "/master/clientcontracts/contract/client?clientcode=" + client
        + "&servicetype=PRIME", null, null).getBody().path("response").path("code").asText()).isEqualTo(code);
  }

  @Test
  public void clientWithoutActiveContractIsReported() {
    String client = createClient(null);
    // This contract starts tomorrow and is never approved, so the client has no active PRIME
    // contract and the lookup reports none.
    createContract("PRIME", contractBody(client, 1, 100));
    assertThat(error(call(HttpMethod.GET, "/master/clientcontracts/contract/client?clientcode=" + client
        + "&servicetype=PRIME", null, null))).isEqualTo("Contract not found for client: " + client + ",service type: Prime");
  }
}
