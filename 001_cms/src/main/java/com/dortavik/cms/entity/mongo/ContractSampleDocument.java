package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.dtos.ContractDocumentDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Sample documents of a contract, copied to the shared bucket for the pilot app.
 */
@Getter
@Setter
@Document(collection = "contract_sample_document")
public class ContractSampleDocument {

  @Id
  private String id;

  @Field
  private String contractCode;

  @Field
  private Long version;

  @Field
  private List<ContractDocumentDTO> documents;
}
