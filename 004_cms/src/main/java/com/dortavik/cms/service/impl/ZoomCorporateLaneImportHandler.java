/*
 * Imports corporate lane rates one spreadsheet row at a time, and preProcess and postProcess only
 * log, so all the work happens in handleRow. Each row is checked for blank required cells and
 * turned into a manually rated lane DTO that carries the contract's CFT. The DTO is then created
 * as an active, approved lane. An optional remark is stored against the new lane afterwards, and
 * an overlapping-lane rejection is rethrown with a hint to set the overlap column.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractService;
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

@Service("zoomCorporateLaneImportHandler")
public class ZoomCorporateLaneImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ZoomCorporateLaneImportHandler.class);

  /**
   * Keys read from each row; required flags are looked up by these same strings, so they must
   * equal the keys built from the template column names.
   */
  private static final String originCity = "origincity";
  private static final String destinationCity = "destinationcity";
  private static final String effectiveDate = "effectivedate(dd-mm-yyyy)";
  private static final String expiryDate = "expirydate(dd-mm-yyyy)";
  private static final String laneRate = "lanerate(inrs/kg)";
  private static final String tatDays = "tat(indays)";
  private static final String expectedVolume = "expectedvolume(intons)";
  private static final String isZoomExpress = "zoom/express";
  private static final String discountCode = "discountcode";
  private static final String overlapExistingLanes = "overlapexistinglanes";
  private static final String remarks = "remarks";

  /**
   * Columns checked for blank values; a blank one fails the row only if the template marks that
   * column required.
   */
  private static final String[] columnsToValidate = new String[] {originCity, destinationCity,
      effectiveDate, expiryDate, laneRate, isZoomExpress};


  private static final String dateFormatter = "dd-MM-yyyy";

  private static final String ZOOM_EXPRESS_STRING = "Express";

  @Autowired
  private ZoomLaneService zoomLaneService;

  @Autowired
  private ClientContractService clientContractService;

  @Autowired
  private RemarkService remarkService;

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @PostConstruct
  public void init() {
    // Both import types resolve to this one bean, so lane-rate and air-lane-rate files go through
    // identical row handling.
    importJobService.registerHandler(ImportType.ZOOM_CORPORATE_LANE_RATE,
        (ImportHandler) applicationContext.getBean("zoomCorporateLaneImportHandler"));
    importJobService.registerHandler(ImportType.DORTAVIK_AIR_LANE_RATE,
        (ImportHandler) applicationContext.getBean("zoomCorporateLaneImportHandler"));
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator,
      ErrorLogWriter errorLogWriter, String contractCode) {
    log.info(
        "Inside pre-processing of zoomLaneImportHandler. Nothing "
            + "to do as of now.exiting");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.info(
        "Inside post-processing of zoomLaneImportHandler. Nothing to do as "
            + "of now. exiting");
  }

  @Override
  public void handleRow(Row row, ImportTemplate template, String clientContractCode) {
    // Template columns are keyed the same way as row headers so validation can find each column's
    // required flag; Collectors.toMap throws IllegalStateException if two column names build the
    // same key.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = template.getColumns().stream()
        .collect(Collectors
            .toMap(col -> CommonUtils.buildTemplateColumnKey(col.getName()), Function.identity()));

    validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    ZoomLaneDTO laneDTO = new ZoomLaneDTO();
    laneDTO.setClientContractCode(clientContractCode);

    // get CFT of client contract having given contract code
    Double cft = getCftFromContract(clientContractCode);
    // A contract without a CFT falls back to the default constant; a missing contract has already
    // thrown inside getCftFromContract.
    laneDTO.setCft(cft != null ? cft : Constants.DEFAULT_CFT_VALUE);

    laneDTO.setOriginCity(row.getColumnValue(originCity));
    laneDTO.setDestinationCity(row.getColumnValue(destinationCity));
    // Cells must match two digits, dash, two digits, dash, four digits; the effective and expiry
    // conversions pass opposite boolean flags.
    laneDTO.setEffectiveDate(CommonUtils
        .convertDateTime(row.getColumnValue(effectiveDate), dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})", true, false));
    laneDTO.setExpiryDate(CommonUtils
        .convertDateTime(row.getColumnValue(expiryDate), dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})",
            false, true));
    laneDTO.setLaneRateBasis(LaneRateBasis.MANUAL);
    // The text passes through a double first, so BigDecimal.valueOf keeps only the shortest
    // decimal form: "12.50" becomes 12.5, and a non-numeric cell throws NumberFormatException,
    // failing the row.
    laneDTO.setRate(BigDecimal.valueOf(Double.parseDouble(row.getColumnValue(laneRate))));
    // Only the exact text Express marks the lane express; "express" or a blank cell yields false.
    laneDTO.setIsExpress(isExpress(row.getColumnValue(isZoomExpress)));
    // Sent on as the force-overlap flag, with false given as the default for the conversion.
    laneDTO.setForceOverlap(
        CommonUtils.convertToBoolean(row.getColumnValue(overlapExistingLanes), false));

    String remark = row.getColumnValue(remarks);

    // The remark is not validated; createWithOverlap stores it only when it is non-empty.
    createWithOverlap(laneDTO, remark);
  }

  /*
   * Validate if required columns are not blank
   */
  private void validateRequiredColumns(Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap,
      String[] columnsToValidateForBlank) {
    // Throws on the first blank required column in array order, so a row reports one missing field
    // at a time.
    for (String columnName : columnsToValidateForBlank) {
      if (StringUtils.isBlank(row.getColumnValue(columnName))
          && importColumnsMap.get(columnName).isRequired()) {
        throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }

  /*
   * Creates Zoom lane using provided zoom lane details
   */
  private void createWithOverlap(ZoomLaneDTO laneDTO, String remark) {
    try {
      // The remark is written only after the lane exists, because it needs the created lane's code
      // and status.
      ZoomLane createdLane = zoomLaneService.createActiveApproved(laneDTO);
      if(!StringUtils.isEmpty(remark)){
        RemarkDTO remarkDTO = new RemarkDTO();
        remarkDTO.setRemark(remark);
        remarkDTO.setEntityName(EntityType.LANE.name());
        remarkDTO.setEntityStatus(createdLane.getStatus().name());
        remarkDTO.setEntityIdentifier(createdLane.getCode());
        remarkDTO.setUsername(UserContext.current().getUsername());
        remarkService.create(remarkDTO);
      }
    } catch (CMSException e) {
      // Only the overlapping-lanes error code is rewrapped with a hint about the Overlap Existing
      // Lanes column; the new exception carries just the message, and every other CMSException
      // propagates unchanged.
      if (e.getAppErrorCode() != null && e.getAppErrorCode().equals(Constants.OVERLAPPING_LANES_EXCEPTION)) {
        throw new CMSException("Overlapping Lanes exist: ".concat(e.getAppErrorMessage())
            .concat(". Use 'Overlap Existing Lanes' = true to override this."));
      }
      throw e;
    }
  }

  /*
   * Gets CFT value from the contract having provided clientContractCode
   */
  private Double getCftFromContract(String clientContractCode) {
    // The contract is read once per row, so each row of a file repeats this lookup.
    ClientContract contract = clientContractService.getByCode(clientContractCode);
    if (contract == null) {
      throw new CMSException("No Contract exists with code " + clientContractCode);
    }
    return clientContractService.getCft(contract);
  }

  /**
   * A case-sensitive comparison against a literal.
   */
  private Boolean isExpress(String zoomExpress) {
    return "Express".equals(zoomExpress);
  }

}
