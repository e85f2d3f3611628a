/*
 * Plain CRUD repository for prime contract route detail rows, with no queries beyond those
 * CrudRepository supplies.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;

import org.springframework.data.repository.CrudRepository;

public interface PrimeContractRouteDetailRepository extends CrudRepository<PrimeContractRouteDetail, Long>{
	
}
