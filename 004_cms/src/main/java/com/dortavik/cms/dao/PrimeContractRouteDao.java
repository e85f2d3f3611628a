/*
 * Declares a paged read of one contract's prime contract routes and a counter for the same
 * criteria. The caller gets a page and the total number of elements from one filter set.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;

import java.util.List;

public interface PrimeContractRouteDao {

    /**
     * getTotalNumberOfElements takes these same eight filters in the same order, without
     * pageNumber and pageSize. A new criterion must go into both methods, or the total will no
     * longer match the pages.
     */
    List<PrimeContractRoute> getPrimeContractRoutesByContract(Long contractId, TripType tripType,
                                                              String routeHash,
                                                              List<FreightType> freightTypeList,
                                                              List<PrimeContractRouteStatus> statusList,
                                                              Boolean isActive,
                                                              String routeCode,
                                                              String vehicleType,
                                                              Integer pageNumber, Integer pageSize);

    Long getTotalNumberOfElements(Long contractId, TripType tripType,
                                  String routeHash,
                                  List<FreightType> freightTypeList,
                                  List<PrimeContractRouteStatus> statusList,
                                  Boolean isActive, String routeCode, String vehicleType);

}
