/*
 * Holds the fields of a request for duplicating VAS contracts, bound from JSON by Jackson. It has
 * no behavior of its own.
 */
package com.dortavik.cms.dtos;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.joda.ser.DateTimeSerializer;
import com.dortavik.cms.utils.CMSDateTimeDeserializer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.joda.time.DateTime;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString.
 */
@Data
public class VasDuplicateRequestDTO {

  private List<String> contractCodes;

  private Collection<String> attributeKeysToBeDeleted;

  /**
   * Reading uses the project's CMSDateTimeDeserializer, while writing uses the Joda module's
   * DateTimeSerializer.
   */
  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime activationTimestamp;

  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime expiryTimestamp;

  private List<ClientContractAttributeDTO> attributesToBeAdded;

  /**
   * These are Boolean wrappers, so they stay null when the JSON omits them.
   */
  private Boolean leaveOriginalContractExpiryIntact;

  private List<String> updatedVasFields;

  private Map<String, String> approvalDocument;

  private Boolean ignoreNonActiveSourceContract;

  private String serviceType;

  private String serviceCategory;
}
