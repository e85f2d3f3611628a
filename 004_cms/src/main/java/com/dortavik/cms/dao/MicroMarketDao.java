package com.dortavik.cms.dao;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.MicroMarket;

import java.util.List;

public interface MicroMarketDao {

    /**
     * Each count overload takes the same filters as the list overload with matching date range
     * arguments, minus pageNumber and pageSize.
     */
    Long getMicroMarketCountByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, ServiceType serviceType, Boolean isActive);

    Long getMicroMarketCountByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, Long createdAtFrom, Long createdAtTo, Long effectiveFrom, Long effectiveTo, ServiceType serviceType, Boolean isActive);

    List<MicroMarket> getMicroMarketsByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, ServiceType serviceType,
                                               Boolean isActive, Integer pageNumber, Integer pageSize);

    /**
     * Adds createdAtFrom, createdAtTo, effectiveFrom and effectiveTo to the filters of the shorter overload.
     */
    List<MicroMarket> getMicroMarketsByFilters(List<String> microMarketCodes, List<PrimeContractRouteStatus> status, Long createdAtFrom, Long createdAtTo, Long effectiveFrom,
                                               Long effectiveTo, ServiceType serviceType, Boolean isActive, Integer pageNumber, Integer pageSize);
}
