/*
 * Checks value-added-service validity and pincode serviceability for a ZOOM_CORPORATE contract.
 * Both tests share one client and one approved contract held in static fields, created by
 * whichever test runs first. The contract's attributes set the ODA type, appointment and mall
 * delivery, an ODA slab rate and default fragility. The answers reflect those attributes together
 * with charge buckets and ODA/OPA categories for fixed pincodes.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** VAS validity, bulk pincode serviceability and ODA/OPA category against the zoom datastore stand-in. */
public class ServiceabilityTest extends ContractFixture {

  /**
   * These fields are static so the contract outlives each test instance, since JUnit creates a new
   * instance for every test.
   */
  private static String client;
  private static String contractCode;

  private void activeCorporateContract() {
    // A null client means setup has not run yet; once it has, later tests reuse the same client
    // and contract.
    if (client == null) {
      client = createClient("ZOOM_CORPORATE");
      // Activation yesterday lets approval lead to ACTIVE, and the client was created with the
      // ZOOM_CORPORATE business POCs that a corporate contract requires.
      contractCode = createContract("ZOOM_CORPORATE", contractBody(client, -1, 100, "CN_MOVEMENT_TYPE", "FORWARD",
          "FALLBACK_TO_STD_RATE", "NO", "ODA_TYPE", "ODA_OLD", "APPOINTMENT_DELIVERY", "NOT_APPLICABLE",
          "MALL_DELIVERY", "CHARGEABLE", "SLAB|RATE_PER_KG_SLAB_ODA_2|RATE", "5", "DEFAULT_FRAGILITY", "FRAGILE"));
      approve(contractCode);
    }
  }

  private ObjectNode vasRequest(String serviceType, String toPincode) {
    // The request asks for both mall and appointment delivery, so the answer shows whether the
    // contract allows each one.
    return MAPPER.createObjectNode().put("clientCode", client).put("serviceType", serviceType)
        .put("fromPincode", "110001").put("toPincode", toPincode).put("mallDeliveryRequested", true)
        .put("appointmentDeliveryRequested", true).put("bookingTimestamp", System.currentTimeMillis());
  }

  @Test
  public void vasValidityReadsContractAttributesAndDatastoreBuckets() {
    activeCorporateContract();
    JsonNode vas = call(HttpMethod.POST, "/clientcontracts/vas-validity", "cms.admin",
        vasRequest("ZOOM_CORPORATE", "122001")).getBody().path("response");
    // The contract sets MALL_DELIVERY to CHARGEABLE and APPOINTMENT_DELIVERY to NOT_APPLICABLE,
    // which match the true and false results here.
    assertThat(vas.path("mallDeliveryAllowed").asBoolean()).isTrue();
    assertThat(vas.path("appointmentDeliveryAllowed").asBoolean()).isFalse();
    assertThat(vas.path("odaAllowed").asBoolean()).isTrue();
    assertThat(vas.path("odaServiceability").path("chargeBucket").asInt()).isEqualTo(2);
    assertThat(vas.path("opaAllowed").asBoolean()).isTrue();
    assertThat(vas.path("isDefaultFragile").asBoolean()).isTrue();

    assertThat(error(call(HttpMethod.POST, "/clientcontracts/vas-validity", "cms.admin", vasRequest("BOGUS", "122001"))))
        .isEqualTo("Unsupported Service Type BOGUS");
    // Pincode 999999 has no DELIVERY serviceability under the contract's ODA_OLD type, so the call
    // fails with that message.
    assertThat(error(call(HttpMethod.POST, "/clientcontracts/vas-validity", "cms.admin",
        vasRequest("ZOOM_CORPORATE", "999999")))).isEqualTo("DELIVERY serviceability not defined for 999999 under ODA_OLD");
  }

  @Test
  public void bulkServiceabilityAndOdaOpaCategory() {
    activeCorporateContract();
    ObjectNode request = MAPPER.createObjectNode().put("clientCode", client).put("serviceType", "ZOOM_CORPORATE")
        .put("timeStamp", System.currentTimeMillis());
    // One request carries a delivery pincode and a pickup pincode; the answer map is keyed by text
    // of the form pincode=…,pincodeServiceType=…, as the lookups below show.
    request.putArray("odaOpaPincodeDTOs").add(MAPPER.createObjectNode().put("pincode", 122001)
        .put("pincodeServiceType", "DELIVERY")).add(MAPPER.createObjectNode().put("pincode", 110001)
        .put("pincodeServiceType", "PICKUP"));
    JsonNode map = call(HttpMethod.POST, "/clientcontracts/serviceability", "cms.admin", request).getBody()
        .path("response").path("pincodeServiceabilityMap");
    assertThat(map.path("pincode=122001,pincodeServiceType=DELIVERY").path("chargeBucket").asInt()).isEqualTo(2);
    assertThat(map.path("pincode=110001,pincodeServiceType=PICKUP").path("odaOpaCategory").asText())
        .isEqualTo("OPA_NEW");

    // The contract's ODA and OPA categories come back as a pair, ODA in first and OPA in second.
    JsonNode categories = call(HttpMethod.POST, "/clientcontracts/oda-opa/" + contractCode, "cms.admin", null)
        .getBody().path("response");
    assertThat(categories.path("first").asText()).isEqualTo("ODA_OLD");
    assertThat(categories.path("second").asText()).isEqualTo("OPA_NEW");
  }
}
