package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.ServiceTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Reusable client fixture: makes a parent client and onboards a client through POST /clients (as "maker"), with
 * two billing addresses (Delhi primary with GSTIN, Mumbai not registered) and the mandatory client SPOCs.
 * Extend it (or copy it) to get a fresh client per test; codes are random so runs never collide.
 */
public abstract class ClientFixture extends ServiceTestBase {

  private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";

  /** A random code: the prefix followed by random letters/digits up to the given length. */
  protected static String code(String prefix, int length) {
    StringBuilder code = new StringBuilder(prefix);
    while (code.length() < length) {
      code.append(ALNUM.charAt(ThreadLocalRandom.current().nextInt(ALNUM.length())));
    }
    return code.toString();
  }

  /** Creates a parent client (P-xxxxx) and returns its code. */
  protected String newParent() {
    String code = code("P-", 7);
    ResponseEntity<JsonNode> answer = call(HttpMethod.POST, "/parentclients", "maker",
        MAPPER.createObjectNode().put("code", code).put("name", "Parent " + code).put("legalEntityName", "Parent Ltd"));
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(200);
    return code;
  }

  /** The POST /clients payload for a client under the parent. */
  protected static ObjectNode clientBody(String code, String parentCode) {
    ObjectNode body = MAPPER.createObjectNode().put("code", code).put("parentCode", parentCode)
        .put("name", "Client " + code).put("legalEntityName", "Client " + code + " Pvt Ltd").put("industryType", "FMCG");
    body.putArray("addresses")
        .add(MAPPER.createObjectNode().put("addressLine1", "1 Main Road").put("addressLine2", "Block A")
            .put("city", "New Delhi").put("state", "IN-DL").put("stateDisplayName", "Delhi").put("pincode", "110001")
            .put("pan", "ABCDE1234F").put("gstApplicable", "APPLICABLE").put("gstPercentage", 18)
            .put("gstin", "07ABCDE1234F1Z5").put("primary", true))
        .add(MAPPER.createObjectNode().put("addressLine1", "2 MG Road").put("addressLine2", "")
            .put("city", "Mumbai").put("state", "IN-MH").put("stateDisplayName", "Maharashtra").put("pincode", "400001")
            .put("pan", "ABCDE1234F").put("gstApplicable", "NOT_REGISTERED").put("primary", false));
    body.putArray("contacts")
        .add(spoc("CLIENT_FINANCE", "Fin One", "fin@client.example").put("phoneNumber", "9876543210"))
        .add(spoc("CLIENT_OPERATIONS", "Ops One", "ops@client.example").put("phoneNumber", "9876543211"))
        .add(spoc("DORTAVIK_BUSINESS", "Sam Csm", "sam.csm@corp.example"));
    return body;
  }

  private static ObjectNode spoc(String type, String name, String email) {
    return MAPPER.createObjectNode().put("type", type).put("level", 1).put("serviceType", "COMMON_FOR_ALL")
        .put("name", name).put("email", email);
  }

  /** Onboards a fresh PENDING client under a fresh parent and returns the saved ClientDTO. */
  protected JsonNode newClient() {
    ResponseEntity<JsonNode> answer =
        call(HttpMethod.POST, "/clients", "maker", clientBody(code("C", 5), newParent()));
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(200);
    return answer.getBody().get("response");
  }

  /** Sends the client back through PUT /clients/{code} with the status, as the user. */
  protected ResponseEntity<JsonNode> changeStatus(JsonNode client, String status, String user) {
    ObjectNode body = client.deepCopy();
    body.put("clientStatus", status).put("comment", "status " + status);
    return call(HttpMethod.PUT, "/clients/" + client.get("code").asText(), user, body);
  }

  /** A fresh client approved by "checker" (ACTIVE); returns the ClientDTO. */
  protected JsonNode newActiveClient() {
    ResponseEntity<JsonNode> answer = changeStatus(newClient(), "ACTIVE", "checker");
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(200);
    return answer.getBody().get("response");
  }

  /** Uploads the CSV through POST /imports and returns the ImportLog. */
  protected JsonNode importCsv(String importType, String business, String user, String csv) {
    ResponseEntity<JsonNode> answer = upload(importType, business, user, csv);
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(200);
    return answer.getBody().get("response");
  }

  /** Uploads the CSV through POST /imports and returns the answer as it is. */
  protected ResponseEntity<JsonNode> upload(String importType, String business, String user, String csv) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("file", new ByteArrayResource(csv.getBytes(StandardCharsets.UTF_8)) {
      @Override
      public String getFilename() {
        return importType.toLowerCase() + ".csv";
      }
    });
    form.add("importtype", importType);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.setBearerAuth(token(user));
    headers.add("Business", business);
    return rest.exchange("/imports", HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class);
  }

  /** The error log an import wrote (its failed rows, each with an Error column); empty when none. */
  protected static String errorLog(JsonNode importLog) {
    JsonNode url = importLog.get("logFileUrl");
    if (url == null || url.isNull()) {
      return "";
    }
    try {
      return new String(Files.readAllBytes(Paths.get(URI.create(url.asText()))), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Every mail the notification stand-in received. */
  protected static JsonNode mails() {
    return new RestTemplate().getForObject("http://127.0.0.1:" + (9100 + OFFSET) + "/notification/mails",
        JsonNode.class);
  }

  /** The subjects of the mails that name the client code, read again for up to 10 s until they hold every word. */
  protected static String mailSubjectsFor(String clientCode, String... words) throws InterruptedException {
    StringBuilder subjects = new StringBuilder();
    for (int i = 0; i < 100 && !Arrays.stream(words).allMatch(subjects.toString()::contains); i++) {
      if (i > 0) {
        Thread.sleep(100);
      }
      subjects.setLength(0);
      mails().forEach(mail -> {
        if (mail.path("subject").asText().contains("(" + clientCode + ")")) {
          subjects.append(mail.path("subject").asText()).append('\n');
        }
      });
    }
    return subjects.toString();
  }
}
