/*
 * Declares the micro market lifecycle: create, update and delete under a ServiceType, lookups by
 * code or zoomMMCode, filtered queries, status changes, conversion between the MicroMarket entity
 * and MicroMarketDTO, and export to a FileDTO. Selector queries return markets due to expire or
 * activate, or markets in a status and date range. checkForAutoStateChange then takes one entity
 * at a time.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.MicroMarketDTO;
import com.dortavik.cms.dtos.MicroMarketFilterDTO;
import com.dortavik.cms.entity.mysql.MicroMarket;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.invoicing.dtos.FileDTO;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.util.Pair;

public interface MicroMarketService {
  MicroMarketDTO create(MicroMarketDTO microMarketDTO, ServiceType serviceType);

  MicroMarketDTO update(String microMarketCode, MicroMarketDTO microMarketDTO,
      ServiceType serviceType);

  /**
   * Delete returns a String rather than the removed DTO.
   */
  String delete(String microMarketCode, ServiceType serviceType);

  MicroMarketDTO getByCode(String microMarketCode);

  /**
   * Page and size are boxed Integers here and in getByFilters, so the type permits null.
   */
  PaginatedResponse<MicroMarketDTO> getMicroMarketsByFilters(MicroMarketFilterDTO microMarketFilterDTO,
      ServiceType serviceType,
      Integer page, Integer size);

  /**
   * Returns a plain List even though it takes page and size, unlike the PaginatedResponse above.
   * Its time bounds are Long pairs for a created-at window and an effective window.
   */
  List<MicroMarketDTO> getByFilters(List<String> codes,
      List<PrimeContractRouteStatus> primeContractRouteStatuses,
      Long createdAtFrom, Long createdAtTo, Long effectiveFrom, Long effectiveTo,
      ServiceType serviceType, Boolean isActive, Integer page, Integer size);

  /**
   * Returns a list of raw Spring Data Pair, so the signature does not fix the element types.
   */
  List<Pair> changeStatus(List<String> routeCodes, PrimeContractRouteStatus status);

  /**
   * The list overload has an includeDetails flag that the single-entity overload lacks.
   */
  List<MicroMarketDTO> convert(List<MicroMarket> microMarkets, boolean includeDetails);

  MicroMarketDTO convert(MicroMarket microMarket);

  MicroMarket convertFrom(MicroMarketDTO microMarketDTO, ServiceType serviceType);

  List<MicroMarketDTO> fetchOverlappingMarkets(String microMarketCode, ServiceType serviceType,
      Long contractValidFrom, Long contractValidTill);

  void checkForAutoStateChange(MicroMarket microMarket);

  /**
   * These two take a joda DateTime, while the expiry-range query below takes Long bounds and the
   * last-updated query takes DateTime again.
   */
  List<MicroMarket> getToBeExpiredMicroMarkets(DateTime date);

  List<MicroMarket> getToBeActivatedMicroMarkets(DateTime date);

  List<MicroMarket> getMicroMarketByStatusAndExpiryDateRange(
      PrimeContractRouteStatus status, Long contractValidFrom,
      Long contractValidTill);

  List<MicroMarket> getMicroMarketByStatusInAndLastUpdatedTimestampRange(
      List<PrimeContractRouteStatus> statuses,
      DateTime occuringAfter,
      DateTime occuringBefore);

  MicroMarketDTO getByZoomMMCode(String zoomMMCode, String serviceType);

  /**
   * Adds a Long timestamp to the zoomMMCode lookup. serviceType is a String here, unlike the
   * ServiceType type used by create and update.
   */
  MicroMarketDTO getRecentByZoomMMCodeAndTimestamp(String zoomMMCode, String serviceType, Long timestamp);

  FileDTO export(MicroMarketFilterDTO microMarketFilterDTO, ServiceType serviceType) throws IOException;
}
