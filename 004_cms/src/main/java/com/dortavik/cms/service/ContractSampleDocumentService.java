/*
 * Gets and upserts a sample document for a ClientContract, and creates a task from a contract
 * code. eligibleServiceTypes is one mutable HashSet of PRIME and GREEN, shared statically by all
 * implementers.
 */
package com.dortavik.cms.service;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.ContractSampleDocument;
import com.dortavik.cms.entity.mysql.ClientContract;

import java.util.Set;

public interface ContractSampleDocumentService {
  Set<ServiceType> eligibleServiceTypes = Sets.newHashSet(ServiceType.PRIME, ServiceType.GREEN);

  ContractSampleDocument get(ClientContract contract);

  void upsert(ClientContract contract);

  void createTask(String contractCode);
}
