/*
 * Checks that editing a client through PUT /clients/{code} produces Kafka events: the SPOC map on
 * the sales-playbook topic and, once a forward ZOOM_CORPORATE contract exists, a client upsert on
 * the zoom topic. Each test creates a client, edits a deep copy of its contacts JSON and sends it
 * with put or call. It then reads events back with awaitEvent, which opens a fresh consumer group
 * at the earliest offset and filters by client code and a predicate. The corporate test inserts
 * the contract, its attribute and a ledger row with JDBC before the first PUT, so the contract
 * already exists when the edit is made.
 */
package com.dortavik.cms.clients;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import javax.sql.DataSource;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A client change (PUT /clients/{code}) sends the client's SPOC map to the sales-playbook topic and, for each
 * latest active forward corporate contract, a client upsert to the zoom topic.
 */
public class ClientPublishTest extends ClientFixture {

  /**
   * Topic name resolved from configuration; only the corporate test reads it through awaitEvent.
   */
  @Value("${compass-to-zoom.notification.topic}")
  private String zoomTopic;

  /**
   * Used only by activeForwardCorporateContract, which wraps it in a new JdbcTemplate on each
   * call.
   */
  @Autowired
  private DataSource dataSource;

  @Value("${compass-to-sales-playbook.notification.topic}")
  private String salesPlaybookTopic;

  /**
   * Broker list handed to every consumer that awaitEvent opens.
   */
  @Value("${spring.kafka.bootstrap-servers}")
  private String brokers;

  @Test
  public void clientUpdateSendsSpocMapToSalesPlaybook() throws IOException {
    JsonNode client = newActiveClient();
    String code = client.get("code").asText();
    // The predicate accepts any payload, so the first event on the topic for this code is taken,
    // from before any edit in this test.
    JsonNode event = awaitEvent(salesPlaybookTopic, code, payload -> true);
    assertThat(event.get("eventType").asText()).isEqualTo("CMS_CLIENT_UPSERT");
    // The event's payload field holds JSON as text, so it is parsed a second time; the map is
    // keyed by SPOC type, then service type, then level as a string.
    JsonNode payload = MAPPER.readTree(event.get("payload").asText());
    assertThat(payload.get("clientSpocTypeMap").get("CLIENT_FINANCE").get("COMMON_FOR_ALL").get("1").asText())
        .isEqualTo("fin@client.example");
    assertThat(payload.get("clientSpocTypeMap").get("DORTAVIK_BUSINESS").get("COMMON_FOR_ALL").get("1").asText())
        .isEqualTo("sam.csm@corp.example");

    // A level-3 business SPOC is added, replaced by another person, then removed: each change is published.
    ObjectNode edit = client.deepCopy();
    ((ArrayNode) edit.get("contacts")).add(spoc("DORTAVIK_BUSINESS", 3, "bdm3@corp.example"));
    // put returns the saved client, and that response becomes the next edit, so later changes
    // start from what the server stored.
    edit = put(code, edit);
    ArrayNode contacts = (ArrayNode) edit.get("contacts");
    // The level-3 entry is removed by the index levelThree finds and re-added with another email,
    // so only the person at level 3 changes.
    contacts.remove(levelThree(contacts));
    contacts.add(spoc("DORTAVIK_BUSINESS", 3, "kam3@corp.example"));
    edit = put(code, edit);
    // Events from the earlier PUTs stay on the topic and are read again from the start, so the
    // predicate waits for the one showing kam3 at level 3 instead of taking the first.
    awaitEvent(salesPlaybookTopic, code, published -> businessSpocs(published).path("3").asText()
        .equals("kam3@corp.example"));
    ((ArrayNode) edit.get("contacts")).remove(levelThree(edit.get("contacts")));
    // With level 3 removed, only the level-1 business SPOC from creation should remain, which the
    // size check below expects.
    put(code, edit);
    awaitEvent(salesPlaybookTopic, code, published -> businessSpocs(published).size() == 1);
  }

  /**
   * Sends the client as the checker user, fails unless the status is 200 (the whole response goes
   * into the failure text) and returns the body's response node.
   */
  private ObjectNode put(String code, ObjectNode client) {
    ResponseEntity<JsonNode> answer = call(HttpMethod.PUT, "/clients/" + code, "checker", client);
    assertThat(answer.getStatusCodeValue()).as(answer.toString()).isEqualTo(200);
    return (ObjectNode) answer.getBody().get("response");
  }

  /**
   * Returns the index of the first contact whose level is 3; path gives a missing node, whose
   * asInt is 0, for a contact without level, so it is skipped. Throws AssertionError instead of
   * returning -1 so an absent entry fails the test at once.
   */
  private static int levelThree(JsonNode contacts) {
    for (int i = 0; i < contacts.size(); i++) {
      if (contacts.get(i).path("level").asInt() == 3) {
        return i;
      }
    }
    throw new AssertionError("no level-3 SPOC in " + contacts);
  }

  /**
   * Chained path calls return a missing node rather than null when any key is absent; its size is
   * then 0 and path("3").asText() is empty, so the predicates evaluate to false instead of
   * throwing.
   */
  private static JsonNode businessSpocs(JsonNode payload) {
    return payload.path("clientSpocTypeMap").path("DORTAVIK_BUSINESS").path("COMMON_FOR_ALL");
  }

  @Test
  public void clientWithActiveCorporateContractIsPublishedToZoom() throws IOException {
    JsonNode client = newActiveClient();
    String code = client.get("code").asText();
    // Inserted before the first PUT so the corporate SPOC count rule already applies when the
    // client is edited.
    activeForwardCorporateContract(code);

    // A corporate client needs 3 business and 2 service SPOCs.
    ResponseEntity<JsonNode> refused = call(HttpMethod.PUT, "/clients/" + code, "checker", client);
    // Only the start of the message is checked, for the business count under ZOOM_CORPORATE.
    assertThat(refused.getBody().get("errorMessage").asText()).startsWith("Number of business POCs for [ZOOM_CORPORATE]");
    ObjectNode edit = client.deepCopy();
    ArrayNode contacts = (ArrayNode) edit.get("contacts");
    // Levels 2 and 3 join the level-1 business SPOC the client already has, giving 3; service
    // levels 1 and 2 give the required 2.
    for (int level = 2; level <= 3; level++) {
      contacts.add(spoc("DORTAVIK_BUSINESS", level, "bdm" + level + "@corp.example"));
    }
    for (int level = 1; level <= 2; level++) {
      contacts.add(spoc("SERVICE_POC", level, "sam" + level + "@corp.example"));
    }
    assertThat(call(HttpMethod.PUT, "/clients/" + code, "checker", edit).getStatusCodeValue()).isEqualTo(200);

    // Any event for this client on the zoom topic is taken.
    JsonNode payload = MAPPER.readTree(awaitEvent(zoomTopic, code, published -> true).get("payload").asText());
    assertThat(payload.get("serviceType").asText()).isEqualTo("ZOOM_CORPORATE");
    assertThat(payload.get("serviceReference").asText()).isEqualTo("FORWARD");
    assertThat(payload.get("active").asBoolean()).isTrue();
    // rbm must be the level-2 business SPOC added above, not the level-1 one from creation.
    assertThat(payload.get("rbm").asText()).isEqualTo("bdm2@corp.example");
  }

  private static ObjectNode spoc(String type, int level, String email) {
    return MAPPER.createObjectNode().put("type", type).put("level", level).put("serviceType", "COMMON_FOR_ALL")
        .put("name", "Spoc " + level).put("email", email);
  }

  /** An ACTIVE forward ZOOM_CORPORATE contract as the contract workflow leaves it (row, attribute, ledger). */
  private void activeForwardCorporateContract(String clientCode) {
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    // The contract code is the client code with CC- in front, e.g. client C1 gives CC-C1, and the
    // id lookup below reads it back by that code.
    String contract = "CC-" + clientCode;
    long now = System.currentTimeMillis();
    // Activation and signing are set to now and expiry to now plus 86,400,000 ms (one day), so the
    // contract is active and unexpired when the PUT runs.
    jdbc.update("insert into client_contract (created_timestamp, updated_timestamp, is_active, record_version_number, "
        + "activation_timestamp, expiry_timestamp, signed_timestamp, client_code, code, current_sequence, service_type, "
        + "status, type, reference) values (?, ?, 1, 0, ?, ?, ?, ?, ?, 1, 'ZOOM_CORPORATE', 'ACTIVE', 'CONTRACTED', "
        + "'FORWARD')", now, now, now, now + 86_400_000L, now, clientCode, contract);
    // The generated id is read back by code because update returns only a row count.
    Long id = jdbc.queryForObject("select id from client_contract where code = ?", Long.class, contract);
    // The CN_MOVEMENT_TYPE attribute with value FORWARD is stored against the new contract's id.
    jdbc.update("insert into client_contract_attribute (created_timestamp, updated_timestamp, is_active, "
        + "record_version_number, display_name, name, sequence, value, client_contract_id) values (?, ?, 1, 0, "
        + "'CN Movement Type', 'CN_MOVEMENT_TYPE', 1, 'FORWARD', ?)", now, now, id);
    // The ledger row records the contract reaching ACTIVE, made by checker.
    jdbc.update("insert into entity_action_ledger (created_by, created_timestamp, entity_code, entity_type, "
        + "to_state_code, to_state_name) values ('checker', ?, ?, 'CONTRACT', 'ACTIVE', 'Active')", now, contract);
  }

  /** Reads the topic from its start until an event whose payload names the client and matches (bounded wait). */
  private JsonNode awaitEvent(String topic, String clientCode, Predicate<JsonNode> matches) throws IOException {
    Properties settings = new Properties();
    settings.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers);
    // A random group id per call has no committed offsets, so with earliest reset every call reads
    // the topic from its beginning, including events from other tests; hence the client-code
    // filter.
    settings.put(ConsumerConfig.GROUP_ID_CONFIG, "client-publish-test-" + UUID.randomUUID());
    settings.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    try (KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(settings, new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(Collections.singletonList(topic));
      // 30,000 ms deadline; each poll may wait up to 500 ms, so the loop can run up to one poll
      // past it.
      long end = System.currentTimeMillis() + 30_000;
      while (System.currentTimeMillis() < end) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
          JsonNode event = MAPPER.readTree(record.value());
          // The predicate gets the parsed payload, while the whole event, with eventType, is what
          // gets returned.
          JsonNode payload = MAPPER.readTree(event.get("payload").asText());
          // path makes a payload without clientCode compare as an empty string instead of
          // throwing.
          if (payload.path("clientCode").asText().equals(clientCode) && matches.test(payload)) {
            return event;
          }
        }
      }
    }
    // Reached only when the deadline passes with no match; try-with-resources has already closed
    // the consumer.
    throw new AssertionError("no event for " + clientCode + " on " + topic);
  }
}
