/*
 * Turns a client contract's micro-market attribute into contract-to-micro-market relation rows and
 * stores them. getEntriesToCreate builds the rows without saving them. createEntry builds the rows
 * and saves them in one transaction, and save persists rows prepared elsewhere.
 */
package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.MicroMarketContractRelation;
import com.dortavik.cms.repository.mysql.MicroMarketContractRelationRepository;
import com.dortavik.cms.service.MicroMarketContractRelationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class MicroMarketContractRelationServiceImpl implements MicroMarketContractRelationService {

  private static final Logger log = LoggerFactory
      .getLogger(MicroMarketContractRelationServiceImpl.class);

  private final MicroMarketContractRelationRepository microMarketContractRelationRepository;

  @Override
  @Transactional
  public void createEntry(ClientContract clientContract) {

    List<MicroMarketContractRelation> relations = getEntriesToCreate(clientContract);

    // Skips the repository call when there is nothing to write.
    if (CollectionUtils.isNotEmpty(relations)) {
      microMarketContractRelationRepository.saveAll(relations);
    }
  }

  @Override
  public List<MicroMarketContractRelation> getEntriesToCreate(ClientContract clientContract) {
    // Only ZOOM_RETAIL contracts get relations. Any other service type returns an empty list, so
    // createEntry saves nothing for it.
    if (!ServiceType.ZOOM_RETAIL.equals(clientContract.getServiceType())) {
      return Lists.newArrayList();
    }

    // Only the first attribute that matches is used: it must be named ZOOM_MM_CODE, have a
    // non-empty value and be active. If none matches, the list stays empty.
    Optional<ClientContractAttribute> mmCodesAttribute = clientContract
        .getAttributes().stream().filter(
            cca -> "ZOOM_MM_CODE".equals(cca.getName()) && StringUtils
                .isNotEmpty(cca.getValue()) && cca.getIsActive()).findFirst();

    List<MicroMarketContractRelation> relations = new ArrayList<>();
    if (mmCodesAttribute.isPresent()) {
      log.info("Creating relation for contract {} with mms {}", clientContract.getCode(),
          mmCodesAttribute.get().getValue());
      // The value is a comma-separated list of codes. For example, "MM1,MM2" yields two rows
      // carrying the contract code with MM1 and MM2. The pieces are not trimmed, and String.split
      // drops trailing empty pieces, so "MM1," yields one row.
      relations = Arrays.stream(mmCodesAttribute.get().getValue().split(",")).map(
          mmCode -> {
            MicroMarketContractRelation relation = new MicroMarketContractRelation();
            relation.setContractCode(clientContract.getCode());
            relation.setZoomMmCode(mmCode);
            return relation;
          }
      ).collect(Collectors.toList());
    }
    return relations;
  }

  @Override
  public void save(List<MicroMarketContractRelation> relations) {
    // Saves whatever it is given, with no empty check or service-type check, unlike createEntry.
    microMarketContractRelationRepository.saveAll(relations);
  }

}
