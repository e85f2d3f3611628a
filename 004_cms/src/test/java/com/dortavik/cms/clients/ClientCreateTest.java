/*
 * Tests client onboarding through POST /clients: a successful create, the validation messages for
 * bad payloads, and the role check. The happy path checks the response, a GET read-back, the
 * ledger row through direct SQL and the approval mail. The validation test changes one field of
 * the fixture body per case, and each case expects a 400 with a specific errorMessage.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Map;
import javax.sql.DataSource;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/** POST /clients onboards a PENDING client with addresses and SPOCs, ledger row and CLIENT_CREATED mail. */
public class ClientCreateTest extends ClientFixture {

  /**
   * Used for a direct SQL read of the ledger row that onboarding writes.
   */
  @Autowired
  private DataSource dataSource;

  @Test
  public void onboardsPendingClientWithLedgerAndMail() throws Exception {
    JsonNode client = newClient();
    String code = client.get("code").asText();
    assertThat(client.get("clientStatus").asText()).isEqualTo("PENDING");
    // Cities come back upper-cased, in the order the fixture sent them.
    assertThat(client.get("addresses").findValuesAsText("city")).containsExactly("NEW DELHI", "MUMBAI");
    assertThat(client.get("contacts").findValuesAsText("type"))
        .containsExactly("CLIENT_FINANCE", "CLIENT_OPERATIONS", "DORTAVIK_BUSINESS");

    JsonNode read = call(HttpMethod.GET, "/clients/" + code, "csm", null).getBody().get("response");
    assertThat(read.get("addresses")).hasSize(2);
    Map<String, Object> ledger = new JdbcTemplate(dataSource).queryForMap(
        "select to_state_code, created_by from entity_action_ledger where entity_code = ? and entity_type = 'CLIENT'",
        code);
    assertThat(ledger).containsEntry("to_state_code", "PENDING").containsEntry("created_by", "maya.maker@corp.example");
    // Mails can arrive after the HTTP response, so the helper re-reads them for up to 10 s before
    // this check.
    assertThat(mailSubjectsFor(code, "submitted for approval")).contains("submitted for approval");
  }

  @Test
  public void payloadRulesAreChecked() {
    String parent = newParent();
    // This parent code is never created in the test, so the parent lookup fails.
    assertThat(error(clientBody(code("C", 5), "P-ZZZZZ"))).isEqualTo("Invalid Parent Code");

    ObjectNode twoPrimaries = clientBody(code("C", 5), parent);
    ((ObjectNode) twoPrimaries.get("addresses").get(1)).put("primary", true);
    assertThat(error(twoPrimaries)).isEqualTo("Client cannot have multiple primary addresses");

    ObjectNode duplicate = clientBody(code("C", 5), parent);
    // The second address becomes a non-primary copy of the first that differs only in
    // addressLine2, yet it is still flagged as a duplicate through the shared pincode 110001.
    ObjectNode copy = duplicate.get("addresses").get(0).deepCopy();
    ((ObjectNode) duplicate.get("addresses").get(1)).setAll(copy.put("addressLine2", "Block-A").put("primary", false));
    assertThat(error(duplicate)).isEqualTo("Duplicate Address found with pincode -110001");

    ObjectNode noAddress = clientBody(code("C", 5), parent);
    noAddress.putArray("addresses");
    assertThat(error(noAddress)).isEqualTo("Missing client address");

    ObjectNode noSpocs = clientBody(code("C", 5), parent);
    noSpocs.putArray("contacts");
    assertThat(error(noSpocs)).isEqualTo("All Client Spocs are Mandatory!");

    // Five digits fall short of the 10-digit minimum on the first contact, the CLIENT_FINANCE
    // SPOC.
    ObjectNode shortPhone = clientBody(code("C", 5), parent);
    ((ObjectNode) shortPhone.get("contacts").get(0)).put("phoneNumber", "98765");
    assertThat(error(shortPhone)).isEqualTo("Invalid format of client finance's phone. 10 or more digits required");

    ObjectNode unknownState = clientBody(code("C", 5), parent);
    ((ObjectNode) unknownState.get("addresses").get(0)).put("state", "IN-XX").put("stateDisplayName", "Nowhere");
    // The error message names the display name that was sent, not the ISO code.
    assertThat(error(unknownState)).isEqualTo("State: Nowhere not found in Meta Store");
  }

  @Test
  public void onlyClientMakerMayOnboard() {
    // The checker role is refused onboarding with 401, not 403.
    ResponseEntity<JsonNode> answer =
        call(HttpMethod.POST, "/clients", "checker", clientBody(code("C", 5), newParent()));
    assertThat(answer.getStatusCodeValue()).isEqualTo(401);
  }

  /**
   * Posts as maker and requires a 400 before reading the message, describing a failed status check
   * with the whole response.
   */
  private String error(ObjectNode body) {
    ResponseEntity<JsonNode> answer = call(HttpMethod.POST, "/clients", "maker", body);
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(400);
    return answer.getBody().get("errorMessage").asText();
  }
}
