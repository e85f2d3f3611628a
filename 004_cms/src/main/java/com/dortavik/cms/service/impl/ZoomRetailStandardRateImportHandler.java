/*
 * Imports standard lane rates in two phases that share per-thread state. preProcess drains the row
 * iterator and checks the effective date passed as the extra parameter. It then checks every row's
 * required columns, positive rate and known location codes, compresses the rows into import DTOs,
 * and stores the DTOs and the resolved date in ThreadLocals. handleRow maps each row by line
 * number to a compressed DTO and writes it as a standard rate with the stored date. postProcess
 * clears both ThreadLocals, so handleRow must run on the thread that ran preProcess, and before
 * postProcess.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dto.ZoomLaneImportDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.exceptions.LaneImportException;
import com.dortavik.cms.service.LaneImportCompressorService;
import com.dortavik.cms.service.RetailStandardLaneService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections4.SetUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("zoomRetailStandardRateImportHandler")
@Slf4j
public class ZoomRetailStandardRateImportHandler implements ImportHandler {

  private static final String origin = "origincity";
  private static final String destination = "destinationcity";
  private static final String laneRate = "lanerate(inrs/kg)";

  /**
   * All three columns are required for every row; the template plays no part in this handler's
   * checks.
   */
  private static final String[] columnsToValidate = {origin, destination, laneRate};

  private final ICacheFactory cacheFactory;

  private final ImportHandlerRegistry importHandlerRegistry;

  private final ApplicationContext applicationContext;

  private final LaneImportCompressorService laneImportCompressorService;

  private final RetailStandardLaneService retailStandardLaneService;

  /**
   * Holds the compressed DTOs for the import running on this thread; it is cleared at the start of
   * preProcess, set at its end, and cleared again in postProcess.
   */
  private final ThreadLocal<List<ZoomLaneImportDTO>> LOCAL_IMPORT_DATA = new ThreadLocal<>();

  /**
   * Holds the effective time in epoch millis, resolved once per import and applied to every row.
   */
  private final ThreadLocal<Long> EFFECTIVE_DATE = new ThreadLocal<>();

  @PostConstruct
  public void init() {
    this.importHandlerRegistry.registerHandler(ImportType.ZOOM_RETAIL_STANDARD_RATE,
        (ImportHandler) this.applicationContext.getBean("zoomRetailStandardRateImportHandler"));
  }

  @Override
  public void preProcess(final DelimitedFileParser.RowIterator rowIterator,
      final ErrorLogWriter errorLogWriter,
      final String additionalParam) {

    // Clears values left by an earlier import on this thread before anything can fail, so a failed
    // run leaves no stale DTOs behind.
    LOCAL_IMPORT_DATA.remove();
    EFFECTIVE_DATE.remove();
    // Reads every row up front, so the whole file is validated before any rate is written, and one
    // bad row rejects the import.
    final List<Row> rowList = IteratorUtils.toList(rowIterator);
    EFFECTIVE_DATE.set(validateAndUpdateEffectiveDate(additionalParam));

    validateRows(rowList);
    try {
      final List<ZoomLaneImportDTO> importDTOS = laneImportCompressorService.compress(rowList);
      LOCAL_IMPORT_DATA.set(importDTOS);
    } catch (LaneImportException e) {
      log.error("Failed to compress lane import rows", e);
      throw new CMSException("Failed to compress lane import rows: " + e.getMessage());
    }

  }

  /**
   * The parameter is epoch milliseconds. A value on today's IST date, at any hour, returns the
   * current time. Any other value before the next IST midnight is rejected as a past date. Later
   * values are moved to 00:00 IST of their day, so 15:30 IST three days ahead becomes midnight IST
   * of that day. Non-numeric text or null throws NumberFormatException and is reported as an
   * invalid date.
   */
  private Long validateAndUpdateEffectiveDate(String date) {
    try {
      final DateTime effectiveDate = new DateTime(Long.valueOf(date));
      if (effectiveDate.withZone(Constants.IST).withTimeAtStartOfDay().getMillis() == DateTime.now().withZone(Constants.IST).withTimeAtStartOfDay().getMillis()) {
        return DateTime.now().getMillis();
      } else if (effectiveDate.getMillis() < DateTime.now().withZone(Constants.IST).plusDays(1).withTimeAtStartOfDay().getMillis()){
        throw new CMSException("Past Date not allowed");
      } else {
        return effectiveDate.withZone(Constants.IST).withTimeAtStartOfDay().getMillis();
      }
    } catch (NumberFormatException numberFormatException) {
      log.info("Failed to format date " + date);
      throw new CMSException("Invalid date " + date);
    }
  }

  /**
   * Row checks run first, so blank codes fail as missing fields before they can reach the location
   * set. The codes from all rows are then checked together in one lookup.
   */
  private void validateRows(List<Row> rowList) {
    Set<String> locations = new HashSet<>();
    rowList
        .forEach(
            row -> {
              validateRequiredColumns(row);
              validateRate(row);
              locations.add(row.getColumnValue("origincity"));
              locations.add(row.getColumnValue("destinationcity"));
            });
    validateLocations(locations);
  }

  private void validateLocations(Set<String> locations) {
    final Set<String> validLocations = cacheFactory.getLocationCodeOrderMap().keySet();
    // The difference keeps the codes that appear in the file but are not keys of the cache's
    // location map; all of them are listed in one message.
    final SetUtils.SetView view = SetUtils.difference(locations, validLocations);
    if (!CollectionUtils.isEmpty(view)) {
      throw new CMSException("Invalid location codes " + view);
    }
  }

  /**
   * Zero is rejected as well as negatives, because "0.00" compares equal to zero. Text that is not
   * a decimal becomes a CMSException carrying the raw value.
   */
  private void validateRate(final Row row) {

    try {
      final BigDecimal rate = new BigDecimal(row.getColumnValue(laneRate));
      if (rate.compareTo(BigDecimal.ZERO) <= 0) {
        throw new CMSException("Rate should be positive");
      }
    } catch (NumberFormatException numberFormatException) {
      log.info("Invalid decimal format " + row.getColumnValue(laneRate));
      throw new CMSException("Invalid decimal format " + row.getColumnValue(laneRate));
    }

  }

  private void validateRequiredColumns(final Row row) {
    for (String columnName : columnsToValidate) {
      if (StringUtils.isBlank(row.getColumnValue(columnName))) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }

  @Override
  public void postProcess(final ImportLog importLog) {
    // Clears both ThreadLocals so the thread carries nothing into its next import.
    LOCAL_IMPORT_DATA.remove();
    EFFECTIVE_DATE.remove();
    log.info("Inside post-processing of zoomRetailLaneImportHandler. Nothing to do as of now. "
        + "exiting");
  }

  /**
   * Each row was already validated in preProcess. This method only needs the ThreadLocals that
   * preProcess set on this thread.
   */
  @Override
  public void handleRow(Row row, ImportTemplate template, String additionalParam) {
    // Line 1 is the header, so the first data row is line 2.
    if (row.getLineNo() <= LOCAL_IMPORT_DATA.get().size() + 1) {
      ZoomLaneImportDTO importDTO = LOCAL_IMPORT_DATA.get().get(row.getLineNo() - 2);
      Long effectiveDate = EFFECTIVE_DATE.get();
      retailStandardLaneService.addStandardRate(importDTO.getOrigin(),
          importDTO.getDestination(), effectiveDate, importDTO.getLaneRate());
    }
  }

  /**
   * All five collaborators are injected through the constructor, and ConstructorProperties names
   * the parameters in declaration order.
   */
  @ConstructorProperties({"cacheFactory", "importHandlerRegistry", "applicationContext",
      "laneImportCompressorService",
      "retailStandardLaneService"})
  @Autowired
  public ZoomRetailStandardRateImportHandler(final ICacheFactory cacheFactory,
      final ImportHandlerRegistry importHandlerRegistry,
      final ApplicationContext applicationContext,
      final LaneImportCompressorService laneImportCompressorService,
      final RetailStandardLaneService retailStandardLaneService) {
    this.cacheFactory = cacheFactory;
    this.importHandlerRegistry = importHandlerRegistry;
    this.applicationContext = applicationContext;
    this.laneImportCompressorService = laneImportCompressorService;
    this.retailStandardLaneService = retailStandardLaneService;
  }
}
