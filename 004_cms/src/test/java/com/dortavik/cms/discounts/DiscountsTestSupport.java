/*
 * Shared builders and calls for the discount and micro-market tests, built on the call, token,
 * rest, MAPPER and OFFSET members of ServiceTestBase. The body builders return mutable
 * ObjectNodes, so a test can override single fields before sending. The create helpers post as the
 * maker and unwrap the response field. importCsv builds its multipart request by hand, and mails
 * polls a mail-listing endpoint on port 9100 plus OFFSET until enough matching mails are found.
 */
package com.dortavik.cms.discounts;

import com.dortavik.cms.ServiceTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/** Helpers for the discount and micro-market tests: unique codes and request bodies. */
public abstract class DiscountsTestSupport extends ServiceTestBase {

  /**
   * One day in milliseconds (24 × 60 × 60 × 1000), matching the epoch-millisecond dates in request
   * bodies.
   */
  protected static final long DAY = 86_400_000L;
  private static final Random RANDOM = new Random();

  protected static String unique(String prefix) {
    // The suffix always has six digits, 100000 to 999999. unique("DM") gives "DM" plus six digits,
    // and unique("") gives six digits alone.
    return prefix + (100000 + RANDOM.nextInt(900000));
  }

  protected static ObjectNode discount(String code, long effective, long expiry) {
    ObjectNode body = MAPPER.createObjectNode().put("code", code).put("criteria", "TOTAL_FREIGHT")
        .put("type", "ABSOLUTE").put("value", 50).put("floorAmount", 100).put("effectiveDate", effective)
        .put("expiryDate", expiry);
    // Both builders fill every required numeric field, so a test only overrides what it checks.
    body.putArray("components").add("BASE_FREIGHT").add("FOD");
    return body;
  }

  protected static ObjectNode microMarket(String zoomMMCode, long effective, Long expiry) {
    ObjectNode body = MAPPER.createObjectNode().put("zoomMMCode", zoomMMCode).put("minimumFsc", 10)
        .put("minimumFovClient", 1.5).put("minimumFovDortavik", 2).put("minimumProcessingCharge", 50)
        .put("minimumCft", 5).put("maximumDiscount", 20).put("effectiveDate", effective);
    // A null expiry leaves the field out of the body entirely, which gives an open-ended market.
    return expiry == null ? body : body.put("expiryDate", expiry);
  }

  protected JsonNode createMicroMarket(ObjectNode body) {
    // Unlike createDiscount, this call passes the extra "Business", "ZOOM_RETAIL" pair to call.
    return call(HttpMethod.POST, "/micromarket", "maker", body, "Business", "ZOOM_RETAIL").getBody().get("response");
  }

  protected JsonNode createDiscount(ObjectNode body) {
    return call(HttpMethod.POST, "/discounts", "maker", body).getBody().get("response");
  }

  /** Uploads the CSV through POST /imports as the maker and answers the import log. */
  protected JsonNode importCsv(String importType, String csv) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // Spring's form writer only sends a part as a file when the resource reports a filename, and a
    // plain ByteArrayResource reports none; hence the anonymous override.
    form.add("file", new ByteArrayResource(csv.getBytes()) {
      @Override
      public String getFilename() {
        return "rows.csv";
      }
    });
    // The importtype field selects which importer handles the rows, for example ZOOM_DISCOUNT or
    // MICRO_MARKET.
    form.add("importtype", importType);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    // This request bypasses call, so the maker's bearer token and the Business header are set here
    // by hand.
    headers.setBearerAuth(token("maker"));
    headers.add("Business", "ZOOM_RETAIL");
    return rest.exchange("/imports", HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class)
        .getBody().get("response");
  }

  /** Mails the notification stand-in received whose subject holds the text, waiting up to 10 s for at least count. */
  protected static List<JsonNode> mails(String subjectPart, int count) throws InterruptedException {
    List<JsonNode> found = new ArrayList<>();
    for (int i = 0; i < 100; i++) {
      // Each GET returns the whole mailbox, so the list is cleared every round; otherwise earlier
      // matches would be counted twice.
      found.clear();
      JsonNode all = new RestTemplate().getForObject("http://127.0.0.1:" + (9100 + OFFSET) + "/notification/mails",
          JsonNode.class);
      all.forEach(mail -> {
        if (mail.get("subject").asText().contains(subjectPart)) {
          found.add(mail);
        }
      });
      // The loop stops as soon as enough mails match. After the last try it returns whatever
      // matched, possibly fewer than count, and a caller's get(0) on an empty list would then
      // throw.
      if (found.size() >= count) {
        break;
      }
      Thread.sleep(100);
    }
    return found;
  }
}
