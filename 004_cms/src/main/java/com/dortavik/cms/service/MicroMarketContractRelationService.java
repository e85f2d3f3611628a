/*
 * Declares how MicroMarketContractRelation rows are built from a ClientContract: one call computes
 * the entries to create, another persists a list, and createEntry takes the contract directly.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.MicroMarketContractRelation;

import java.util.List;

public interface MicroMarketContractRelationService {

  void createEntry(ClientContract clientContract);

  List<MicroMarketContractRelation> getEntriesToCreate(ClientContract clientContract);

  void save(List<MicroMarketContractRelation> microMarketContractRelations);

}
