/*
 * Spring Data JPA repository for ClientContractRectified rows, with a lookup of the active row for
 * one contract code.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.ClientContractRectified;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientContractRectifiedRepository extends JpaRepository<ClientContractRectified, Long> {

    ClientContractRectified findByCodeAndIsActiveIsTrue(String code);

}
