/*
 * Spring Data repository for micro markets, looked up by code, service type, status and date
 * windows. Effective and expiry dates are compared as Long values, while the updated timestamp
 * takes DateTime.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.MicroMarket;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface MicroMarketRepository extends CrudRepository<MicroMarket, Long> {

	/**
	 * Returns active and inactive versions alike, while the next method keeps only the active one.
	 */
	List<MicroMarket> findAllByCodeAndServiceType(String microMarketCode, ServiceType serviceType);

	MicroMarket findByCodeAndServiceTypeAndIsActiveIsTrue(String microMarketCode, ServiceType serviceType);

	MicroMarket findByCodeAndIsActiveIsTrue(String microMarketCode);

	/**
	 * IsBefore is a strict less-than on the Long, so a market expiring exactly at the given value
	 * is not returned.
	 */
	List<MicroMarket> findByStatusInAndExpiryDateIsBeforeAndIsActiveIsTrue(List<PrimeContractRouteStatus> status, Long expiryDate);

    List<MicroMarket> findByStatusAndEffectiveDateIsBeforeAndIsActiveIsTrue(PrimeContractRouteStatus pendingActivation, Long effectiveDate);

    List<MicroMarket> findByStatusAndExpiryDateBetweenAndIsActiveIsTrue(PrimeContractRouteStatus status, Long fromTimestamp, Long toTimestamp);

    List<MicroMarket> findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue(List<PrimeContractRouteStatus> status, DateTime startDate, DateTime endDate);
	
	MicroMarket findByZoomMMCodeAndServiceTypeAndStatusAndIsActiveIsTrue(String zoomMMCode, ServiceType serviceType, PrimeContractRouteStatus status);  
	
	/**
	 * Picks the newest row by id among ACTIVE or EXPIRED markets whose inclusive window contains
	 * the timestamp; serviceType is bound as a string here, so it must match the column text.
	 */
	@Query(value = "select * from micro_market mm where mm.zoom_mm_code = :zoomMMCode and mm.service_type = :serviceType and is_active = 1 and status in ('ACTIVE', 'EXPIRED') and effective_date <= :timestamp and expiry_date >= :timestamp order by id desc limit 1 ", nativeQuery = true)
	MicroMarket findByZoomMMCodeAndServiceTypeAndStatusAndActiveBetweenAndIsActiveIsTrue(@Param("zoomMMCode") String zoomMMCode, @Param("serviceType") String serviceType, @Param("timestamp") Long timestamp);
 
}
