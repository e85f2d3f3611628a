// Stand-in for the prime billing library: publishes billing events to Kafka with the service's KafkaTemplate.
package com.dortavik.prime.billing.producer;

import com.dortavik.prime.billing.constants.EventProducer;
import com.dortavik.prime.billing.constants.EventTopic;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * Singleton reached through _getInstance(); Spring creates it (package is component-scanned). Each
 * event goes to the topic named like the EventTopic, as JSON, with headers "producer" and
 * "authorization".
 */
@Component
public class BillingProducerClient {

  private static volatile BillingProducerClient instance;

  private final KafkaTemplate kafkaTemplate;
  private final ObjectMapper objectMapper = new ObjectMapper();

  public BillingProducerClient(KafkaTemplate kafkaTemplate) {
    this.kafkaTemplate = kafkaTemplate;
    instance = this;
  }

  public static BillingProducerClient _getInstance() {
    if (instance == null) {
      throw new IllegalStateException("BillingProducerClient is not initialised by Spring yet");
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  public void send(EventTopic topic, Object payload, String authorizationKey, EventProducer producer)
      throws JsonProcessingException {
    RecordHeaders headers = new RecordHeaders();
    headers.add(new RecordHeader("producer", producer.name().getBytes(StandardCharsets.UTF_8)));
    if (authorizationKey != null) {
      headers.add(new RecordHeader("authorization", authorizationKey.getBytes(StandardCharsets.UTF_8)));
    }
    kafkaTemplate.send(new ProducerRecord<String, String>(topic.name(), null, null,
        objectMapper.writeValueAsString(payload), headers));
  }
}
