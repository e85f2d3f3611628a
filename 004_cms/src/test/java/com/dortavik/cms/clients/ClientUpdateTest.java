/*
 * Drives client changes over HTTP: a name and address edit on an active client, status changes
 * through changeStatus together with the mails they send, deletion, and the 400 answers for a
 * wrong user, an undefined transition or a code that differs between path and body. error reads
 * each message only after requiring status 400.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** PUT /clients/{code} edits and moves status through the ledger with mails; DELETE removes the client. */
public class ClientUpdateTest extends ClientFixture {

  @Test
  public void approveEditAndInactivate() throws Exception {
    JsonNode client = newActiveClient();
    String code = client.get("code").asText();
    assertThat(client.get("clientStatus").asText()).isEqualTo("ACTIVE");

    // deepCopy leaves the fetched client untouched while the copy is edited.
    ObjectNode edit = client.deepCopy();
    ArrayNode addresses = (ArrayNode) edit.get("addresses");
    // Drops the second address and adds a Kolkata one; the address left in place is expected to be
    // the New Delhi one.
    addresses.remove(1);
    addresses.add(MAPPER.createObjectNode().put("addressLine1", "9 Park Street").put("addressLine2", "")
        .put("city", "Kolkata").put("state", "IN-WB").put("pincode", "700016").put("pan", "ABCDE1234F")
        .put("gstApplicable", "NOT_REGISTERED").put("primary", false));
    edit.put("name", "Renamed " + code);
    JsonNode edited = call(HttpMethod.PUT, "/clients/" + code, "checker", edit).getBody().get("response");
    assertThat(edited.get("name").asText()).isEqualTo("Renamed " + code);
    // Cities come back upper-cased: Kolkata is sent and KOLKATA read.
    assertThat(edited.get("addresses").findValuesAsText("city")).containsExactlyInAnyOrder("NEW DELHI", "KOLKATA");

    assertThat(changeStatus(edited, "INACTIVE", "checker").getBody().get("response").get("clientStatus").asText())
        .isEqualTo("INACTIVE");
    assertThat(mailSubjectsFor(code, "approved", "inactivated")).contains("approved", "inactivated");
  }

  @Test
  public void deleteRemovesTheClient() {
    String code = newClient().get("code").asText();
    // After deletion the read answers Requested resource not found, and a second DELETE gets a
    // different message, NOT FOUND.
    assertThat(call(HttpMethod.DELETE, "/clients/" + code, "cms.admin", null).getStatusCodeValue()).isEqualTo(200);
    assertThat(call(HttpMethod.GET, "/clients/" + code, "csm", null).getBody().get("errorMessage").asText())
        .isEqualTo("Requested resource not found");
    assertThat(call(HttpMethod.DELETE, "/clients/" + code, "cms.admin", null).getBody().get("errorMessage").asText())
        .isEqualTo("NOT FOUND");
  }

  @Test
  public void rejectionMailsTheMakerWithTheComment() throws Exception {
    JsonNode client = newClient();
    assertThat(changeStatus(client, "REJECTED", "checker").getBody().get("response").get("clientStatus").asText())
        .isEqualTo("REJECTED");
    assertThat(mailSubjectsFor(client.get("code").asText(), "rejected")).contains("rejected");
  }

  @Test
  public void ownershipTransitionAndPathRulesAreChecked() {
    JsonNode pending = newClient();
    // The maker of a pending client may not move it to ACTIVE.
    assertThat(error(changeStatus(pending, "ACTIVE", "maker"))).isEqualTo("User cannot edit this client");

    JsonNode active = newActiveClient();
    // ACTIVE to REJECTED is refused as a transition that is not defined.
    assertThat(error(changeStatus(active, "REJECTED", "checker"))).isEqualTo("Invalid status change requested!");
    // The active client's body is sent to the pending client's path, so the codes in path and
    // payload differ.
    assertThat(error(call(HttpMethod.PUT, "/clients/" + pending.get("code").asText(), "checker", active)))
        .isEqualTo("clientCode mismatch in path and payload");
  }

  /**
   * Same rule as the other error helpers: status 400 is required before errorMessage is read.
   */
  private static String error(ResponseEntity<JsonNode> answer) {
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(400);
    return answer.getBody().get("errorMessage").asText();
  }
}
