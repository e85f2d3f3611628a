/*
 * Covers developer-facing endpoints: pushing client masters to the ERP, serving stored training
 * responses only when the service's profile field is "training", and running data migrations. For
 * the ERP calls, the XML returned by awaitEvent is checked. Clients and contracts are written
 * straight into the tables with a JdbcTemplate over the injected DataSource. The same calls made
 * as maker instead of cms.admin are expected to answer 401.
 */
package com.dortavik.cms.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.service.impl.TrainingFallbackService;
import com.fasterxml.jackson.databind.JsonNode;
import javax.sql.DataSource;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/** ERP client-master push, training-mode responses, data migrations. */
public class DevActionsTest extends PlatformTestBase {

  @Autowired private DataSource dataSource;
  @Autowired private TrainingFallbackService trainingFallbackService;

  @Test
  public void clientWithoutContractIsPushedToErpAsXml() {
    String code = client();
    // The call is handed to awaitEvent with the event type and client code, and the XML it returns
    // is checked below.
    String xml = awaitEvent("ERP_INFO_UPDATE", code, () -> call(HttpMethod.POST, "/meta/erp/nocontract", "cms.admin",
        MAPPER.createArrayNode().add(MAPPER.createObjectNode().put("clientCode", code).put("creditPeriod", 30)
            .put("serviceType", "ZOOM_CORPORATE"))));
    // The name, parent, address, pincode, GSTIN and business contact email come from the rows
    // written by client(); the payment term comes from the 30 sent in the request.
    assertThat(xml).contains("Client " + code, "Parent " + code, "1 Main Road", "122001", "06ABCDE1234F1Z5",
        "<paymentTerm>30</paymentTerm>", "<emailId>bdm@corp.example</emailId>");
  }

  @Test
  public void approvedContractIsPushedToErpAndItsLedgerListed() {
    String code = client();
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    // Two ACTIVE GREEN contracts with credit period 45; only the first gets ledger rows below.
    for (String contract : new String[] {"CON-" + code, "CON-NA-" + code}) {
      jdbc.update("insert into client_contract (code, client_code, status, type, service_type, credit_period,"
          + " activation_timestamp, expiry_timestamp, signed_timestamp, current_sequence, is_active)"
          + " values (?, ?, 'ACTIVE', 'CONTRACTED', 'GREEN', 45, 0, 4102444800000, 0, 1, 1)", contract, code);
    }
    // Two ledger rows record the first contract moving from DRAFTED to PENDING_FINANCE_MANAGER and
    // then to ACTIVE.
    jdbc.update("insert into entity_action_ledger (created_by, created_timestamp, entity_code, entity_type,"
        + " from_state_code, to_state_code) values ('maker', 1790000000000, ?, 'CONTRACT', 'DRAFTED',"
        + " 'PENDING_FINANCE_MANAGER'), ('checker', 1790000100000, ?, 'CONTRACT', 'PENDING_FINANCE_MANAGER', 'ACTIVE')",
        "CON-" + code, "CON-" + code);

    String xml = awaitEvent("ERP_INFO_UPDATE", code, () -> call(HttpMethod.GET, "/meta/erp?clientCode=" + code
        + "&contractCode=CON-" + code, "cms.admin", null));
    // The payment term of 45 comes from the inserted contract's credit period.
    assertThat(xml).contains("<lineOfBusiness>35</lineOfBusiness>", "<paymentTerm>45</paymentTerm>");
    // The ledger endpoint lists both transitions in order.
    assertThat(call(HttpMethod.GET, "/entityledgers/CONTRACT/CON-" + code, "maker", null).getBody()
        .findValuesAsText("toStateCode")).containsExactly("PENDING_FINANCE_MANAGER", "ACTIVE");
    // The contract without ledger rows has no approval record, so the push is refused with this
    // message.
    assertThat(call(HttpMethod.GET, "/meta/erp?clientCode=" + code + "&contractCode=CON-NA-" + code, "cms.admin",
        null).getBody().get("errorMessage").asText()).isEqualTo(
        "Could not send ERP request. No record for contract approval");
  }

  /** An active client with an active parent and one address, as SQL rows (clients are another job's). */
  private String client() {
    // "CLERP" followed by five random characters.
    String code = "CLERP" + unique();
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    jdbc.update("insert into parent_client (code, name, legal_entity_name, is_active, is_archived)"
        + " values (?, ?, ?, 1, 0)", "P" + code, "Parent " + code, "Parent Pvt");
    // state_id is looked up from the state table's ACTIVE client state, so the client is active
    // without going through the approval flow.
    jdbc.update("insert into client (code, name, legal_entity_name, parent_code, industry_type, is_active, state_id)"
        + " values (?, ?, ?, ?, 'FMCG', 1, (select id from state where code = 'ACTIVE' and type = 'CLIENT'))",
        code, "Client " + code, "Client Pvt", "P" + code);
    // A primary, active address, linked to the new client through a subquery on its id.
    jdbc.update("insert into client_address (address_line1, city, pincode, is_primary, is_active, state, gstin,"
        + " client_id) values ('1 Main Road', 'Gurgaon', '122001', 1, 1, 'IN-HR', '06ABCDE1234F1Z5',"
        + " (select id from client where code = ?))", code);
    // The single business contact whose email the ERP XML must carry.
    jdbc.update("insert into client_spoc (email, level, service_type, type, is_active, is_sso_user_created, client_id)"
        + " values ('bdm@corp.example', 1, 'COMMON_FOR_ALL', 'DORTAVIK_BUSINESS', 1, 0,"
        + " (select id from client where code = ?))", code);
    return code;
  }

  @Test
  public void trainingResponsesAreStoredAndServedOnlyInTrainingMode() {
    // Stores a contract-shaped sample; the stored answer carries the sample code and the given
    // clientCode.
    JsonNode stored = call(HttpMethod.POST, "/training/fallback/CLIENT_CONTRACT", "cms.admin",
        MAPPER.createObjectNode().put("code", "ANY").put("clientCode", "CLTRAIN")
            .put("serviceType", "ZOOM_CORPORATE")).getBody().get("response");
    assertThat(stored.get("response").asText()).contains("CON-SAMPL-T001", "CLTRAIN");
    assertThat(call(HttpMethod.GET, "/training/fallback", "cms.admin", null).getBody().get("response")
        .findValuesAsText("type")).contains("CLIENT_CONTRACT");
    // Outside training mode, the stored response is not served.
    assertThat(call(HttpMethod.GET, "/training/fallback/CLIENT_CONTRACT", "cms.admin", null).getBody()
        .get("response").isNull()).isTrue();

    // Unwrapped so the field is set on the bean behind the proxy.
    Object service = AopTestUtils.getTargetObject(trainingFallbackService);
    ReflectionTestUtils.setField(service, "dockerProfile", "training");
    try {
      // In training mode the stored contract comes back both from the fallback endpoint and from
      // the ordinary contract GET.
      assertThat(call(HttpMethod.GET, "/training/fallback/CLIENT_CONTRACT", "cms.admin", null).getBody()
          .get("response").get("clientCode").asText()).isEqualTo("CLTRAIN");
      assertThat(call(HttpMethod.GET, "/clientcontracts/CON-SAMPL-T001", "cms.admin", null, "Business",
          "ZOOM_CORPORATE").getBody().get("response").get("clientCode").asText()).isEqualTo("CLTRAIN");
    } finally {
      // Reset in finally so other tests keep the non-training profile.
      ReflectionTestUtils.setField(service, "dockerProfile", "local");
    }
  }

  @Test
  public void migrationsRunAndDevActionsNeedTheRole() {
    // Each migration answers cms.admin with a success text.
    for (String path : new String[] {"/migration/diesel-source/contract", "/migration/diesel-source/prime-route",
        "/migration/cn-movement-type/contract"}) {
      assertThat(call(HttpMethod.GET, path, "cms.admin", null).getBody().get("response").asText())
          .as(path).containsIgnoringCase("Done successfully");
    }
    // The same migration answers maker with 401.
    assertThat(call(HttpMethod.GET, "/migration/cn-movement-type/contract", "maker", null).getStatusCodeValue())
        .isEqualTo(401);
    // The reference endpoints accept cms.admin and refuse maker with 401.
    assertThat(call(HttpMethod.POST, "/clientcontracts/reference?from=0&to=10&size=5", "cms.admin", null)
        .getStatusCodeValue()).isEqualTo(200);
    assertThat(call(HttpMethod.POST, "/clientcontracts/reference/codes", "maker", new String[] {"X"})
        .getStatusCodeValue()).isEqualTo(401);
  }
}
