package com.dortavik.cms.dao;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.MicroMarket;

import java.util.List;

public interface MicroMarketDao {

    /**
     * Each count overload takes the same filters as the list overload with matching location
     * arguments, minus pageNumber and pageSize.
     */
    Long getMicroMarketCountByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, ServiceType serviceType, Boolean isActive);

    Long getMicroMarketCountByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, Long zoneId, Long cityId, Long stateId, Long countryId, ServiceType serviceType, Boolean isActive);

    List<MicroMarket> getMicroMarketsByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, ServiceType serviceType,
                                               Boolean isActive, Integer pageNumber, Integer pageSize);

    /**
     * Adds zone, city, state and country ids to the filters of the shorter overload.
     */
    List<MicroMarket> getMicroMarketsByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, Long zoneId, Long cityId, Long stateId,
                                               Long countryId, ServiceType serviceType, Boolean isActive, Integer pageNumber, Integer pageSize);
}
