/*
 * Turns a change to a client contract into a billing event. The injected composer compares the new
 * and old contract DTOs and builds a payload. That payload goes through the shared billing
 * producer client, along with the configured authorization key and the CMS producer tag.
 * Publishing is best effort, and failures are only logged.
 */
package com.dortavik.cms.event.publish.impl;

import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.event.compose.Composer;
import com.dortavik.cms.event.publish.Publisher;
import com.dortavik.prime.billing.constants.EventProducer;
import com.dortavik.prime.billing.constants.EventTopic;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import com.dortavik.prime.billing.producer.BillingProducerClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("legacyContractUpdatePublisher")
public class ContractUpdatePublisher implements Publisher<ClientContractDTO> {

  private static final Logger log = LoggerFactory.getLogger(ContractUpdatePublisher.class);

  /**
   * Read from configuration when the bean is created, and passed with every send.
   */
  @Value("${prime.billing.publish.authorization-key}")
  private String authorizationKey;

  @Autowired
  @Qualifier("contractUpdatePayloadComposer")
  private Composer<ClientContractDTO, ContractUpdatePayload> composer;

  @Override
  public void compareAndPublish(ClientContractDTO newDTO, ClientContractDTO oldDTO) {

    // A null payload means there is nothing to publish
    ContractUpdatePayload payload = composer.compose(newDTO, oldDTO);
    if (payload == null) return;

    // Fetched on each call from a static accessor instead of being injected.
    BillingProducerClient client = BillingProducerClient._getInstance();
    try {
      log.info("Queuing contract update payload to billing topic. Payload - {}", payload.toString());
      client.send(EventTopic.PRIME_TRIP_BOOK_UPDATE, payload, authorizationKey,
          EventProducer.CMS);
    } catch (Exception e) {
      // Exceptions are not rethrown, so the caller carries on whether or not the send succeeded.
      log.info("Exception occoured while publishing contract update for billing. Error - {}", e);
    }
  }
}
