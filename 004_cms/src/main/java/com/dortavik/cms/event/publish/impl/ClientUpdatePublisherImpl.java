/*
 * Turns client and contract changes into payloads through two composers. Each serialized payload
 * is wrapped in a CMS_CLIENT_UPSERT EventPayload and sent as JSON to one of three configured Kafka
 * topics, for zoom, zoom-book and sales-playbook. A null or empty composer result skips that
 * publication. Serialization and send errors are logged, not thrown, so callers continue after a
 * failed publish.
 */
package com.dortavik.cms.event.publish.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.dtos.ClientCreateUpdateSpocDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.event.compose.ClientUpdateComposer;
import com.dortavik.cms.event.compose.FranchiseClientCreateComposer;
import com.dortavik.cms.event.publish.ClientUpdatePublisher;
import com.dortavik.finance.zoom.dto.ClientCreateUpdateDTO;
import com.dortavik.finance.zoom.dto.EventPayload;
import com.dortavik.finance.zoom.dto.FranchiseClientCreateDTO;
import com.dortavik.finance.zoom.enums.ZoomEventType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ClientUpdatePublisherImpl implements ClientUpdatePublisher {

  private static final Logger log = LoggerFactory.getLogger(ClientUpdatePublisherImpl.class);

  @Autowired
  private ClientUpdateComposer zoomPayloadComposer;

  @Autowired
  private FranchiseClientCreateComposer franchiseClientPayloadComposer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private KafkaTemplate kafkaTemplate;

  @Value("${compass-to-zoom.notification.topic}")
  private String compassToZoomNotificationTopic;

  @Value("${compass-to-zoom-book.notification.topic}")
  private String compassToZoomBookNotificationTopic;

  @Value("${compass-to-sales-playbook.notification.topic}")
  private String compassToSalesPlaybookNotificationTopic;

  @Override
  @Transactional(noRollbackFor = Exception.class)
  public void publishContractChange(ClientContract newContract) {
    log.info("Preparing client update payload as per contract change..");
    // One contract change can produce up to two events, one to zoom and one to zoom-book, and each
    // is skipped on its own when its composer returns null.
    ClientCreateUpdateDTO clientCreateUpdateDTO = zoomPayloadComposer.compose(newContract);

    if (clientCreateUpdateDTO != null) {
      publishToZoom(clientCreateUpdateDTO);
    } else {
      log.info("Not a valid contract change for publication to zoom. Skipping...");
    }

    FranchiseClientCreateDTO franchiseClientCreateDTO =
        franchiseClientPayloadComposer.compose(newContract);
    if (franchiseClientCreateDTO != null) {
      publishToZoomBook(franchiseClientCreateDTO);
    } else {
      log.info("Not a valid contract change for publication to zoombook/pg. Skipping ...");
    }
  }

  private void publishClientSpocChange(Client client) {
    ClientCreateUpdateSpocDTO clientCreateUpdateSpocDTO =
        zoomPayloadComposer.composeSpocDTO(client);
    // composeSpocDTO must return a DTO with a non-null spoc map; an empty map means nothing to
    // send.
    if (CollectionUtils.isEmpty(clientCreateUpdateSpocDTO.getClientSpocTypeMap().keySet())) {
      log.info("Not a valid change for publication. Skipping...");
      return;
    }
    publishToSalesPlaybook(clientCreateUpdateSpocDTO);
  }

  @Override
  public void publishClientChange(Client client) {
    log.info("Preparing client update payload as per client {} change.", client.getCode());
    // The spoc publication runs first and on its own, so an empty zoom list below still leaves the
    // sales-playbook event sent.
    publishClientSpocChange(client);

    List<ClientCreateUpdateDTO> clientCreateUpdateDTOs = zoomPayloadComposer.compose(client);
    if(CollectionUtils.isEmpty(clientCreateUpdateDTOs)) {
      log.info("Not a valid change for publication. Skipping...");
      return;
    }
    // Each composed DTO becomes a separate zoom event.
    clientCreateUpdateDTOs.forEach(this::publishToZoom);
  }

  @Override
  public void publishClientContractChange(Client client, ClientContract cc) {
    log.info("Preparing client update payload as per client change for client {}", client.getCode());
    // This result is published without a null check, unlike the contract path.
    ClientCreateUpdateDTO clientCreateUpdateDTO = zoomPayloadComposer.preparePayload(client, cc);
    log.info("Prepared client update payload as per client change for client {}", client.getCode());
    publishToZoom(clientCreateUpdateDTO);
  }

  @Override
  public void publishCompassToZoombookEvents(List<String> clientCodes) {
    // Sends an event carrying only the client code, with no composer check, one per code; an empty
    // list sends nothing.
    for (String clientCode : clientCodes) {
      log.info("Force Publishing Franchise Client contract activation event to Zoombook {}",
          clientCode);
      FranchiseClientCreateDTO franchiseClientCreateDTO = new FranchiseClientCreateDTO();
      franchiseClientCreateDTO.setClientCode(clientCode);
      publishToZoomBook(franchiseClientCreateDTO);
    }
  }

  private void publishToZoom(ClientCreateUpdateDTO dto) {
    try {
      EventPayload eventPayload = new EventPayload();
      eventPayload.setEventType(ZoomEventType.CMS_CLIENT_UPSERT);
      // The DTO JSON is embedded as a string field in the envelope, so consumers must decode the
      // payload twice.
      String payload = objectMapper.writeValueAsString(dto);
      eventPayload.setPayload(payload);
      log.info("Pushing ClientCreateUpdate payload for client {} to kafka: {}", dto.getClientCode(),
          payload);
      String eventPayloadString = objectMapper.writeValueAsString(eventPayload);
      try {
        log.info("Client create update dto to be pushed to ZT = {}", eventPayloadString);
        // KafkaTemplate.send is asynchronous, so this catch sees only exceptions thrown while
        // submitting, not delivery failures.
        kafkaTemplate.send(compassToZoomNotificationTopic, eventPayloadString);
      } catch (Exception e) {
        log.error("Failed to push Client Create/Update payload to zoom for client {} : Ex - {}",
            dto.getClientCode(), e);
      }
      // This line is logged even when the send above threw.
      log.info("Pushed ClientCreateUpdate payload for client {} to kafka", dto.getClientCode());
    } catch (JsonProcessingException e) {
      log.error("Exception while processing Client Create/Update payload. Ex - {}", e);
    }
  }

  private void publishToZoomBook(FranchiseClientCreateDTO dto) {
    try {
      EventPayload eventPayload = new EventPayload();
      // All three topics share this event type, so the topic alone tells consumers which
      // destination the event is for.
      eventPayload.setEventType(ZoomEventType.CMS_CLIENT_UPSERT);
      String payload = objectMapper.writeValueAsString(dto);
      eventPayload.setPayload(payload);
      log.info("Pushing ClientCreateUpdate payload to kafka: {}", payload);
      String eventPayloadString = objectMapper.writeValueAsString(eventPayload);
      try {
        kafkaTemplate.send(compassToZoomBookNotificationTopic, eventPayloadString);
      } catch (Exception e) {
        log.error("Failed to push Franchise Client payload to zoom-book/pg topic: {}", e);
      }
    } catch (JsonProcessingException e) {
      log.error("Exception while processing Franchise Client payload: {}", e);
    }
  }

  /**
   * Same envelope and error handling as the zoom path, sent to the sales-playbook topic.
   */
  private void publishToSalesPlaybook(ClientCreateUpdateSpocDTO dto) {
    try {
      EventPayload eventPayload = new EventPayload();
      eventPayload.setEventType(ZoomEventType.CMS_CLIENT_UPSERT);
      String payload = objectMapper.writeValueAsString(dto);
      eventPayload.setPayload(payload);
      log.info("Pushing ClientCreateUpdateSpoc payload for client {} to kafka: {}",
          dto.getClientCode(), payload);
      // Serialization failures of either the DTO or the envelope land in the outer catch, and
      // nothing is sent.
      String eventPayloadString = objectMapper.writeValueAsString(eventPayload);
      try {
        kafkaTemplate.send(compassToSalesPlaybookNotificationTopic, eventPayloadString);
      } catch (Exception e) {
        log.error("Failed to push Client payload to sales-playbook topic: {}", e);
      }
    } catch (JsonProcessingException e) {
      log.error("Exception while processing Client payload: {}", e);
    }
  }
}
