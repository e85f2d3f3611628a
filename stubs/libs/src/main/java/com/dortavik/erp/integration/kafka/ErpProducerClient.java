// Stand-in for the ERP integration library: publishes ERP XML events to Kafka with the service's KafkaTemplate.
package com.dortavik.erp.integration.kafka;

import com.dortavik.erp.integration.dto.XMLDto;
import com.dortavik.erp.integration.utils.EventPayload;
import com.dortavik.erp.integration.utils.EventProducer;
import com.dortavik.erp.integration.utils.EventTopic;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * Singleton reached through _getInstance(); Spring creates it (package is component-scanned). The
 * record goes to the topic named like the EventTopic, keyed by key, the XML as value, with headers
 * "producer", "payload_type" and "authorization".
 */
@Component
public class ErpProducerClient {

  private static volatile ErpProducerClient instance;

  private final KafkaTemplate kafkaTemplate;

  public ErpProducerClient(KafkaTemplate kafkaTemplate) {
    this.kafkaTemplate = kafkaTemplate;
    instance = this;
  }

  public static ErpProducerClient _getInstance() {
    if (instance == null) {
      throw new IllegalStateException("ErpProducerClient is not initialised by Spring yet");
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  public void send(EventTopic topic, XMLDto xml, String key, EventProducer producer,
      EventPayload payloadType, String authorizationKey) {
    RecordHeaders headers = new RecordHeaders();
    headers.add(new RecordHeader("producer", producer.name().getBytes(StandardCharsets.UTF_8)));
    headers.add(new RecordHeader("payload_type", payloadType.name().getBytes(StandardCharsets.UTF_8)));
    if (authorizationKey != null) {
      headers.add(new RecordHeader("authorization", authorizationKey.getBytes(StandardCharsets.UTF_8)));
    }
    kafkaTemplate.send(new ProducerRecord<String, String>(topic.name(), null, key, xml.getXmlString(), headers));
  }
}
