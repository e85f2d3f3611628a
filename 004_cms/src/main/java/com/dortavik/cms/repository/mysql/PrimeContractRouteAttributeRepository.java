/*
 * Spring Data repository for prime contract route attributes, reading the active attributes of one
 * route or of a list of route codes.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.PrimeContractRouteAttribute;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PrimeContractRouteAttributeRepository extends CrudRepository<PrimeContractRouteAttribute, Long> {

  List<PrimeContractRouteAttribute> findByPrimeContractRouteCodeEqualsAndIsActiveIsTrue(String primeContractRouteCode);

  /**
   * Same filter as the findBy variant below, but run in a read-only transaction.
   */
  @Transactional(readOnly = true)
  List<PrimeContractRouteAttribute> readByPrimeContractRouteCodeInAndIsActiveIsTrue(List<String> primeContractRouteCodes);

  List<PrimeContractRouteAttribute> findByPrimeContractRouteCodeInAndIsActiveIsTrue(List<String> primeContractRouteCodes);
}
