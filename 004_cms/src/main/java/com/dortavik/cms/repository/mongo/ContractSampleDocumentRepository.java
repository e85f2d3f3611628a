/*
 * Spring Data MongoDB repository for ContractSampleDocument, adding a derived query that returns a
 * single document matched on contractCode.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.ContractSampleDocument;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ContractSampleDocumentRepository extends MongoRepository<ContractSampleDocument, String> {
  ContractSampleDocument findByContractCode(String contractCode);
}
