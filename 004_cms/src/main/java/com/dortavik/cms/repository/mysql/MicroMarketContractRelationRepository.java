/*
 * JPA repository for micro market contract relations, returning the active relations linked to one
 * zoomMmCode.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.MicroMarketContractRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MicroMarketContractRelationRepository extends JpaRepository<MicroMarketContractRelation, Long> {

	List<MicroMarketContractRelation> findByZoomMmCodeAndIsActiveIsTrue(String zoomMmCode);
}
