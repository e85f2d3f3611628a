/*
 * Imports corporate lane rows for a new OU and is registered at startup for
 * OU_CORPORATE_LANE_IMPORT. For each row, handleRow maps the template columns by a normalized key
 * and blank-checks six required headers. It then requires the from or to cell to equal the OU code
 * passed as additionalParam, and parses the dd-MM-yyyy dates. Finally it builds a ZoomLaneDTO,
 * upserts it and moves the lane to APPROVED. An overlapping-lane error from the lane service is
 * rethrown with a message telling the user how to override it. preProcess and postProcess do
 * nothing.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("ouCorporateImportHandler") public class OUCorporateImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(OUCorporateImportHandler.class);

  // Constants for import headers
  private static final String contractCode = "contractcode";
  /**
   * These header keys are used both for row lookups and for lookups in the template map. They must
   * equal the keys CommonUtils.buildTemplateColumnKey produces from the template's column names.
   */
  private static final String cft = "cft";
  private static final String from = "from"; // i.e origin OU
  private static final String to = "to";
  private static final String rate = "rate";
  private static final String effective = "effectivedate(dd-mm-yyyy)";
  private static final String expiry = "expirydate(dd-mm-yyyy)";
  private static final String isExpress = "zoom/express";
  private static final String rateBasis = "ratebasis";

  /**
   * Only these six headers are blank-checked; contract code, CFT and rate basis are read without
   * that check.
   */
  private static final String[] columnsToValidate = new String[] { from, to, effective, expiry, rate, isExpress };

  /**
   * Dash-separated pattern, passed to CommonUtils.convertDateTime together with a regex of the
   * same shape.
   */
  private static final String dateFormatter = "dd-MM-yyyy";

  private static final String ZOOM_EXPRESS_STRING = "Express";

  @Autowired private ZoomLaneService zoomLaneService;

  @Autowired private ImportHandlerRegistry importJobService;

  @Autowired private ApplicationContext applicationContext;

  @PostConstruct public void init() {

    // Fetches this bean by its own @Service name; the string must match the annotation or getBean
    // fails at startup.
    importJobService.registerHandler(ImportType.OU_CORPORATE_LANE_IMPORT,
      (ImportHandler) applicationContext.getBean("ouCorporateImportHandler"));
  }

  @Override public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {

    // Rebuilt for every row. Collectors.toMap throws IllegalStateException if two template columns
    // produce the same key.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns().stream()
      .collect(Collectors.toMap(col -> CommonUtils.buildTemplateColumnKey(col.getName()), Function.identity()));

    // validate row
    validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    // validateNewOu
    validateNewOu(row, additionalParam);

    // create zoom lane DTO and upsertLane to handle create / update
    DateTime effectiveDate =
      CommonUtils.convertDateTime(row.getColumnValue(effective), dateFormatter, "([0-9]{2})-([0-9]{2})-([0-9]{4})", true, false);
    // The two dates are passed opposite boolean flags to convertDateTime.
    DateTime expiryDate =
      CommonUtils.convertDateTime(row.getColumnValue(expiry), dateFormatter, "([0-9]{2})-([0-9]{2})-([0-9]{4})", false, true);

    // The rate basis is uppercased before LaneRateBasis.valueOf, so the enum name matches in any
    // case, and an unknown name throws IllegalArgumentException. The rate is rounded to two
    // places, and isExpress is true only when the cell is exactly "Express", so "express" gives
    // false. forceOverlap is false, so any overlap surfaces as an error.
    ZoomLaneDTO zoomLaneDTO = ZoomLaneDTO.builder().clientContractCode(row.getColumnValue(contractCode))
      .laneRateBasis(LaneRateBasis.valueOf(row.getColumnValue(rateBasis).toUpperCase()))
      .cft(Double.valueOf(row.getColumnValue(cft))).originCity(row.getColumnValue(from))
      .destinationCity(row.getColumnValue(to)).rate(roundOff(new BigDecimal(row.getColumnValue(rate))))
      .effectiveDate(effectiveDate).expiryDate(expiryDate)
      .isExpress(ZOOM_EXPRESS_STRING.equals(row.getColumnValue(isExpress))).forceOverlap(false).build();

    // Upsert and approval both happen inside createWithoutOverlap so that overlap errors get the
    // import-specific message.
    createWithoutOverlap(zoomLaneDTO);
  }

  @Override public void preProcess(DelimitedFileParser.RowIterator iterator, ErrorLogWriter errorLogWriter, String additionalParam) {
    // do nothing
  }

  @Override public void postProcess(ImportLog importLog) {
    // do nothing
  }

  private void validateRequiredColumns(Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap,
    String[] columnsToValidateForBlank) {
    for (String columnName : columnsToValidateForBlank) {
      // The cell is checked for blankness before the template entry is consulted. A blank cell in
      // a column the template marks optional passes this check.
      if (StringUtils.isBlank(row.getColumnValue(columnName)) && importColumnsMap.get(columnName).isRequired()) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" + columnName + "]");
      }
    }
  }

  /**
   * For each lane passed, we expect that one of from/to matches the new OU code.
   * Throw an Exception if neither matches.
   *
   * @param row
   * @param newOu
   */
  private void validateNewOu(Row row, String newOu) {

    // For example, with new OU code "X", from "X" and to "Y" passes, but from "Z" and to "Y"
    // throws.
    if (!(newOu.equals(row.getColumnValue(from)) || newOu.equals(row.getColumnValue(to)))) {
      throw new CMSException("Atleast one of from/to should match with New OU code: " + newOu);
    }
  }

  /**
   * This method creates a lane without overlapping existing lanes.
   * if an overlapping lane exists, a CMSException with AppErrorCode 413 is thrown
   * whose message has the overlapping lane codes;
   * it is caught, a custom message set and re-thrown
   * @param laneDTO
   */
  private void createWithoutOverlap(ZoomLaneDTO laneDTO) {

    try {
      // Lane creation and the status change to APPROVED run in sequence. If either throws a
      // CMSException, it is handled below.
      ZoomLane lane = zoomLaneService.upsert(laneDTO, true);

      //update status
      zoomLaneService.validateContractAndChangeStatus(lane.getCode(), ZoomLaneStatus.APPROVED, true, null, false);

    } catch (CMSException e) {
      // Only the overlapping-lanes code is rewritten, and the original message listing the lanes
      // is kept inside the new one. Every other CMSException is rethrown unchanged.
      if (e.getAppErrorCode() != null && e.getAppErrorCode().equals(Constants.OVERLAPPING_LANES_EXCEPTION)) {
        throw new CMSException("Overlapping Lanes exist: "
          .concat(e.getAppErrorMessage())
          .concat(". Use 'Overlap Existing Lanes' = true to override this."));
      } else {
        throw e;
      }
    }
  }

  /**
   * This method formats doubles (BigDecimal) to 2 decimal places, using HALF_UP rounding.
   * @param decimal
   * @return
   */
  private BigDecimal roundOff(BigDecimal decimal) {
    // HALF_UP to two places: 12.345 becomes 12.35 and 12.344 becomes 12.34. Null passes through as
    // null.
    return decimal != null ? decimal.setScale(2, RoundingMode.HALF_UP) : null;
  }
}
