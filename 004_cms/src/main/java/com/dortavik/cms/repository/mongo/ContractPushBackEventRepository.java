/*
 * Spring Data MongoDB repository for ContractPushBackEvent documents, adding a derived lookup that
 * returns a single event matched on contractCode.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.ContractPushBackEvent;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ContractPushBackEventRepository extends MongoRepository<ContractPushBackEvent, String> {
  ContractPushBackEvent findByContractCode(String contractCode);
}
