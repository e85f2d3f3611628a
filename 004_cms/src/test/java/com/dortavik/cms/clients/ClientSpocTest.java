/*
 * Covers reading SPOCs of several clients at once and two CSV imports that change them. The query
 * test posts client codes with one type, service and level filter and expects one CLIENT_FINANCE
 * match per client. The import tests pass CSV text to importCsv, compare the log's success count
 * and error lines, then read back the DORTAVIK_BUSINESS contacts through businessSpocs.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** SPOCs read per client through POST /clients/spoc; CLIENT_SPOC and CLIENT_SPOC_BULK_UPDATE imports. */
public class ClientSpocTest extends ClientFixture {

  @Test
  public void spocsOfSeveralClientsByTypeServiceAndLevel() {
    String first = newClient().get("code").asText();
    String second = newClient().get("code").asText();
    // The body carries a clientCodes array and a spocDetails filter list; both clients have the
    // same finance email from creation, so it is expected twice.
    JsonNode body = MAPPER.createObjectNode().set("clientCodes", MAPPER.createArrayNode().add(first).add(second));
    ((ObjectNode) body).putArray("spocDetails").add(MAPPER.createObjectNode()
        .put("serviceType", "COMMON_FOR_ALL").put("spocType", "CLIENT_FINANCE").put("level", 1));
    JsonNode answer = call(HttpMethod.POST, "/clients/spoc", "csm", body).getBody().get("response")
        .get("clientSpocsDTOs");
    assertThat(answer.findValuesAsText("clientCode")).containsExactlyInAnyOrder(first, second);
    assertThat(answer.findValuesAsText("email")).containsExactly("fin@client.example", "fin@client.example");
  }

  @Test
  public void clientSpocImportReplacesBusinessSpocsFromTheDirectory() {
    String code = newClient().get("code").asText();
    // The second row names an email with no matching user, so only the first row counts as a
    // success.
    JsonNode log = importCsv("CLIENT_SPOC", "PRIME", "maker", "Client Code*,Level1,Level2\n"
        + code + ",sam.csm@corp.example,maya.maker@corp.example\n" + code + ",nobody@corp.example,\n");
    assertThat(log.get("successRowCount").asInt()).isEqualTo(1);
    assertThat(errorLog(log)).contains("No details found for spoc with email nobody@corp.example");
    // The level-1 business SPOC from creation is gone and the two imported ones are stored under
    // ZOOM_CORPORATE, though the import ran for PRIME; names come from the user record, e.g. Sam
    // Csm, since the file has none.
    assertThat(businessSpocs(code)).containsExactly("ZOOM_CORPORATE/1/sam.csm@corp.example/Sam Csm",
        "ZOOM_CORPORATE/2/maya.maker@corp.example/Maya Maker");

    // A file whose only row has no email is refused as a whole with 400 instead of producing a
    // log.
    ResponseEntity<JsonNode> empty = upload("CLIENT_SPOC", "PRIME", "maker", "Client Code*,Level1\n" + code + ",\n");
    assertThat(empty.getStatusCodeValue()).isEqualTo(400);
    assertThat(empty.getBody().get("errorMessage").asText()).isEqualTo("No emails are present in the file");
  }

  @Test
  public void bulkUpdateUpsertsAndDeletesDortavikSpocsOfEditableClients() {
    String active = newActiveClient().get("code").asText();
    String pending = newClient().get("code").asText();
    // Of six rows two succeed: level 2 for the active client and the '*' row for COMMON_FOR_ALL
    // level 1. The other four fail for a disallowed SPOC type, level 9, an unknown user and a
    // PENDING client, matching the four messages below.
    JsonNode log = importCsv("CLIENT_SPOC_BULK_UPDATE", "PRIME", "checker",
        "Client Code*,Service Type*,SPOC Type*,SPOC Level*,Email ID*,Name,Phone\n"
            + active + ",ZOOM_CORPORATE,DORTAVIK_BUSINESS,2,chetan.checker@corp.example,,\n"
            + active + ",COMMON_FOR_ALL,DORTAVIK_BUSINESS,1,*,,\n"
            + active + ",ZOOM_CORPORATE,CLIENT_FINANCE,1,x@client.example,X,9999999999\n"
            + active + ",ZOOM_CORPORATE,DORTAVIK_BUSINESS,9,sam.csm@corp.example,,\n"
            + active + ",PRIME,DORTAVIK_FINANCE,1,ghost@corp.example,,\n"
            + pending + ",PRIME,DORTAVIK_BUSINESS,1,sam.csm@corp.example,,\n");
    assertThat(log.get("successRowCount").asInt()).isEqualTo(2);
    assertThat(errorLog(log)).contains("SPOC Type 'CLIENT_FINANCE' is not allowed to be uploaded from this feature.",
        "Invalid SPOC Level: 9", "Could not find any user with email: [ghost@corp.example]",
        "Client is currently in PENDING status, update is not allowed.");
    // The COMMON_FOR_ALL level-1 business SPOC is no longer listed after the '*' row, and only the
    // new level-2 entry remains.
    assertThat(businessSpocs(active)).containsExactly("ZOOM_CORPORATE/2/chetan.checker@corp.example/Chetan Checker");
  }

  private List<String> businessSpocs(String code) {
    List<String> spocs = new ArrayList<>();
    call(HttpMethod.GET, "/clients/" + code, "csm", null).getBody().get("response").get("contacts").forEach(spoc -> {
      if (spoc.get("type").asText().equals("DORTAVIK_BUSINESS")) {
        spocs.add(spoc.get("serviceType").asText() + "/" + spoc.get("level").asInt() + "/" + spoc.get("email").asText()
            + "/" + spoc.get("name").asText());
      }
    });
    return spocs;
  }
}
