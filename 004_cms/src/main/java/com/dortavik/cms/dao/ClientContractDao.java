/*
 * Declares reads of active client contracts by filter. Each reader has a counter that takes the
 * same filters, so a caller can fetch a page and its total from the same criteria.
 * ClientContractDaoImpl builds the PageRequest pair as JPA Criteria queries and the pair that
 * takes consignor codes as HQL text, and the two pairs handle blank filters differently.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.ClientContract;

import java.util.List;

import org.springframework.data.domain.PageRequest;

public interface ClientContractDao {
  /**
   * The implementation starts pages at 1, with offset = size × (number − 1). It always adds
   * serviceType as an equality filter.
   */
  List<ClientContract> getClientContractByCriteria(String clientCode, String parentClientCode,
                                                   List<ContractStatus> contractStatuses,
                                                   ServiceType serviceType, String codePattern, PageRequest pageRequest);

  Long getClientContractCountByCriteria(String clientCode, String parentClientCode,
                                        List<ContractStatus> contractStatuses,
                                        ServiceType serviceType, String codePattern);

  /**
   * Here serviceType is optional, and empty strings count as absent. Non-empty zoomConsignorCodes
   * keeps only contracts with a matching active consignor attribute.
   */
  Long getClientContractCountByCriteria(String clientCode, String clientParentCode,
                                        List<ContractStatus> contractStatuses,
                                        ServiceType serviceType, String codePattern, List<String> zoomConsignorCodes);

  List<ClientContract> getClientContractByCriteria(String clientCode, String clientParentCode,
                                                   List<ContractStatus> contractStatuses,
                                                   ServiceType serviceType, String codePattern, List<String> zoomConsignorCodes,
                                                   Integer pageNumber, Integer pageSize);
}
