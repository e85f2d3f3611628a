/*
 * Receives records from the lane-import topic and dispatches each one to a handler chosen by the
 * value of its payload-type header. Handlers add themselves through register, keyed by that header
 * value. Any exception during dispatch is logged as a warning and swallowed, so the listener
 * carries on with the next record.
 */
package com.dortavik.cms.event.consume;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.utils.StringConstants;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service("defaultEventConsumer")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class BaseEventConsumer implements HandlerRegistry {

  private static final Logger log = LoggerFactory.getLogger(BaseEventConsumer.class);

  /**
   * Static, so registrations are shared by every instance; registering a second handler under the
   * same key replaces the first.
   */
  private static Map<String, ConsumerHandler> eventNameToHandler = new HashMap<>(0);

  private final ObjectMapper objectMapper;
  private final KafkaTemplate<String, String> kafkaTemplate;

  @Override
  public void register(ConsumerHandler consumerHandler, String payloadClass) {
    eventNameToHandler.put(payloadClass, consumerHandler);
  }

  @KafkaListener(topics = "${lane.import.internal.topic}", groupId = "${group.id.config}")
  public void onMessage(final ConsumerRecord<String, String> data) {
    try {
      doProcessMessage(data);
    } catch (Exception e) {
      log.warn("Process Message Exception for payload {} e -> {}", data.value(), e);
    }
  }

  // The payload type header selects the registered handler for the record.
  private void doProcessMessage(ConsumerRecord<String, String> data) {
    RecordHeaders headers = (RecordHeaders) data.headers();
    // Only the first header with this key is used, and its bytes are decoded with the platform
    // default charset.
    String handlerClass = new String(
        headers
            .headers(StringConstants.PAYLOAD_TYPE_HEADER_KEY.getName())
            .iterator()
            .next()
            .value());

    // The handler receives the raw record value and its partition.
    eventNameToHandler.get(handlerClass).handle(data.value(), data.partition());
  }
}
