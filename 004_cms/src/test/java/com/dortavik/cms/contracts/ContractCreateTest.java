/*
 * Exercises contract creation through POST /clientcontracts with the Business header, using
 * ContractFixture to build a client and request bodies. One test follows a successful create into
 * the generated code sequence, the approval ledger entry and the notification mail. The other
 * walks the rejection messages in turn: role, service type, date order, corporate attributes,
 * business POC count and date overlap.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** POST /clientcontracts with the Business header. */
public class ContractCreateTest extends ContractFixture {

  @Test
  public void createsContractWithSequenceCodeLedgerAndMail() throws Exception {
    String client = createClient(null);
    JsonNode created = postContract("PRIME", contractBody(client, 1, 100)).getBody().path("response");
    String code = created.path("code").asText();
    assertThat(code).isEqualTo("CON-" + client + "-P001");
    assertThat(created.path("status").asText()).isEqualTo("PENDING_BD_OWNER");
    // The second contract runs from day 101 to day 200, clear of the first (days 1 to 100), so it
    // is accepted and the per-client sequence steps from P001 to P002.
    assertThat(createContract("PRIME", contractBody(client, 101, 200))).isEqualTo("CON-" + client + "-P002");

    JsonNode ledger = call(HttpMethod.GET, "/entityledgers/CONTRACT/" + code, "cms.admin", null).getBody();
    assertThat(ledger.toString()).contains("PENDING_BD_OWNER");
    // The mail subject is rebuilt from the contract and client codes and then looked up among the
    // sent mails.
    String subject = "Contract " + code + " of Client " + client + " pending BD approval";
    assertThat(mailsContaining(subject)).contains(subject);
  }

  @Test
  public void roleDatesAndOverlapAreChecked() {
    String client = createClient(null);
    ObjectNode body = contractBody(client, 1, 100);
    assertThat(error(call(HttpMethod.POST, "/clientcontracts", "noroles", body, "Business", "PRIME")))
        .isEqualTo("Access denied for this service type!");
    assertThat(error(call(HttpMethod.POST, "/clientcontracts", "maker", body, "Business", "VYOM")))
        .isEqualTo("Access denied for this service type!");
    // Activation 10 days ago falls before the signing date, which contractBody fixes at two days
    // ago, so the effective-date check fails.
    assertThat(error(postContract("PRIME", contractBody(client, -10, 1))))
        .isEqualTo("Effective date can not be before signing date");
    // Activation and expiry are both one day ago, which is still after signing, so the expiry
    // check is the one that fails.
    assertThat(error(postContract("PRIME", contractBody(client, -1, -1)))).isEqualTo("Expiry date can not be in past");
    assertThat(error(postContract("ZOOM_CORPORATE", contractBody(client, 1, 100))))
        .isEqualTo("CN Movement type must be specified for a corporate contract.");
    // With the CN movement and fallback attributes present, the next check is the business POC
    // count; it fails because createClient(null) adds no DORTAVIK_BUSINESS contacts.
    assertThat(error(postContract("ZOOM_CORPORATE", contractBody(client, 1, 100, "CN_MOVEMENT_TYPE", "FORWARD",
        "FALLBACK_TO_STD_RATE", "NO")))).startsWith("Business POCs are less than 3.");
    String first = createContract("PRIME", body);
    // Days 50 to 150 overlap the stored contract for days 1 to 100, and that contract's code
    // appears in the message.
    assertThat(error(postContract("PRIME", contractBody(client, 50, 150))))
        .isEqualTo("Overlapping with another contract, codes : [" + first + "]");
  }
}
