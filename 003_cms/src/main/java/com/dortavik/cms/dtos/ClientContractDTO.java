/*
 * Holds one client contract's fields as a mutable bean that Jackson can build and write, with
 * Lombok generating the builder, both constructors, getters, setters and toString. Its date fields
 * are Joda DateTime values read with CMSDateTimeDeserializer and written with Jackson's Joda
 * DateTimeSerializer, and several fields carry @NotBlank with the message shown.
 */
package com.dortavik.cms.dtos;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.joda.ser.DateTimeSerializer;
import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.ClientCategory;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ContractType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.utils.CMSDateTimeDeserializer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.validator.constraints.NotBlank;
import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class ClientContractDTO implements Serializable {

  /**
   * ClientContractDTOList.add stores contracts keyed by this value, so two contracts with the same
   * code replace each other there.
   */
  private String code;

  @NotBlank(message = "Cannot be empty")
  private ContractType type;

  private ServiceType serviceType;

  private ServiceCategory serviceCategory;

  @NotBlank(message = "Cannot be empty")
  private ClientCategory clientCategory;

  @NotBlank(message = "Cannot be empty")
  private BillingCycle billingCycle;

  @NotBlank(message = "Cannot be empty")
  private Integer creditPeriod;

  @NotBlank(message = "Cannot be empty")
  private String commodityType;

  private String temperatureRange;

  private String attachmentBaseUrl;

  /**
   * This deserializer and serializer pair is repeated on every DateTime field, so all of them are
   * read and written the same way.
   */
  @NotBlank(message = "Cannot be empty")
  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime signedTimestamp;

  //Is the Date when the Contract is Activated.
  @NotBlank(message = "Cannot be empty")
  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime activationTimestamp;

  @NotBlank(message = "Cannot be empty")
  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime expiryTimestamp;

  private ContractStatus status;

  private Long duplicateOf;

  private Long currentSequence;

  private List<String> laneReferences;

  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime createdTimestamp;

  @JsonDeserialize(using = CMSDateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime updatedTimestamp;

  @NotBlank(message = "Cannot be empty")
  private String clientCode;

  private ClientDTO clientDTO;

  private List<ClientContractAttributeDTO> attributes;

  private List<String> remarksIds;

  private Map<String, String> attachmentFileNamePathMaps;

  private Map<String, String> attachmentFileNamePathMapsToDelete;

  /**
   * Counts keyed by PrimeContractRouteStatus; a status with no entry gives null from get, not
   * zero.
   */
  private Map<PrimeContractRouteStatus, Long> routeCountMap;

  private Float score;

  private String serviceReference;

}
