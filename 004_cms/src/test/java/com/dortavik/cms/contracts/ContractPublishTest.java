/*
 * Verifies the Kafka records the service emits. Activating a PRIME contract produces a
 * CONTRACT_ACTIVATED record keyed by client and service, and a custom-field update produces a
 * billing update on a PRIME or zoom topic. Each test drives the service over HTTP. find then reads
 * the topic directly with its own consumer, starting from the earliest offset, until a predicate
 * matches or 15 seconds pass. Reading starts at the beginning, so the predicates match on this
 * test's own codes.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;
import org.springframework.http.HttpMethod;

/** Contract activation to the collections topic, contract updates to prime or zoom billing. */
public class ContractPublishTest extends ContractFixture {

  /** Reads the topic from the start until a record matches (bounded wait). */
  private static ConsumerRecord<String, String> find(String topic, Predicate<ConsumerRecord<String, String>> match) {
    Properties settings = new Properties();
    // The broker port is Kafka's default 9092, shifted by OFFSET from the base class.
    settings.put("bootstrap.servers", "127.0.0.1:" + (9092 + OFFSET));
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(settings, new StringDeserializer(),
        new StringDeserializer())) {
      // The consumer uses explicit partition assignment instead of subscribe, so no group.id is
      // needed and seekToBeginning acts at once on every partition.
      consumer.assign(consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition()))
          .collect(Collectors.toList()));
      consumer.seekToBeginning(consumer.assignment());
      // The 15-second deadline is checked between polls of up to 500 ms each, so a search that
      // finds nothing returns null after roughly that long.
      long until = System.currentTimeMillis() + 15_000;
      while (System.currentTimeMillis() < until) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
          if (match.test(record)) {
            return record;
          }
        }
      }
    }
    // null means nothing matched before the deadline; callers assert that the record is not null.
    return null;
  }

  private static String header(ConsumerRecord<String, String> record, String key) {
    // lastHeader returns the most recent value for the key, and the bytes are decoded with the
    // platform default charset.
    return new String(record.headers().lastHeader(key).value());
  }

  @Test
  public void activationGoesToCollectionsAndCustomFieldUpdateToPrimeBilling() {
    String code = activePrimeContract();
    // Contract codes have the form CON-<client>-P001, so the second dash-separated part is the
    // client code.
    String client = code.split("-")[1];
    ConsumerRecord<String, String> activated = find("cms-collections-notification",
        r -> (client + "-PRIME").equals(r.key()));
    assertThat(activated).isNotNull();
    assertThat(header(activated, "payload_type")).isEqualTo("CONTRACT_ACTIVATED");

    // updateBody from ContractUpdateTest appends a custom-field attribute to the stored contract
    // before the PUT.
    call(HttpMethod.PUT, "/clientcontracts/" + code, "maker", ContractUpdateTest.updateBody(contract(code),
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME", "PO_NUMBER"), "Business", "PRIME");
    // The PRIME update is matched by finding the contract code anywhere in the value, not by the
    // record key.
    ConsumerRecord<String, String> update = find("PRIME_TRIP_BOOK_UPDATE", r -> r.value().contains(code));
    assertThat(update).isNotNull();
    assertThat(update.value()).contains("PO_NUMBER");
    assertThat(header(update, "producer")).isEqualTo("CMS");
  }

  @Test
  public void zoomContractCustomFieldUpdateGoesToZoomBilling() {
    String code = createContract("ZOOM_CORPORATE", contractBody(createClient("ZOOM_CORPORATE"), -1, 100,
        "CN_MOVEMENT_TYPE", "FORWARD", "FALLBACK_TO_STD_RATE", "NO"));
    approve(code);
    call(HttpMethod.PUT, "/clientcontracts/" + code, "maker", ContractUpdateTest.updateBody(contract(code),
        "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_NAME", "INVOICE_NO"), "Business", "ZOOM_CORPORATE");
    ConsumerRecord<String, String> update = find("cms-zoom-billing", r -> code.equals(r.key()));
    assertThat(update).isNotNull();
    // The zoom billing record is expected on partition zero.
    assertThat(update.partition()).isZero();
    assertThat(header(update, "payload_type")).isEqualTo("CONTRACT_CUSTOM_FIELDS_UPDATE");
    assertThat(update.value()).contains("INVOICE_NO");
  }
}
