/*
 * Spring Data MongoDB repository for Remark documents; several of its queries skip archived
 * remarks.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.Remark;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface RemarkRepository extends MongoRepository<Remark, String> {

  /**
   * Leaves out archived remarks; the Pageable picks the page and any sort.
   */
  List<Remark> findByEntityIdentifierEqualsAndEntityNameEqualsAndIsArchivedIsFalse(
      String entityIdentifier, String entityName, Pageable pageable);

  Remark findDistinctByIdAndIsArchivedIsFalse(String remarkId);

  List<Remark> findByIdInAndIsArchivedIsFalse(List<String> remarkIds);

  List<Remark> findByEntityIdentifierEqualsAndEntityNameEquals(String entityIdentifier, String entityName);

  Remark findByIdEquals(String id);

  /**
   * With true it selects remarks that have an entityIdentifier field, with false those lacking it,
   * in both cases created strictly before the given time.
   */
  List<Remark> findByEntityIdentifierExistsAndCreatedAtLessThan(Boolean value, DateTime now);
}
