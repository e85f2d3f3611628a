/*
 * Builds the fixtures the lane tests need by driving the service's own HTTP endpoints. newClient
 * creates a parent and a client, and newContract (or corporateContract) takes a contract on that
 * client code through to approval. lane turns the contract code into a body for createLane, and
 * upload posts CSV imports as multipart forms. Request bodies are plain maps made by map, and
 * state the endpoints do not echo back is read from the database through the shared jdbc template.
 */
package com.dortavik.cms.lanes;

import org.apache.commons.lang.RandomStringUtils;
import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.ServiceTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Clients and contracts made through POST /parentclients, /clients, /clientcontracts and the
 * contract's status changes, for the lane tests; plus lane and import calls.
 */
public abstract class LaneTestBase extends ServiceTestBase {

  /**
   * Milliseconds in one day, used to place signed, activation, effective and expiry times relative
   * to now.
   */
  protected static final long DAY = 86_400_000L;

  @Autowired
  protected JdbcTemplate jdbc;

  /**
   * Five random letters or digits from commons-lang, upper-cased, for codes that should differ
   * between runs; nothing here checks the database for a clash.
   */
  protected static String unique() {
    return RandomStringUtils.randomAlphanumeric(5).toUpperCase();
  }

  /** A new client (code 5 characters) with the contacts the zoom contracts ask for. */
  protected String newClient() {
    String code = newClientCode();
    // The parent is created first because the client body names it by parentCode; the assertion
    // checks that the endpoint echoes "P-" plus the client code.
    assertThat(call(HttpMethod.POST, "/parentclients", "cms.admin",
        map("code", "P-" + code, "name", "Parent " + code, "legalEntityName", "Parent " + code))
        .getBody().get("response").get("code").asText()).isEqualTo("P-" + code);
    List<Object> contacts = new ArrayList<>();
    // Two client-side contacts, finance and operations, each at level 1 for all services.
    contacts.add(map("type", "CLIENT_FINANCE", "level", 1, "serviceType", "COMMON_FOR_ALL",
        "name", "F", "phoneNumber", "9999999999", "email", "f@client.example"));
    contacts.add(map("type", "CLIENT_OPERATIONS", "level", 1, "serviceType", "COMMON_FOR_ALL",
        "name", "O", "phoneNumber", "9999999998", "email", "o@client.example"));
    String[] emails = {"maya.maker@corp.example", "cms.admin@corp.example",
        "chetan.checker@corp.example"};
    // Three business contacts at levels 1 to 3 take the three addresses in order; the phone
    // "981000000" + i gives ten digits, 9810000000 for i = 0.
    for (int i = 0; i < 3; i++) {
      contacts.add(map("type", "DORTAVIK_BUSINESS", "level", i + 1, "serviceType", "COMMON_FOR_ALL",
          "name", "B" + i, "phoneNumber", "981000000" + i, "email", emails[i]));
    }
    // Two service POCs at levels 1 and 2 reuse the first two addresses, with phones 9810000100 and
    // 9810000101.
    for (int i = 0; i < 2; i++) {
      contacts.add(map("type", "SERVICE_POC", "level", i + 1, "serviceType", "COMMON_FOR_ALL",
          "name", "S" + i, "phoneNumber", "981000010" + i, "email", emails[i]));
    }
    List<Object> addresses = new ArrayList<>();
    // One primary billing address, marked as not GST registered.
    addresses.add(map("billingLegalEntityName", "Client " + code, "addressLine1", "1 Road",
        "city", "DEL", "state", "DL", "pincode", "110001", "email", "a@client.example",
        "pan", "ABCDE1234F", "primary", true, "gstApplicable", "NOT_REGISTERED",
        "attention", "Ops", "contact", "9999999997"));
    ResponseEntity<JsonNode> client = call(HttpMethod.POST, "/clients", "cms.admin",
        map("code", code, "parentCode", "P-" + code, "name", "Client " + code,
            "legalEntityName", "Client " + code, "industryType", "FMCG", "addresses", addresses,
            "contacts", contacts));
    // Fails with the whole response body as its message when the client endpoint reports any
    // error.
    assertThat(client.getBody().get("errorMessage").isNull()).as(client.getBody().toString())
        .isTrue();
    return code;
  }

  /**
   * A contract of the service type, in force from two days ago for 300 days, taken through
   * checker approval (it then turns ACTIVE); attributes as name/value pairs.
   */
  protected String newContract(String clientCode, String serviceType, String... attributes) {
    long now = System.currentTimeMillis();
    List<Object> attrs = new ArrayList<>();
    // Reads the varargs two at a time; a trailing name without a value is dropped, so ("A", "1",
    // "B") yields one attribute.
    for (int i = 0; i + 1 < attributes.length; i += 2) {
      attrs.add(map("name", attributes[i], "value", attributes[i + 1], "active", true));
    }
    // Signed three days ago, one day before activation, so the contract is already in force when
    // it is approved.
    Map<String, Object> body = map("clientCode", clientCode, "type", "LOI", "serviceType",
        serviceType, "billingCycle", "WEEKLY", "creditPeriod", 30, "currentSequence", 0, "signedTimestamp", now - 3 * DAY,
        "activationTimestamp", now - 2 * DAY, "expiryTimestamp", now + 300 * DAY,
        "attributes", attrs, "attachmentFileNamePathMaps", new HashMap<>());
    // The trailing "Business", serviceType pair goes to call with the request; upload sets the
    // same header by hand.
    JsonNode created = call(HttpMethod.POST, "/clientcontracts", "cms.admin", body, "Business",
        serviceType).getBody();
    // A null response means the contract was refused, and the printed body shows why.
    assertThat(created.get("response").isNull()).as(created.toString()).isFalse();
    String code = created.get("response").get("code").asText();
    // Retail consignor contracts start further on, so a step already passed answers INVALID_STATE.
    for (String status : new String[] {"PENDING_FINANCE_MANAGER", "APPROVED"}) {
      // The answers are not checked here; only the status read back below decides whether the
      // contract got far enough.
      call(HttpMethod.POST, "/clientcontracts/" + code + "/changestatus?tostatus=" + status,
          "cms.admin", null);
    }
    // Either status is accepted, since the contract may still be APPROVED or already ACTIVE when
    // it is read.
    assertThat(jdbc.queryForObject("select status from client_contract where code = ?",
        String.class, code)).isIn("APPROVED", "ACTIVE");
    return code;
  }

  protected String corporateContract(String clientCode) {
    // A ZOOM_CORPORATE contract with CN_MOVEMENT_TYPE set to FORWARD and FALLBACK_TO_STD_RATE set
    // to true; its code is what lane bodies take.
    return newContract(clientCode, "ZOOM_CORPORATE", "CN_MOVEMENT_TYPE", "FORWARD",
        "FALLBACK_TO_STD_RATE", "true");
  }

  /** A manual lane body, effective in a day for 100 days; more fields as name/value pairs. */
  protected static Map<String, Object> lane(String contract, String from, String to, double rate,
      double cft, Object... more) {
    long now = System.currentTimeMillis();
    // Effective one day after now, so the lane starts after it is created.
    Map<String, Object> body = map("clientContractCode", contract, "originCity", from,
        "destinationCity", to, "rate", rate, "cft", cft, "effectiveDate", now + DAY,
        "expiryDate", now + 100 * DAY, "laneRateBasis", "MANUAL");
    // Extra pairs are added after the defaults, so a pair such as "rate", 5.0 replaces the rate
    // set above.
    body.putAll(map(more));
    return body;
  }

  protected JsonNode createLane(Map<String, Object> lane) {
    // Returns only the body, with no status or error asserted, so callers must check it.
    return call(HttpMethod.POST, "/zoomlanes", "cms.admin", lane).getBody();
  }

  /** Uploads a CSV as multipart to path with the Business header and form fields. */
  protected JsonNode upload(String path, String user, String business, String csv,
      String... fields) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // Overriding getFilename gives the part a file name, which Spring's multipart writer needs to
    // send it as a file part rather than a plain field; csv.getBytes uses the platform default
    // charset.
    form.add("file", new ByteArrayResource(csv.getBytes()) {
      @Override
      public String getFilename() {
        return "rows.csv";
      }
    });
    // Extra form fields come as name/value pairs, and an odd one left at the end is ignored.
    for (int i = 0; i + 1 < fields.length; i += 2) {
      form.add(fields[i], fields[i + 1]);
    }
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    // Bearer token for the given user, obtained from the base class.
    headers.setBearerAuth(token(user));
    headers.add("Business", business);
    // The response body is returned whatever its HTTP status.
    return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class)
        .getBody();
  }

  /**
   * Builds a mutable HashMap from alternating keys and values. Keys must be Strings or the cast
   * throws, a repeated key keeps its last value, a trailing key without a value is dropped, and
   * key order is not kept.
   */
  protected static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /** Polls until the check holds, for at most the given seconds. */
  protected static void await(int seconds, java.util.function.BooleanSupplier check)
      throws InterruptedException {
    // The seconds are widened to long before multiplying.
    long end = System.currentTimeMillis() + seconds * 1000L;
    // The check runs before any wait, so a condition already true returns at once. Otherwise it is
    // retried every 300 ms, and the test fails at the first false check made after the deadline,
    // so a check that first holds within one sleep past the deadline still passes.
    while (!check.getAsBoolean()) {
      assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(end);
      Thread.sleep(300);
    }
  }
}
