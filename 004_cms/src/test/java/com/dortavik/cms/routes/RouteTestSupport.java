/*
 * Shared base for the route tests. It builds a fresh ACTIVE prime client and contract through the
 * same HTTP endpoints the service exposes, then builds one-way route requests and drives them
 * through creation, the three-role approval and scheduler activation. The scheduler and
 * JdbcTemplate come from the Spring context of ServiceTestBase: the scheduler lets a test run
 * status changes on demand, and JdbcTemplate lets it read or change rows the API does not expose.
 * Every activeContract() or contract() call uses a new client code, so tests do not share routes.
 */
package com.dortavik.cms.routes;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.ServiceTestBase;
import com.dortavik.cms.schedule.PrimeContractRouteTaskSchedule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** Makes an ACTIVE prime client with an ACTIVE contract through the service, and builds route requests. */
public abstract class RouteTestSupport extends ServiceTestBase {

  /**
   * Calling this job directly replaces waiting for its schedule. The job moves approved routes to
   * ACTIVE and ended routes to EXPIRED.
   */
  @Autowired
  protected PrimeContractRouteTaskSchedule schedule;

  @Autowired
  protected JdbcTemplate jdbc;

  /**
   * Converting to UTC first makes every timestamp end in Z, for example 2020-01-01T00:00:00.000Z,
   * whatever the local zone is.
   */
  protected static String at(DateTime time) {
    return time.withZone(DateTimeZone.UTC).toString();
  }

  /** A new ACTIVE PRIME client with an ACTIVE contract from two days ago for 300 days; returns the contract code. */
  protected String activeContract() throws Exception {
    return contract(true);
  }

  /** As activeContract; unapproved, the contract stays PENDING_BD_OWNER. */
  protected String contract(boolean approved) throws Exception {
    // The contract's client code later becomes the middle part of the contract code, which the
    // tests take with split("-")[1].
    String code = newClientCode();
    client(code, "ACTIVE");
    return createContract(code, approved);
  }

  /** Creates the PRIME client (if new) and brings it to the status (PENDING stays as created). */
  protected void client(String code, String status) throws Exception {
    // The parent, coded "P-" plus the client code, is created first because the client refers to
    // it. Neither reply is checked.
    call(HttpMethod.POST, "/parentclients", "cms.admin", MAPPER.readTree(
        "{\"code\":\"P-" + code + "\",\"name\":\"Route Parent\",\"legalEntityName\":\"Route Parent Ltd\"}"));
    call(HttpMethod.POST, "/clients", "cms.admin", MAPPER.readTree("{\"code\":\"" + code
        + "\",\"parentCode\":\"P-" + code + "\",\"name\":\"Route Client\",\"legalEntityName\":\"Route Client Ltd\","
        + "\"industryType\":\"FMCG\",\"contacts\":[{\"type\":\"CLIENT_FINANCE\",\"level\":1,\"serviceType\":\"PRIME\","
        + "\"name\":\"Fin One\",\"phoneNumber\":\"9999999999\",\"email\":\"fin@acme.com\"},{\"type\":\"CLIENT_OPERATIONS\","
        + "\"level\":1,\"serviceType\":\"PRIME\",\"name\":\"Ops One\",\"phoneNumber\":\"9999999998\",\"email\":\"ops@acme.com\"}],"
        + "\"addresses\":[{\"addressLine1\":\"1 Road\",\"city\":\"DEL\",\"state\":\"DL\",\"pincode\":\"110001\",\"email\":\"a@b.com\","
        + "\"pan\":\"ABCDE1234F\",\"attention\":\"Ram\",\"contact\":\"9999999999\",\"primary\":true,"
        + "\"gstApplicable\":\"NOT_REGISTERED\",\"addressType\":\"BILLING\"}]}"));
    // For any other status, the full client is read back, only clientStatus is changed, and the
    // whole object is sent back, so every other field keeps its stored value.
    if (!"PENDING".equals(status)) {
      JsonNode client = call(HttpMethod.GET, "/clients/" + code, "cms.admin", null).getBody().get("response");
      ((ObjectNode) client).put("clientStatus", status);
      call(HttpMethod.PUT, "/clients/" + code, "cms.admin", client);
    }
  }

  private String createContract(String code, boolean approved) throws Exception {
    DateTime now = DateTime.now();
    ObjectNode contract = (ObjectNode) MAPPER.readTree("{\"type\":\"CONTRACTED\",\"serviceType\":\"PRIME\","
        + "\"clientCategory\":\"TIME_SENSITIVE\",\"billingCycle\":\"WEEKLY\",\"creditPeriod\":30,\"commodityType\":\"FMCG\","
        + "\"currentSequence\":0,\"attributes\":[{\"name\":\"BASE_DIESEL_RATE_TYPE\",\"value\":\"DIFFERENT\"}]}");
    // Activation two days in the past means the contract is active as soon as it is approved.
    // Signing one day earlier keeps signing before activation.
    contract.put("clientCode", code).put("signedTimestamp", at(now.minusDays(3)))
        .put("activationTimestamp", at(now.minusDays(2))).put("expiryTimestamp", at(now.plusDays(300)));
    String contractCode = call(HttpMethod.POST, "/clientcontracts", "cms.admin", contract, "Business", "PRIME")
        .getBody().get("response").get("code").asText();
    if (!approved) {
      return contractCode;
    }
    // The two status changes are applied in this order as "cms.admin". Their replies are not
    // checked; the database assertion below covers the outcome.
    for (String status : new String[] {"PENDING_FINANCE_MANAGER", "APPROVED"}) {
      call(HttpMethod.POST, "/clientcontracts/" + contractCode + "/changestatus?tostatus=" + status + "&comment=ok",
          "cms.admin", null, "Business", "PRIME");
    }
    // The stored status is expected to be ACTIVE rather than APPROVED, because the activation time
    // has already passed.
    assertThat(jdbc.queryForObject("select status from client_contract where code = ?", String.class, contractCode))
        .isEqualTo("ACTIVE");
    return contractCode;
  }

  /** A one-way REGULAR route request; vehicleId as the meta store names it (VT02 = Tata 407). */
  protected ObjectNode route(String contractCode, String vehicleId, String from, String to, DateTime effective,
      DateTime expiry, int charges) throws Exception {
    // The route always has exactly two nodes, with sequence 1 for origin and 2 for destination. It
    // has a 24-hour TAT, per-trip charging, no green tax, and both attributes set to
    // NOT_APPLICABLE.
    ObjectNode body = (ObjectNode) MAPPER.readTree("{\"tripType\":\"ONE_WAY_TRIP\",\"freightType\":\"REGULAR\","
        + "\"primeContractRouteDTOOneWay\":{\"tat\":24,\"vehicleType\":\"" + vehicleId + "\",\"chargeBasis\":\"Per Trip\","
        + "\"freightCharges\":" + charges + ",\"greenTax\":false,\"primeContractRouteDetailDTOList\":["
        + "{\"contractNodeName\":\"" + from + "\",\"contractNodeCode\":\"" + from + "\",\"contractRouteSequence\":1},"
        + "{\"contractNodeName\":\"" + to + "\",\"contractNodeCode\":\"" + to + "\",\"contractRouteSequence\":2}]},"
        + "\"attributes\":[{\"name\":\"FUEL_SURCHARGE_APPLICABILITY\",\"value\":\"NOT_APPLICABLE\"},"
        + "{\"name\":\"GVW_APPLICABILITY\",\"value\":\"NOT_APPLICABLE\"}]}");
    return body.put("contractCode", contractCode).put("routeEffectiveDate", at(effective))
        .put("routeExpiryDate", at(expiry));
  }

  /** Creates the route as maker and returns its code. */
  protected String createRoute(ObjectNode body) {
    // The reply must carry an explicit JSON null errorMessage. Otherwise the assertion fails and
    // shows the whole reply.
    JsonNode answer = call(HttpMethod.POST, "/primecontractroutes", "maker", body).getBody();
    assertThat(answer.get("errorMessage").isNull()).as(answer.toString()).isTrue();
    return answer.get("response").get("primeContractRouteDTOOneWay").get("code").asText();
  }

  /** Moves the routes through maker, checker and finance approval. */
  protected void approve(String codes) {
    // The codes are comma-separated, so several routes can move together. Each step is sent as the
    // role that owns it, in order. The replies are not checked, so a refused step only shows up in
    // later assertions.
    call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + codes
        + "&tostatus=PENDING_BD_OWNER", "maker", null);
    call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + codes
        + "&tostatus=PENDING_FINANCE_MANAGER", "checker", null);
    call(HttpMethod.PUT, "/primecontractroutes/changestatus?primecontractroutecodelist=" + codes
        + "&tostatus=APPROVED", "finance.vp", null);
  }

  /** An ACTIVE route (effective yesterday) on a new ACTIVE contract: approved, then activated by the scheduler. */
  protected String activeRoute(String contractCode, String from, String to) throws Exception {
    DateTime now = DateTime.now();
    // An effective date of yesterday means the scheduler run below makes the route ACTIVE at once.
    String code = createRoute(route(contractCode, "VT03", from, to, now.minusDays(1), now.plusDays(100), 12000));
    approve(code);
    schedule.autoActivateOrExpirePrimeContractRoute();
    assertThat(status(code)).isEqualTo("ACTIVE");
    return code;
  }

  /**
   * Reads the status through the API as "maker" rather than from the table.
   */
  protected String status(String routeCode) {
    return call(HttpMethod.GET, "/primecontractroutes/" + routeCode, "maker", null).getBody().get("response")
        .get("status").asText();
  }
}
