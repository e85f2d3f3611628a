/*
 * Supplies the notification tests with data made through the real endpoints. client builds a
 * parent and a client with service contacts and can approve it, and contract puts a PRIME contract
 * on a client and moves it through the checker and finance steps. route adds a one-way route on a
 * contract and walks it to the requested status. Each helper returns the new code so tests can
 * chain client into contract into route, while jdbc reads or backdates rows and routeSchedule runs
 * the route activation directly.
 */
package com.dortavik.cms.notifications;

import static org.junit.Assert.assertEquals;

import com.dortavik.cms.discounts.DiscountsTestSupport;
import com.dortavik.cms.schedule.PrimeContractRouteTaskSchedule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** Clients, contracts and routes made through the endpoints, as input for the mails. */
public abstract class NotificationTestSupport extends DiscountsTestSupport {

  @Autowired
  protected JdbcTemplate jdbc;

  /**
   * Also used by the tests to call the route runs directly.
   */
  @Autowired
  protected PrimeContractRouteTaskSchedule routeSchedule;

  /** A new client (PENDING, or ACTIVE when asked) created by the maker, SPOCs csm and finance exec; its code. */
  protected String client(boolean active) {
    return client(active, false);
  }

  /** As above; with corporate, also the business SPOCs and service POCs that a ZOOM_CORPORATE contract asks for. */
  protected String client(boolean active, boolean corporate) {
    // The parent is made first, since the client body refers to it as "P-" plus the code.
    String code = newClientCode();
    call(HttpMethod.POST, "/parentclients", "cms.admin", MAPPER.createObjectNode().put("code", "P-" + code)
        .put("name", "Parent " + code).put("legalEntityName", "Parent " + code + " Ltd"));
    ObjectNode client = MAPPER.createObjectNode().put("code", code).put("parentCode", "P-" + code)
        .put("name", "Client " + code).put("legalEntityName", "Client " + code + " Ltd").put("industryType", "FMCG");
    // One primary address, marked as not GST registered.
    client.putArray("addresses").addObject().put("addressLine1", "1 Main Rd").put("city", "DEL").put("state", "DL")
        .put("pincode", "110001").put("pan", "ABCDE1234F").put("gstApplicable", "NOT_REGISTERED").put("primary", true);
    // Only the two client-side contacts get phone numbers; the others carry just an email.
    contact(client, "CLIENT_FINANCE", 1, "COMMON_FOR_ALL", "fin@client.example").put("phoneNumber", "9812345678");
    contact(client, "CLIENT_OPERATIONS", 1, "COMMON_FOR_ALL", "ops@client.example").put("phoneNumber", "9812345679");
    // Retail business contacts at levels 1 and 2.
    contact(client, "DORTAVIK_BUSINESS", 1, "ZOOM_RETAIL", "sam.csm@corp.example");
    contact(client, "DORTAVIK_BUSINESS", 2, "ZOOM_RETAIL", "esha.exec@corp.example");
    String[] emails = {"sam.csm@corp.example", "esha.exec@corp.example", "chetan.checker@corp.example"};
    // The loop runs only when corporate is true. It adds business contacts at levels 1 to 3 and
    // service POCs at levels 1 and 2, taking the addresses in order.
    for (int level = 1; corporate && level <= 3; level++) {
      contact(client, "DORTAVIK_BUSINESS", level, "ZOOM_CORPORATE", emails[level - 1]);
      if (level < 3) {
        contact(client, "SERVICE_POC", level, "ZOOM_CORPORATE", emails[level - 1]);
      }
    }
    // The maker creates the client, so the creation mails name that user; the echoed code must
    // match.
    assertEquals(code, call(HttpMethod.POST, "/clients", "maker", client).getBody().get("response").get("code").asText());
    if (active) {
      // Approval sends back the stored client with clientStatus ACTIVE and a comment.
      ObjectNode approve = (ObjectNode) call(HttpMethod.GET, "/clients/" + code, "cms.admin", null).getBody()
          .get("response");
      call(HttpMethod.PUT, "/clients/" + code, "cms.admin", approve.put("clientStatus", "ACTIVE").put("comment", "ok"));
    }
    return code;
  }

  private static ObjectNode contact(ObjectNode client, String type, int level, String service, String email) {
    // withArray makes the contacts array on first use and returns the same array afterwards, so
    // contacts pile up in call order; the returned node lets callers add fields such as
    // phoneNumber.
    return client.withArray("contacts").addObject().put("type", type).put("level", level).put("serviceType", service)
        .put("name", "Contact " + level).put("email", email);
  }

  /** A PRIME contract of a new ACTIVE client, from two days ago to expiry; ACTIVE when approved. */
  protected String contract(long expiry, boolean approve) {
    // Makes a fresh ACTIVE client for each contract.
    return contract(client(true), expiry, approve);
  }

  protected String contract(String clientCode, long expiry, boolean approve) {
    long now = System.currentTimeMillis();
    // A CONTRACTED contract signed three days ago and active from two days ago; only the expiry
    // comes from the caller.
    ObjectNode body = MAPPER.createObjectNode().put("clientCode", clientCode).put("type", "CONTRACTED")
        .put("clientCategory", "TIME_SENSITIVE").put("billingCycle", "WEEKLY").put("creditPeriod", 30)
        .put("currentSequence", 0).put("commodityType", "FMCG").put("signedTimestamp", now - 3 * DAY)
        .put("activationTimestamp", now - 2 * DAY).put("expiryTimestamp", expiry);
    body.putArray("attributes").addObject().put("name", "BASE_DIESEL_RATE_TYPE").put("value", "DIFFERENT");
    // The "Business", "PRIME" pair goes with the request to choose the service type.
    String code = call(HttpMethod.POST, "/clientcontracts", "cms.admin", body, "Business", "PRIME").getBody()
        .get("response").get("code").asText();
    // The checker always moves the contract to PENDING_FINANCE_MANAGER, and without approve it
    // stays there.
    contractStatus(code, "PENDING_FINANCE_MANAGER", "checker");
    if (approve) {
      contractStatus(code, "APPROVED", "finance.vp");
    }
    return code;
  }

  protected void contractStatus(String code, String status, String user) {
    call(HttpMethod.POST, "/clientcontracts/" + code + "/changestatus?tostatus=" + status, user, null);
  }

  /** A DEL-BOM route on the contract from yesterday to expiry, moved up to the status (PENDING_FINANCE_MANAGER or ACTIVE). */
  protected String route(String contractCode, long expiry, String status) throws Exception {
    // Template for a one-way DEL to BOM trip with two stops in sequence and fixed freight; the
    // contract and the dates are set below.
    ObjectNode body = (ObjectNode) MAPPER.readTree("{\"tripType\":\"ONE_WAY_TRIP\",\"freightType\":\"REGULAR\","
        + "\"primeContractRouteDTOOneWay\":{\"tat\":24,\"vehicleType\":\"VT03\",\"chargeBasis\":\"Per Trip\","
        + "\"freightCharges\":12000,\"greenTax\":false,\"primeContractRouteDetailDTOList\":["
        + "{\"contractNodeName\":\"DEL\",\"contractNodeCode\":\"DEL\",\"contractRouteSequence\":1},"
        + "{\"contractNodeName\":\"BOM\",\"contractNodeCode\":\"BOM\",\"contractRouteSequence\":2}]},"
        + "\"attributes\":[{\"name\":\"FUEL_SURCHARGE_APPLICABILITY\",\"value\":\"NOT_APPLICABLE\"},"
        + "{\"name\":\"GVW_APPLICABILITY\",\"value\":\"NOT_APPLICABLE\"}]}");
    // Effective from a day ago, so once the route is APPROVED the activation run finds it already
    // due.
    body.put("contractCode", contractCode).put("routeEffectiveDate", utc(System.currentTimeMillis() - DAY))
        .put("routeExpiryDate", utc(expiry));
    JsonNode answer = call(HttpMethod.POST, "/primecontractroutes", "maker", body).getBody();
    String code = answer.get("response").get("primeContractRouteDTOOneWay").get("code").asText();
    // Every route goes through the maker and checker steps first.
    routeStatus(code, "PENDING_BD_OWNER", "maker");
    routeStatus(code, "PENDING_FINANCE_MANAGER", "checker");
    if ("ACTIVE".equals(status)) {
      routeStatus(code, "APPROVED", "finance.vp");
      // The run moves the approved route to ACTIVE because its effective date has passed; without
      // it the status check below would fail.
      routeSchedule.autoActivateOrExpirePrimeContractRoute();
    }
    // Any status other than the two named leaves the route at PENDING_FINANCE_MANAGER, so asking
    // for APPROVED fails this check.
    assertEquals(status, jdbc.queryForObject("select status from prime_contract_route where code = ?", String.class,
        code));
    return code;
  }

  private void routeStatus(String code, String status, String user) {
    // The endpoint takes a list of codes; here the list holds one.
    call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + code + "&tostatus="
        + status, user, null);
  }

  private static String utc(long millis) {
    // Formats the time in UTC as ISO-8601 text.
    return new DateTime(millis).withZone(DateTimeZone.UTC).toString();
  }
}
