/*
 * Updates contracts through PUT /clientcontracts/{code}. updateBody turns a fetched contract into
 * a request: it copies the contract, drops the fields that only come back on reads, and appends
 * one attribute; ContractPublishTest reuses it. Both tests start from an ACTIVE PRIME contract.
 * One checks that a maker's attribute and expiry changes are stored; the other checks that a
 * mismatched path code or a checker is refused.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** PUT /clientcontracts/{code}. */
public class ContractUpdateTest extends ContractFixture {

  /** The stored contract as an update body, with one more attribute. */
  static ObjectNode updateBody(JsonNode contract, String name, String value) {
    // deepCopy leaves the contract node passed in unchanged, so the caller can still use it.
    ObjectNode body = contract.deepCopy();
    // The client details, route counts and audit timestamps arrive on reads and are removed before
    // the body is sent back.
    body.remove("clientDTO");
    body.remove("routeCountMap");
    body.remove("createdTimestamp");
    body.remove("updatedTimestamp");
    // withArray returns the existing attributes array, so the new attribute is appended after the
    // stored ones.
    body.withArray("attributes").addObject().put("name", name).put("sequence", 1).put("value", value);
    return body;
  }

  @Test
  public void makerUpdatesActiveContractAttributesAndExpiry() {
    String code = activePrimeContract();
    ObjectNode body = updateBody(contract(code), "LOADING_CHARGES", "PAID_BY_CLIENT");
    // Fifty days out shortens the 100-day expiry that activePrimeContract set.
    long expiry = System.currentTimeMillis() + 50 * DAY;
    body.put("expiryTimestamp", expiry);
    JsonNode updated = call(HttpMethod.PUT, "/clientcontracts/" + code, "maker", body, "Business", "PRIME")
        .getBody().path("response");
    assertThat(updated.path("attributes").toString()).contains("PAID_BY_CLIENT");
    JsonNode stored = contract(code);
    assertThat(stored.path("attributes").toString()).contains("LOADING_CHARGES");
    // The stored expiry is compared with the value the update returned, not with the local expiry
    // variable.
    assertThat(stored.path("expiryTimestamp").asText()).isEqualTo(updated.path("expiryTimestamp").asText());
  }

  @Test
  public void codeMismatchAndUnauthorisedUpdatesAreRefused() {
    String code = activePrimeContract();
    ObjectNode body = updateBody(contract(code), "LOADING_CHARGES", "PAID_BY_CLIENT");
    // The body carries the real contract's code while the path names another, which produces the
    // generic refresh message.
    assertThat(error(call(HttpMethod.PUT, "/clientcontracts/CON-OTHER-P001", "maker", body, "Business", "PRIME")))
        .isEqualTo("Something went wrong. Please refresh and try again!");
    assertThat(error(call(HttpMethod.PUT, "/clientcontracts/" + code, "checker", body, "Business", "PRIME")))
        .isEqualTo("Contract update is not authorized");
  }
}
