/*
 * Turns each row of a franchise lane rate import into a negotiated lane under a parent standard
 * lane, then saves it along with an optional remark. At startup the bean registers itself with the
 * import registry for ZOOM_FRANCHISE_LANE_RATE. Only handleRow does work; preProcess and
 * postProcess just log. The additionalParam given to handleRow is the parent standard lane code,
 * and that lane's client contract code and CFT are copied into every lane built from the file.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service(value = "zoomFranchiseLaneImportHandler")
public class ZoomFranchiseLaneImportHandler implements ImportHandler {
  private static final Logger log = LoggerFactory.getLogger(ZoomFranchiseLaneImportHandler.class);

  /**
   * Row column keys. The same strings are also looked up in the template map keyed by
   * buildTemplateColumnKey, so they must match that key form.
   */
  private static final String originCity = "origincity";
  private static final String destinationCity = "destinationcity";
  private static final String negotiatedRate = "negotiatedlanes(rs/kg)";
  private static final String effectiveDate = "effectivedate(dd-mm-yyyy)";
  private static final String expiryDate = "expirydate(dd-mm-yyyy)";
  private static final String overlapExistingLanes = "overlapexistinglanes";
  private static final String remarks = "remarks";

  /**
   * Overlap flag and remarks are left out, so they may be blank.
   */
  private static final String[] columnsToValidate =
      {originCity, destinationCity, effectiveDate, expiryDate, negotiatedRate};

  private static final String dateFormatter = "dd-MM-yyyy";

  @Autowired private ZoomLaneService zoomLaneService;

  @Autowired private ImportHandlerRegistry importJobService;

  @Autowired private ApplicationContext applicationContext;

  @Autowired private RemarkService remarkService;

  @PostConstruct
  public void init() {
    // Registers the bean taken from the context rather than this, so the registry holds the
    // container-managed instance under this import type.
    importJobService.registerHandler(
        ImportType.ZOOM_FRANCHISE_LANE_RATE,
        (ImportHandler) applicationContext.getBean("zoomFranchiseLaneImportHandler"));
  }

  @Override
  public void preProcess(
      DelimitedFileParser.RowIterator iterator, ErrorLogWriter errorLogWriter, String s) {
    log.info("Inside pre-processing of zoomLaneImportHandler. Nothing to do as of now.exiting");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.info("Inside post-processing of zoomLaneImportHandler. Nothing to do as of now. exiting");
  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    // Collectors.toMap throws IllegalStateException if two template columns yield the same key.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap =
        importTemplate
            .getColumns()
            .stream()
            .collect(
                Collectors.toMap(
                    col -> CommonUtils.buildTemplateColumnKey(col.getName()), Function.identity()));

    // ensure that the required columns are present
    validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    // Every row copies its contract code and CFT from this lane, so all rows of one file share
    // them.
    ZoomLane correspondingStandardLane =
        zoomLaneService.getZoomLaneByCode(additionalParam, true);

    ZoomLaneDTO laneDTO = new ZoomLaneDTO();
    laneDTO.setClientContractCode(correspondingStandardLane.getClientContractCode());
    laneDTO.setParentStandardLaneCode(additionalParam);
    laneDTO.setCft(correspondingStandardLane.getCft());
    laneDTO.setOriginCity(row.getColumnValue(originCity));
    laneDTO.setDestinationCity(row.getColumnValue(destinationCity));
    // The pattern needs a two-digit day, a two-digit month and a four-digit year separated by
    // hyphens; the two flags are given in reverse order for the expiry date below.
    laneDTO.setEffectiveDate(
        CommonUtils.convertDateTime(
            row.getColumnValue(effectiveDate),
            dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})",
            true,
            false));
    laneDTO.setExpiryDate(
        CommonUtils.convertDateTime(
            row.getColumnValue(expiryDate),
            dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})",
            false,
            true));
    laneDTO.setLaneRateBasis(LaneRateBasis.NEGOTIATED);
    // new BigDecimal throws NumberFormatException on text such as "Rs 12", which fails the row;
    // "12.5" parses.
    laneDTO.setRate(new BigDecimal(row.getColumnValue(negotiatedRate)));
    // The result lands in forceOverlap, which decides whether createWithOverlap can hit the
    // overlap error.
    laneDTO.setForceOverlap(
        CommonUtils.convertToBoolean(row.getColumnValue(overlapExistingLanes), false));

    String remark = row.getColumnValue(remarks);
    createWithOverlap(laneDTO, remark);
  }

  /**
   * Throws only when the value is blank and the template marks the column required. A blank column
   * the template calls optional passes here and reaches the parsing in handleRow.
   */
  private void validateRequiredColumns(
      Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap,
      String[] columnsToValidateForBlank) {
    for (String columnName : columnsToValidateForBlank) {
      if (StringUtils.isBlank(row.getColumnValue(columnName))
          && importColumnsMap.get(columnName).isRequired()) {
        throw new PrimeBillingException(
            ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }

  /**
   * Upserts the lane and, only for a non-empty remark, records a remark tied to the saved lane's
   * code and status and to the current user. Both calls sit inside the try, so a CMSException from
   * either goes through the same check.
   */
  private void createWithOverlap(ZoomLaneDTO laneDTO, String remark) {
    try {
      ZoomLane createdLane = zoomLaneService.upsert(laneDTO, true);
      if (!StringUtils.isEmpty(remark)) {
        RemarkDTO remarkDTO = new RemarkDTO();
        remarkDTO.setRemark(remark);
        remarkDTO.setEntityName(EntityType.LANE.name());
        remarkDTO.setEntityStatus(createdLane.getStatus().name());
        remarkDTO.setEntityIdentifier(createdLane.getCode());
        remarkDTO.setUsername(UserContext.current().getUsername());
        remarkService.create(remarkDTO);
      }
    } catch (CMSException e) {
      // An overlap error code is rethrown with the service message plus a hint to set the overlap
      // column; any other CMSException is rethrown unchanged.
      if (e.getAppErrorCode() != null && e.getAppErrorCode().equals(Constants.OVERLAPPING_LANES_EXCEPTION)) {
        throw new CMSException(
            "Overlapping Lanes exist: ".concat(e.getAppErrorMessage())
                .concat(". Use 'Overlap Existing Lanes' = true to override this."));
      }

      throw e;
    }
  }
}
