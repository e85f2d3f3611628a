package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.VasValidityResponseDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Stored JSON answer given in the training profile instead of a real lookup, one per type.
 */
@Getter
@Setter
@Document(collection = "training_fallback_response")
public class TrainingFallbackResponse {

  @Id
  private String id;

  @Field
  private FallbackResponseType type;

  @Field
  private String response;

  /**
   * Kind of stored answer, with the class its JSON is read into.
   */
  public enum FallbackResponseType {
    CLIENT_CONTRACT(ClientContractDTO.class),
    ZOOM_LANE(ZoomLaneDTO.class),
    VAS_VALIDITY(VasValidityResponseDTO.class);

    private final Class<?> clazz;

    FallbackResponseType(Class<?> clazz) {
      this.clazz = clazz;
    }

    public Class<?> getClazz() {
      return clazz;
    }
  }
}
