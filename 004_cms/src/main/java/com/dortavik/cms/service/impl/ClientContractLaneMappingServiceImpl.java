/*
 * Persists and reads the lane references attached to a contract code through
 * ClientContractLaneMappingRepository. Each save builds one new mapping entity per reference from
 * only the contract code and reference. duplicateActiveContractReferences chains the
 * active-reference read with the bulk save to copy one contract's active lanes onto another inside
 * a single transaction.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.entity.mysql.ClientContractLaneMapping;
import com.dortavik.cms.repository.mysql.ClientContractLaneMappingRepository;
import com.dortavik.cms.service.ClientContractLaneMappingService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ClientContractLaneMappingServiceImpl implements ClientContractLaneMappingService {

  private final ClientContractLaneMappingRepository clientContractLaneMappingRepository;

  @Override
  public void save(String contractCode, String laneReference) {
    ClientContractLaneMapping clientContractLaneMapping = ClientContractLaneMapping.builder().contractCode(contractCode)
      .laneReference(laneReference).build();
    clientContractLaneMappingRepository.save(clientContractLaneMapping);
  }

  @Transactional
  @Override
  public void save(String contractCode, List<String> laneReferences) {
    // One entity is built per list entry; duplicate references are not removed here, and an empty
    // list saves nothing.
    List<ClientContractLaneMapping> laneMappings = laneReferences.stream()
      .map(laneReference -> ClientContractLaneMapping.builder()
        .contractCode(contractCode)
        .laneReference(laneReference)
        .build())
      .collect(Collectors.toList());
    // saveAll runs inside the method's transaction, so the batch is stored together or rolled back
    // together.
    clientContractLaneMappingRepository.saveAll(laneMappings);
  }

  @Override
  public List<String> readLaneReferences(String contractCode) {
    return clientContractLaneMappingRepository.readLaneReferenceByContractCode(contractCode);
  }

  @Override
  public List<ClientContractLaneMapping> readClientContractMappingsByContractCodes(List<String> contractCode) {
    // Spring Data derives this query from the method name: contract code in the given list,
    // isActive true, highest id first.
    return clientContractLaneMappingRepository.readByContractCodeInAndIsActiveIsTrueOrderByIdDesc(contractCode);
  }

  @Override
  public List<String> readLaneReferencesOrdered(String contractCode) {
    return clientContractLaneMappingRepository.readLaneReferenceByContractCodeOrdered(contractCode);
  }

  @Override
  @Transactional
  public List<String> getActiveLaneReference(String contractCode) {
    return clientContractLaneMappingRepository.getActiveLaneReferenceByContractCode(contractCode);
  }

  /**
   * Active references of the source are appended to the target with the list save; the target's
   * existing mappings are not removed, and both calls run inside this method's transaction.
   */
  @Override
  @Transactional
  public void duplicateActiveContractReferences(String fromContractCode, String toContractCode) {
    //Copy Active LaneReference
    this.save(toContractCode, this.getActiveLaneReference(fromContractCode));
  }

}
