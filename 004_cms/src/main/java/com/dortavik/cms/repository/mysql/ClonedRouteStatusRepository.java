/*
 * Spring Data repository for cloned route status rows; its one query returns the active rows whose
 * cloned route code is in the given list.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.ClonedRouteStatus;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface ClonedRouteStatusRepository extends CrudRepository<ClonedRouteStatus, Long> {
    List<ClonedRouteStatus> findByClonedRouteCodeInAndIsActiveIsTrue(List<String> clonedRouteCodes);
}
