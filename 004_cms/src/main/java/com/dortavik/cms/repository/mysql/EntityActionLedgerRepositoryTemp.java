/*
 * JPA repository over the entity action ledger, reading entries by entity code and type and
 * rewriting the timestamps of lane entries.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.finance.entity.mysql.EntityActionLedger;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EntityActionLedgerRepositoryTemp extends JpaRepository<EntityActionLedger, Long> {

  List<EntityActionLedger> findByEntityCodeAndEntityType(String entityCode, String entityType);

  /**
   * Sets created_timestamp of every LANE ledger row with a listed code to the fixed literal;
   * clearAutomatically false leaves ledger entities already loaded in the persistence context
   * holding their old timestamps.
   */
  @Modifying(clearAutomatically = false)
  @Query(value = "update entity_action_ledger "
      + "set created_timestamp = 1522521000000 "
      + "where entity_type = 'LANE' and entity_code in (:laneCodes)", nativeQuery = true)
  void pushBackZoomLaneLedger(@Param("laneCodes") List<String> laneCodes);
}
