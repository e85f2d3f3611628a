// Stand-in for the zoom datastore library: serviceability question for one pincode (written from the callers).
package com.dortavik.zoom.datastore.client.dto.request;

import com.dortavik.zoom.datastore.enums.PincodeServiceType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Also the key of the datastore's answer map: there a key is the JSON text of the request it
 * answers, read back by valueOf (Jackson's from-String key deserialiser).
 */
@Data
public class ExternalServiceabilityRequestDto implements Serializable {
  private static final ObjectMapper KEY_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

  private Integer pincode;
  private String clientCode;
  private LocalDateTime timestamp;
  private PincodeServiceType type;
  private String category;

  public static ExternalServiceabilityRequestDto valueOf(String json) {
    try {
      return KEY_MAPPER.readValue(json, ExternalServiceabilityRequestDto.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
