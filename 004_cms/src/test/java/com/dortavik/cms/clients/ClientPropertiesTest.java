/*
 * Tests the client-properties endpoints: a batch POST that maps client codes to old client codes
 * and returns one error string per rejected entry, the two listing endpoints that show a saved
 * mapping, and the per-client trigger.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Prime (legacy) client codes mapped to clients in Mongo and pushed to OPC; OPC re-notified on demand. */
public class ClientPropertiesTest extends ClientFixture {

  @Test
  public void mapsKnownPrimeCodesAndListsTheMapping() {
    String code = newClient().get("code").asText();
    // Two entries are sent for one client: GRN01 is accepted and NOPE1 is rejected, so exactly one
    // error comes back.
    JsonNode errors = call(HttpMethod.POST, "/clients/updateclientproperties", "cms.admin", MAPPER.createArrayNode()
        .add(MAPPER.createObjectNode().put("clientCode", code).put("oldClientCode", "GRN01")
            .put("routeCodeMandatory", true))
        .add(MAPPER.createObjectNode().put("clientCode", code).put("oldClientCode", "NOPE1")
            .put("routeCodeMandatory", false))).getBody().get("response");
    assertThat(errors).hasSize(1);
    assertThat(errors.get(0).asText()).contains("NOPE1").endsWith("Error: Incorrect Prime Client Code");

    // Both listings must show the accepted mapping with its routeCodeMandatory flag kept as true.
    assertThat(call(HttpMethod.GET, "/clients/allclientproperties", "csm", null).getBody().get("response").toString())
        .contains("{\"clientCode\":\"" + code + "\",\"oldClientCode\":\"GRN01\",\"routeCodeMandatory\":true}");
    assertThat(call(HttpMethod.GET, "/clients/oldmapping", "csm", null).getBody().get("response").toString())
        .contains("{\"clientCode\":\"" + code + "\",\"oldClientCode\":\"GRN01\",\"routeCodeMandatory\":true}");

    // A second client asking for GRN01, already mapped above, shows that one old code cannot be
    // mapped to two clients.
    String other = newClient().get("code").asText();
    JsonNode taken = call(HttpMethod.POST, "/clients/updateclientproperties", "cms.admin", MAPPER.createArrayNode()
        .add(MAPPER.createObjectNode().put("clientCode", other).put("oldClientCode", "GRN01"))).getBody()
        .get("response");
    assertThat(taken.get(0).asText()).endsWith("Error: Client mapping already exist");
  }

  @Test
  public void opcTriggerNotifiesKnownClientsOnly() {
    String code = newClient().get("code").asText();
    assertThat(call(HttpMethod.POST, "/clients/opctrigger/" + code, "csm", null).getStatusCodeValue()).isEqualTo(200);
    // For an unknown code, failure shows up as an errorMessage in the body.
    assertThat(call(HttpMethod.POST, "/clients/opctrigger/NOCLI", "csm", null).getBody().get("errorMessage").asText())
        .isEqualTo("NOT FOUND");
  }
}
