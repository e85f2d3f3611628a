/*
 * Shared helpers for contract tests, built on ServiceTestBase's call, MAPPER and token support.
 * createClient registers a parent and a client over HTTP, contractBody builds a request whose
 * dates are relative to the current time, and postContract and createContract send it. approve,
 * activePrimeContract, addSpotRoute and cloneOf chain these calls to reach later lifecycle states.
 * All dates are computed at call time in milliseconds, using DAY.
 */
package com.dortavik.cms.contracts;

import org.apache.commons.lang.RandomStringUtils;
import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.ServiceTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Reusable fixture: a parent + client made through POST /parentclients and POST /clients, and a contract through
 * POST /clientcontracts, moved through the approval ledger when asked. Codes are random per call.
 */
public abstract class ContractFixture extends ServiceTestBase {

  /**
   * Milliseconds in one day (24 × 60 × 60 × 1000), used to shift timestamps by whole days.
   */
  protected static final long DAY = 86_400_000L;

  /** Five random upper-case letters/digits (client codes are five characters). */
  protected static String randomCode() {
    return RandomStringUtils.randomAlphanumeric(5).toUpperCase();
  }

  /** Creates a parent and a PENDING client; zoomService (or null) gets the business and service POCs it needs. */
  protected String createClient(String zoomService) {
    // The parent code is derived as P- plus the client code, so the client can name its parent
    // through parentCode without a lookup.
    String code = newClientCode();
    ObjectNode parent = MAPPER.createObjectNode().put("code", "P-" + code).put("name", "Parent " + code)
        .put("legalEntityName", "Parent " + code + " Ltd");
    // Parent creation must return status 200 before the client is sent, because the client refers
    // to that parent.
    assertThat(call(HttpMethod.POST, "/parentclients", "cms.admin", parent).getStatusCodeValue()).isEqualTo(200);
    ObjectNode client = MAPPER.createObjectNode().put("code", code).put("parentCode", "P-" + code)
        .put("name", "Client " + code).put("legalEntityName", "Client " + code + " Ltd").put("industryType", "FMCG");
    client.putArray("addresses").addObject().put("addressLine1", "1 Main Rd").put("city", "DEL").put("state", "DL")
        .put("pincode", "110001").put("pan", "ABCDE1234F").put("gstApplicable", "NOT_REGISTERED").put("primary", true);
    ArrayNode contacts = client.putArray("contacts");
    // Every client gets finance and operations contacts at level 1, with COMMON_FOR_ALL as their
    // service type.
    contact(contacts, "CLIENT_FINANCE", 1, "COMMON_FOR_ALL", "fin@client.example").put("phoneNumber", "9812345678");
    contact(contacts, "CLIENT_OPERATIONS", 1, "COMMON_FOR_ALL", "ops@client.example").put("phoneNumber", "9812345679");
    // Three DORTAVIK_BUSINESS levels and two SERVICE_POC levels are added only when a service is
    // given. ContractCreateTest shows that a ZOOM_CORPORATE contract is refused when the client
    // has fewer than three business POCs.
    if (zoomService != null) {
      contact(contacts, "DORTAVIK_BUSINESS", 1, zoomService, "maya.maker@corp.example");
      contact(contacts, "DORTAVIK_BUSINESS", 2, zoomService, "chetan.checker@corp.example");
      contact(contacts, "DORTAVIK_BUSINESS", 3, zoomService, "cms.admin@corp.example");
      contact(contacts, "SERVICE_POC", 1, zoomService, "maya.maker@corp.example");
      contact(contacts, "SERVICE_POC", 2, zoomService, "chetan.checker@corp.example");
    }
    ResponseEntity<JsonNode> answer = call(HttpMethod.POST, "/clients", "cms.admin", client);
    // The response must echo the requested code; the whole answer is attached as the assertion
    // description so a failure shows why.
    assertThat(answer.getBody().path("response").path("code").asText()).as(answer.toString()).isEqualTo(code);
    return code;
  }

  private static ObjectNode contact(ArrayNode contacts, String type, int level, String service, String email) {
    // The contact name takes the type's first letter and the level; for example, CLIENT_FINANCE at
    // level 1 gives "Contact C1".
    return contacts.addObject().put("type", type).put("level", level).put("serviceType", service)
        .put("name", "Contact " + type.charAt(0) + level).put("email", email);
  }

  /** A contract body active from now + activationDays to now + expiryDays; extra attributes as name/value pairs. */
  public static ObjectNode contractBody(String clientCode, int activationDays, int expiryDays, String... attributes) {
    // All timestamps come from one clock reading. Signing is fixed at two days back, so any
    // activationDays below -2 puts activation before signing.
    long now = System.currentTimeMillis();
    ObjectNode body = MAPPER.createObjectNode().put("clientCode", clientCode).put("type", "LOI")
        .put("clientCategory", "TIME_SENSITIVE").put("billingCycle", "WEEKLY").put("creditPeriod", 30)
        .put("currentSequence", 1).put("commodityType", "FMCG").put("signedTimestamp", now - 2 * DAY)
        .put("activationTimestamp", now + activationDays * DAY).put("expiryTimestamp", now + expiryDays * DAY);
    ArrayNode list = body.putArray("attributes");
    // Every body carries the billing annexure template attribute before any extras.
    list.addObject().put("name", "BILLING_ANNEXURE_TEMPLATE").put("sequence", 1)
        .put("value", "DORTAVIK_INVOICE_DORTAVIK_ANNEXURE");
    // Extra attributes are read as name/value pairs, and the condition i + 1 < length drops a
    // trailing unpaired name; for example, three strings add only one attribute.
    for (int i = 0; i + 1 < attributes.length; i += 2) {
      list.addObject().put("name", attributes[i]).put("sequence", 1).put("value", attributes[i + 1]);
    }
    return body;
  }

  /** POST /clientcontracts as cms.admin; the whole answer. */
  protected ResponseEntity<JsonNode> postContract(String business, ObjectNode body) {
    return call(HttpMethod.POST, "/clientcontracts", "cms.admin", body, "Business", business);
  }

  /** Creates the contract and returns its code (status PENDING_BD_OWNER). */
  protected String createContract(String business, ObjectNode body) {
    ResponseEntity<JsonNode> answer = postContract(business, body);
    // asText(null) gives null when the code is absent, so a failed create trips the assertion with
    // the answer shown instead of returning an empty code.
    String code = answer.getBody().path("response").path("code").asText(null);
    assertThat(code).as(answer.toString()).isNotNull();
    return code;
  }

  /** POST /clientcontracts/{code}/changestatus as the user; the StateTransitionResponseCode. */
  protected String changeStatus(String code, String toStatus, String user) {
    // The call sends no Business header and no body; the target status travels in the tostatus
    // query parameter.
    return call(HttpMethod.POST, "/clientcontracts/" + code + "/changestatus?tostatus=" + toStatus, user, null)
        .getBody().path("response").asText();
  }

  /** Checker 1 then checker 2: PENDING_BD_OWNER -> PENDING_FINANCE_MANAGER -> APPROVED (-> ACTIVE when due). */
  protected void approve(String code) {
    // Two different users make the two steps, and each step must answer SUCCESS before the next
    // one runs.
    assertThat(changeStatus(code, "PENDING_FINANCE_MANAGER", "checker")).isEqualTo("SUCCESS");
    assertThat(changeStatus(code, "APPROVED", "finance.vp")).isEqualTo("SUCCESS");
  }

  /** GET /clientcontracts/{code} as cms.admin; the contract. */
  protected JsonNode contract(String code) {
    return call(HttpMethod.GET, "/clientcontracts/" + code, "cms.admin", null).getBody().path("response");
  }

  /** A PRIME client with an ACTIVE contract running from yesterday for 100 days; returns the contract code. */
  protected String activePrimeContract() {
    // Activation was set to yesterday, so approval is expected to move the contract straight to
    // ACTIVE, which the next lines check.
    String code = createContract("PRIME", contractBody(createClient(null), -1, 100));
    approve(code);
    assertThat(contract(code).path("status").asText()).isEqualTo("ACTIVE");
    return code;
  }

  /** A SPOT one-way route on the contract through POST /primecontractroutes (status NOT_SUBMITTED). */
  protected void addSpotRoute(String contractCode) {
    long now = System.currentTimeMillis();
    // The route runs from tomorrow to day 50, inside the 100-day span that activePrimeContract
    // sets.
    ObjectNode route = MAPPER.createObjectNode().put("tripType", "ONE_WAY_TRIP").put("freightType", "SPOT")
        .put("contractCode", contractCode).put("routeEffectiveDate", now + DAY).put("routeExpiryDate", now + 50 * DAY);
    route.putArray("attributes");
    ObjectNode oneWay = route.putObject("primeContractRouteDTOOneWay").put("tat", 24).put("vehicleType", "VT02")
        .put("chargeBasis", "Per Trip").put("freightCharges", 15000).put("greenTax", false);
    // The two nodes are ordered by contractRouteSequence, with Delhi first and Mumbai second.
    oneWay.putArray("primeContractRouteDetailDTOList")
        .add(MAPPER.createObjectNode().put("contractNodeName", "Delhi").put("contractNodeCode", "DEL")
            .put("contractRouteSequence", 1))
        .add(MAPPER.createObjectNode().put("contractNodeName", "Mumbai").put("contractNodeCode", "BOM")
            .put("contractRouteSequence", 2));
    ResponseEntity<JsonNode> answer = call(HttpMethod.POST, "/primecontractroutes", "cms.admin", route);
    assertThat(answer.getBody().path("response").path("contractCode").asText()).as(answer.toString())
        .isEqualTo(contractCode);
  }

  /** POST /clientcontracts/duplicate/{code} with the original's dates; returns the clone's code. */
  protected String cloneOf(String code) {
    JsonNode original = contract(code);
    // contractBody supplies the other fields; its day-0 dates are then overwritten with the
    // original contract's three timestamps, so the clone keeps the same period.
    ObjectNode body = contractBody(original.path("clientCode").asText(), 0, 0);
    body.put("signedTimestamp", original.path("signedTimestamp").asText())
        .put("activationTimestamp", original.path("activationTimestamp").asText())
        .put("expiryTimestamp", original.path("expiryTimestamp").asText());
    assertThat(call(HttpMethod.POST, "/clientcontracts/duplicate/" + code, "maker", body, "Business", "PRIME")
        .getStatusCodeValue()).isEqualTo(200);
    // The clone's code is computed here, not read from the response: the last three digits are
    // incremented and zero-padded, so CON-AB12C-P001 becomes CON-AB12C-P002.
    int next = Integer.parseInt(code.substring(code.length() - 3)) + 1;
    return code.substring(0, code.length() - 3) + String.format("%03d", next);
  }

  protected static String error(ResponseEntity<JsonNode> answer) {
    // asText on a missing errorMessage returns an empty string instead of throwing.
    return answer.getBody().path("errorMessage").asText();
  }
}
