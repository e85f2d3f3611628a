/*
 * Stores and reads links between a contract code and lane reference strings: saving one or many,
 * reading plain, ordered, active-only or across many contract codes, and copying a contract's
 * active references to a cloned contract code.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.entity.mysql.ClientContractLaneMapping;

import java.util.List;

public interface ClientContractLaneMappingService {

  void save(String contractCode, String laneReference);

  /**
   * Links one contract code to several lane references.
   */
  void save(String contractCode, List<String> laneReferences);

  List<String> readLaneReferences(String contractCode);

  List<ClientContractLaneMapping> readClientContractMappingsByContractCodes(
      List<String> contractCodes);

  List<String> readLaneReferencesOrdered(String contractCode);

  List<String> getActiveLaneReference(String contractCode);

  void duplicateActiveContractReferences(String originalContractCode, String clonedContractCode);
}
