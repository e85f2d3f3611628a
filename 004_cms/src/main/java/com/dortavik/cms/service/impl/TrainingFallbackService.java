/*
 * Keeps one stored JSON response per fallback type and hands it back as an object, but only when
 * the docker profile is "training" and the service type is not ZOOM_RETAIL. upsertFallbackResponse
 * serializes the given object and saves it under its type. Before saving, it rewrites contract and
 * lane payloads to the fixed training codes. getLane and getContract accept only those fixed
 * codes, so what they return is whatever was last upserted for that type.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mongo.TrainingFallbackResponse;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.TrainingFallbackResponseRepository;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TrainingFallbackService {

  /**
   * Compared case-insensitively with "training". Any other value makes getResponse, getLane and
   * getContract return null.
   */
  @Value("${docker.profile.active}")
  private String dockerProfile;
  private final ObjectMapper objectMapper;
  private final TrainingFallbackResponseRepository fallbackResponseRepository;
  private static final String dockerProfileTraining = "training";
  private static final String trainingFallbackContractCode = "CON-SAMPL-T001";
  private static final String trainingFallbackLaneCode = "R-ZT-SAMPL-T001-LT0001";

  /**
   * Returns null in three cases: the profile or service type rules it out, no document is stored
   * for the type, or the stored JSON cannot be read as classType. Callers must handle null.
   */
  public <T> T getResponse(
      TrainingFallbackResponse.FallbackResponseType type, String serviceType, Class<T> classType) {
    // A null serviceType passes this check, because equalsIgnoreCase(null) is false. A profile of
    // "Training" with "ZOOM_CORPORATE" goes on to the lookup.
    if (!dockerProfileTraining.equalsIgnoreCase(dockerProfile)
        || ServiceType.ZOOM_RETAIL.name().equalsIgnoreCase(serviceType)) {
      return null;
    }
    TrainingFallbackResponse response = fallbackResponseRepository.findByType(type);
    if (response == null) {
      log.info("No fallback response found for type {}", type);
      return null;
    }
    try {
      return objectMapper.readValue(response.getResponse(), classType);
    } catch (IOException e) {
      log.error("Could not transform string to object. Error {}", ExceptionUtils.getFullStackTrace(e));
    }
    return null;
  }

  public TrainingFallbackResponse upsertFallbackResponse(
      TrainingFallbackResponse.FallbackResponseType type, Object object) {
    // Reusing the document found for the type makes save replace that type's payload instead of
    // adding a second document.
    TrainingFallbackResponse response = fallbackResponseRepository.findByType(type);
    if (response == null) {
      response = new TrainingFallbackResponse();
      response.setType(type);
    }
    try {
      String objectString = objectMapper.writeValueAsString(object);
      // After this step, a stored lane's clientContractCode equals the fixed contract code, so
      // lane and contract stay linked in training data.
      objectString = updateContractOrLaneCode(type, objectString);
      response.setResponse(objectString);
    } catch (JsonProcessingException e) {
      log.error("Could not transform object to string. Error {}", ExceptionUtils.getFullStackTrace(e));
      // Unlike getResponse, which logs and returns null, a failure here reaches the caller as
      // CMSException.
      throw new CMSException("Could not transform object to string");
    }
    return fallbackResponseRepository.save(response);
  }

  /**
   * Contract and lane payloads round-trip through their DTOs to overwrite the codes. Other types
   * come back unchanged. Any read or write failure becomes CMSException.
   */
  private String updateContractOrLaneCode(TrainingFallbackResponse.FallbackResponseType type, String objectString) {
    try {
      if (TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT.equals(type)) {
        ClientContractDTO clientContractDTO = objectMapper.readValue(objectString, ClientContractDTO.class);
        clientContractDTO.setCode(trainingFallbackContractCode);
        return objectMapper.writeValueAsString(clientContractDTO);
      } else if (TrainingFallbackResponse.FallbackResponseType.ZOOM_LANE.equals(type)) {
        ZoomLaneDTO zoomLaneDTO = objectMapper.readValue(objectString, ZoomLaneDTO.class);
        zoomLaneDTO.setCode(trainingFallbackLaneCode);
        zoomLaneDTO.setClientContractCode(trainingFallbackContractCode);
        return objectMapper.writeValueAsString(zoomLaneDTO);
      }
      return objectString;
    } catch (Exception e) {
      log.error("Could not parse string to dto. Exception {}", ExceptionUtils.getFullStackTrace(e));
      throw new CMSException("Failed parsing string to dto");
    }
  }

  public List<TrainingFallbackResponse> get() {
    return fallbackResponseRepository.findAll();
  }

  /**
   * Any other lane code gives null without a lookup. ZOOM_CORPORATE is passed so that only the
   * profile check can block the result.
   */
  public ZoomLaneDTO getLane(String laneCode) {
    if (trainingFallbackLaneCode.equalsIgnoreCase(laneCode)) {
      return getResponse(TrainingFallbackResponse.FallbackResponseType.ZOOM_LANE, ServiceType.ZOOM_CORPORATE.name(), ZoomLaneDTO.class);
    }
    return null;
  }

  public ClientContractDTO getContract(String code) {
    if (trainingFallbackContractCode.equalsIgnoreCase(code)) {
      return getResponse(TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT, ServiceType.ZOOM_CORPORATE.name(), ClientContractDTO.class);
    }
    return null;
  }

  @ConstructorProperties({"objectMapper", "fallbackResponseRepository"})
  @Autowired
  public TrainingFallbackService(
      final ObjectMapper objectMapper, final TrainingFallbackResponseRepository fallbackResponseRepository) {
    this.objectMapper = objectMapper;
    this.fallbackResponseRepository = fallbackResponseRepository;
  }
}
