package com.dortavik.cms.service;

import com.dortavik.cms.entity.mysql.ClientContractLaneMapping;

import java.util.List;

public interface ClientContractLaneMappingService {

  void save(String laneReference, String contractCode);

  /**
   * Links one lane reference to several contract codes, even though the list parameter has a
   * singular name.
   */
  void save(String laneReference, List<String> contractCode);

  List<String> readLaneReferences(String contractCode);

  List<ClientContractLaneMapping> readClientContractMappingsByContractCodes(
      List<String> contractCodes);

  List<String> readLaneReferencesOrdered(String contractCode);

  List<String> getActiveLaneReference(String contractCode);

  void duplicateActiveContractReferences(String originalContractCode, String clonedContractCode);
}
