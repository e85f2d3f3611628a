/*
 * Decides whether a contract change is worth publishing and, if it is, sends it to billing over
 * one of two channels chosen by the contract's service type; it also sends contract-activation
 * notices to a collections topic. compareAndPublish first calls isUpdated, which groups each
 * contract's attributes by name and compares the required-document names and three families of
 * custom-field attributes. The Zoom-family service types get a payload serialized to JSON and sent
 * through KafkaTemplate, and every other type goes through BillingProducerClient. Publish errors
 * are logged and never rethrown, so callers cannot tell that a send failed.
 */
package com.dortavik.cms.event.publish.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.dtos.ClientBusinessTypeDTO;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.event.compose.ContractUpdateComposer;
import com.dortavik.cms.event.publish.ContractUpdatePublisher;
import com.dortavik.prime.billing.constants.EventProducer;
import com.dortavik.prime.billing.constants.EventTopic;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import com.dortavik.prime.billing.producer.BillingProducerClient;
import com.dortavik.zoom.billing.dto.ZoomContractUpdatePayload;
import com.dortavik.zoom.billing.enums.CmsEventName;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service("contractUpdatePublisher")
public class ContractUpdatePublisherImpl implements ContractUpdatePublisher<ClientContractDTO> {

  private static final Logger log = LoggerFactory.getLogger(ContractUpdatePublisherImpl.class);
  /**
   * Header key carried on every Kafka record built here, so consumers can tell the event kind
   * without parsing the body.
   */
  public static final String PAYLOAD_TYPE_HEADER_KEY = "payload_type";

  /**
   * Passed with every prime billing send.
   */
  @Value("${prime.billing.publish.authorization-key}")
  private String authorizationKey;

  @Autowired
  private KafkaTemplate kafkaTemplate;

  /**
   * Topic for the Zoom-family contract updates in compareAndPublish.
   */
  @Value("${cms.zoom-billing.topic}")
  private String cmsZoomBillingTopic;

  /**
   * Topic used only by sendContractActiveNotification.
   */
  @Value("${cms.collections.notification.topic}")
  private String cmsToCollectionsNotificationTopic;

  /**
   * The two composers turn an old/new contract pair into the payload for each billing channel; the
   * qualifiers pick which implementation is injected.
   */
  @Autowired
  @Qualifier("primeContractUpdatePayloadComposer")
  private ContractUpdateComposer<ClientContractDTO, ContractUpdatePayload>
      primeContractUpdatePayloadComposer;

  @Autowired
  @Qualifier("zoomContractUpdatePayloadComposer")
  private ContractUpdateComposer<ClientContractDTO, ZoomContractUpdatePayload>
      zoomContractUpdatePayloadComposer;

  @Override
  public void compareAndPublish(ClientContractDTO newDTO, ClientContractDTO oldDTO,
      Map<String, Long> forceExpiredRoutes) {

    // Skips publishing only when no tracked attribute changed and there are no force-expired
    // routes; a null map counts as empty here.
    if (!isUpdated(newDTO, oldDTO) && CollectionUtils.isEmpty(forceExpiredRoutes)) {
      return;
    }
    switch (newDTO.getServiceType()) {
      case ZOOM_CORPORATE:
      case DORTAVIK_AIR:
      case ZOOM_FRANCHISE:
      case ZOOM_RETAIL:
        // The Zoom composer gets a fresh empty map, so forceExpiredRoutes reaches only the prime
        // payload.
        ZoomContractUpdatePayload zoomContractUpdatePayload =
            zoomContractUpdatePayloadComposer.compose(newDTO, oldDTO, new HashMap<>());
        ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
          RecordHeaders headers = new RecordHeaders();
          headers.add(new RecordHeader(PAYLOAD_TYPE_HEADER_KEY,
              CmsEventName.CONTRACT_CUSTOM_FIELDS_UPDATE.name().getBytes()));
          // Every Zoom record goes to partition 0 of the topic and is keyed by contract code.
          ProducerRecord<String, String> record =
              new ProducerRecord<>(cmsZoomBillingTopic, 0,
                  zoomContractUpdatePayload.getContractCode(),
                  om.writeValueAsString(zoomContractUpdatePayload), headers);
          log.info(
              "Queuing contract update zoomContractUpdatePayload to Zoom billing topic. Payload - {}",
              zoomContractUpdatePayload.toString());
          // send hands the record off without waiting for the broker, so the catch below only sees
          // errors from building or handing off the record, such as a JSON serialization failure.
          kafkaTemplate.send(record);
        } catch (Exception e) {
          log.info(
              "Exception occoured while publishing contract update for Zoom billing. Error - {}",
              ExceptionUtils.getStackTrace(e));
        }
        break;
      default:
        ContractUpdatePayload primeContractUpdatePayload =
            primeContractUpdatePayloadComposer.compose(newDTO, oldDTO, forceExpiredRoutes);
        // A shared client obtained from a static accessor rather than an injected bean.
        BillingProducerClient client = BillingProducerClient._getInstance();
        try {
          log.info(
              "Queuing contract update primeContractUpdatePayload to prime billing topic. Payload - {}",
              primeContractUpdatePayload.toString());
          // Prime updates all go to the trip-book-update topic, tagged with CMS as producer and
          // authorised by the configured key.
          client.send(EventTopic.PRIME_TRIP_BOOK_UPDATE, primeContractUpdatePayload,
              authorizationKey, EventProducer.CMS);
        } catch (Exception e) {
          log.info(
              "Exception occoured while publishing contract update for prime billing. Error - {}",
              ExceptionUtils.getStackTrace(e));
        }
        break;
    }
  }

  @Override
  public void sendContractActiveNotification(ClientBusinessTypeDTO payload) {
    ObjectMapper om = new ObjectMapper();
    om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    try {
      RecordHeaders headers = new RecordHeaders();
      headers.add(new RecordHeader(PAYLOAD_TYPE_HEADER_KEY, "CONTRACT_ACTIVATED".getBytes()));
      // The record key joins client code and service type name with a dash, so client code C1 with
      // a service type named X gives key C1-X; a null client code or service type raises an
      // exception that the catch logs.
      ProducerRecord<String, String> record =
          new ProducerRecord<>(cmsToCollectionsNotificationTopic, 0,
              payload.getClientCode().concat("-").concat(payload.getServiceType().name()),
              om.writeValueAsString(payload), headers);
      log.info("Queuing contract activation to Collections. Payload - {}", payload.toString());
      kafkaTemplate.send(record);
    } catch (Exception e) {
      log.info("Exception occoured while publishing contract update for Collections. Error - {}",
          ExceptionUtils.getStackTrace(e));
    }
  }

  @Override
  public boolean isUpdated(ClientContractDTO newDto, ClientContractDTO oldDto) {
    // Multimaps keep every attribute that shares a name, in the order the contract lists them,
    // because array fields repeat the same name once per entry.
    MultiValueMap<String, ClientContractAttributeDTO> newAttributeMultiMap =
        new LinkedMultiValueMap<>();
    MultiValueMap<String, ClientContractAttributeDTO> oldAttributeMultiMap =
        new LinkedMultiValueMap<>();

    newDto.getAttributes().forEach(att -> newAttributeMultiMap.add(att.getName(), att));
    oldDto.getAttributes().forEach(att -> oldAttributeMultiMap.add(att.getName(), att));

    // The checks run in order and stop at the first one that reports a change.
    return isDocumentRequiredUpdated(newAttributeMultiMap, oldAttributeMultiMap) || isPodFieldUpdated(
        newAttributeMultiMap, oldAttributeMultiMap) || isClientFieldUpdated(newAttributeMultiMap,
        oldAttributeMultiMap) || isZoomClientFieldUpdated(newAttributeMultiMap,
        oldAttributeMultiMap);
  }

  /**
   * Reports a change when the document-name key appears on only one side, or when the ordered name
   * lists differ. Order is not normalized here: new [A, B] against old [B, A] counts as updated.
   */
  private boolean isDocumentRequiredUpdated(MultiValueMap<String, ClientContractAttributeDTO> newAttributeMultiMap,
      MultiValueMap<String, ClientContractAttributeDTO> oldAttributeMultiMap) {
    if (newAttributeMultiMap.containsKey("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME")) {

      if (!oldAttributeMultiMap.containsKey("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME")) {
        return true;
      }

      List<String> oldDocumentNames = Lists.newArrayList();
      List<String> newDocumentNames = Lists.newArrayList();

      newAttributeMultiMap.get("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME")
          .forEach(doc -> newDocumentNames.add(doc.getValue()));
      oldAttributeMultiMap.get("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME")
          .forEach(doc -> oldDocumentNames.add(doc.getValue()));

      return !newDocumentNames.equals(oldDocumentNames);

    } else {
      return oldAttributeMultiMap.containsKey("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME");
    }
  }

  /**
   * Compares the four parallel attribute arrays that describe custom POD fields.
   */
  private boolean isPodFieldUpdated(
      MultiValueMap<String, ClientContractAttributeDTO> newAttributeMultiMap,
      MultiValueMap<String, ClientContractAttributeDTO> oldAttributeMultiMap) {
    return isCustomFieldUpdated(newAttributeMultiMap, oldAttributeMultiMap,
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME", "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_TYPE",
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_VALUE",
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|USER_CREATED_OPTIONS");
  }

  /**
   * Compares the four parallel attribute arrays that describe client custom fields.
   */
  private boolean isClientFieldUpdated(
      MultiValueMap<String, ClientContractAttributeDTO> newAttributeMultiMap,
      MultiValueMap<String, ClientContractAttributeDTO> oldAttributeMultiMap) {
    return isCustomFieldUpdated(newAttributeMultiMap, oldAttributeMultiMap,
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME", "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_TYPE",
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_VALUE",
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS");
  }

  /**
   * Compares the four parallel attribute arrays that describe Zoom client custom fields.
   */
  private boolean isZoomClientFieldUpdated(
      MultiValueMap<String, ClientContractAttributeDTO> newAttributeMultiMap,
      MultiValueMap<String, ClientContractAttributeDTO> oldAttributeMultiMap) {
    return isCustomFieldUpdated(newAttributeMultiMap, oldAttributeMultiMap,
        "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_NAME", "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_TYPE",
        "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_VALUE",
        "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS");
  }

  /**
   * Each custom field is spread across four attribute names, and a change in any single one of
   * them counts as an update for the whole field set.
   */
  private boolean isCustomFieldUpdated(
      MultiValueMap<String, ClientContractAttributeDTO> newAttributeMultiMap,
      MultiValueMap<String, ClientContractAttributeDTO> oldAttributeMultiMap,
      String nameAttribute, String inputTypeAttribute, String valueAttribute,
      String dropdownValueAttribute) {

    return attributesUpdated(newAttributeMultiMap.get(nameAttribute),
        oldAttributeMultiMap.get(nameAttribute)) ||
        attributesUpdated(newAttributeMultiMap.get(inputTypeAttribute),
            oldAttributeMultiMap.get(inputTypeAttribute)) ||
        attributesUpdated(newAttributeMultiMap.get(valueAttribute),
            oldAttributeMultiMap.get(valueAttribute)) ||
        attributesUpdated(newAttributeMultiMap.get(dropdownValueAttribute),
            oldAttributeMultiMap.get(dropdownValueAttribute));

  }

  /**
   * A missing key gives null, which is treated the same as an empty list, so two absent sides mean
   * unchanged.
   */
  private boolean attributesUpdated(List<ClientContractAttributeDTO> newAttributes,
      List<ClientContractAttributeDTO> oldAttributes) {
    if (CollectionUtils.isEmpty(newAttributes)) {
      return !CollectionUtils.isEmpty(oldAttributes);
    } else if (CollectionUtils.isEmpty(oldAttributes)) {
      return true;
    }

    // A different entry count is a change without comparing contents.
    if (oldAttributes.size() != newAttributes.size()) {
      return true;
    }

    // These sort the multimap's own lists in place, so comparison ignores arrival order. For
    // example, new [B seq 2, A seq 1] against old [A seq 1, B seq 2] both become [A, B] and report
    // no change.
    newAttributes.sort(Comparator.comparing(ClientContractAttributeDTO::getSequence));
    oldAttributes.sort(Comparator.comparing(ClientContractAttributeDTO::getSequence));

    for (int i = 0; i < newAttributes.size(); i++) {
      // After sorting, entries are paired by position, so the first mismatch in name, value or
      // sequence ends the loop with true.
      if (!equals(newAttributes.get(i), oldAttributes.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Name, value and sequence must be non-null on the new attribute, or a NullPointerException
   * follows; a null on the old side simply compares unequal.
   */
  private boolean equals(ClientContractAttributeDTO newAttribute,
      ClientContractAttributeDTO oldAttribute) {
    return newAttribute.getName().equals(oldAttribute.getName()) &&
        newAttribute.getValue().equals(oldAttribute.getValue()) &&
        newAttribute.getSequence().equals(oldAttribute.getSequence());
  }
}
