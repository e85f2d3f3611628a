/*
 * Imports consignor lane rates one row at a time for the client contract whose code arrives as the
 * extra parameter. Once its dependencies are injected, the bean registers itself for the consignor
 * lane rate import type. preProcess and postProcess only log, so all the work is in handleRow.
 * Each row is checked for required values and turned into a lane DTO using the contract's CFT. The
 * DTO is upserted through the lane service, an optional remark is attached, and the lane is
 * finally compared with the consignor baseline for the same origin, destination and CFT.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneBaseline;
import com.dortavik.cms.enums.LaneBaselineType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.ZoomLaneBaselineService;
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
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service("ZoomRetailConsignorLaneImportHandler")
public class ZoomRetailConsignorLaneImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ZoomRetailConsignorLaneImportHandler.class);
  /**
   * These are the column keys that rows and the template map are looked up with. For the required
   * check to find a column, each key must equal what CommonUtils.buildTemplateColumnKey produces
   * from that column's template name.
   */
  private static final String originCity = "origincity";
  private static final String destinationCity = "destinationcity";
  private static final String effectiveDate = "effectivedate(dd-mm-yyyy)";
  private static final String expiryDate = "expirydate(dd-mm-yyyy)";
  private static final String laneRate = "lanerate(inrskg)";
  private static final String isZoomExpress = "zoom/express";
  private static final String overlapExistingLanes = "overlapexistinglanes";
  private static final String remarks = "remarks";
  /**
   * The overlap flag and remarks are not in this list, so those columns may be blank; a blank
   * overlap value falls back to false.
   */
  private static final String[] columnsToValidate = {originCity, destinationCity, effectiveDate,
      expiryDate, laneRate, isZoomExpress};
  private static final String dateFormatter = "dd-MM-yyyy";
  private static final String ZOOM_EXPRESS_STRING = "Express";

  @Autowired
  private ZoomLaneService zoomLaneService;
  @Autowired
  private RemarkService remarkService;
  @Autowired
  private ClientContractService clientContractService;
  @Autowired
  private ImportHandlerRegistry importJobService;
  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private ZoomLaneBaselineService zoomLaneBaselineService;

  /**
   * Fetches its own bean from the context and registers it under the consignor lane rate type
   * after injection completes.
   */
  @PostConstruct
  public void init() {
    this.importJobService
        .registerHandler(ImportType.ZOOM_RETAIL_CONSIGNOR_LANE_RATE,
            (ImportHandler) this.applicationContext.getBean("ZoomRetailConsignorLaneImportHandler"));
  }

  @Override
  public void preProcess(final DelimitedFileParser.RowIterator rowIterator, final ErrorLogWriter errorLogWriter,
      final String param) {
    log.info("Inside pre-processing of ZoomRetailConsignorLaneImportHandler. Nothing to do as of "
        + "now.exiting");
  }

  @Override
  public void postProcess(final ImportLog importLog) {
    log.info("Inside post-processing of ZoomRetailConsignorLaneImportHandler. Nothing to do as of now. "
        + "exiting");
  }

  @Override
  public void handleRow(final Row row, final ImportTemplate template, final String additionalParam){

    final ZoomLaneDTO laneDTO = new ZoomLaneDTO();
    laneDTO.setClientContractCode(additionalParam);
    // The contract is looked up before any column is read, so an unknown contract code fails every
    // row with the same message.
    final Double cft = getCftFromContract(additionalParam);

    // Collectors.toMap throws IllegalStateException if two template columns produce the same key.
    final Map<String, ImportTemplate.ImportColumn> importColumnsMap = template.getColumns().stream()
        .collect(Collectors.toMap(col -> CommonUtils.buildTemplateColumnKey(col.getName()), Function.identity()));
    // Runs before any value is converted, so a missing required value is reported by name instead
    // of failing later in date or number parsing.
    validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    // When the contract has no CFT, the default constant is used; this CFT also keys the baseline
    // lookup.
    laneDTO.setCft(cft != null? cft : Constants.DEFAULT_CFT_VALUE);
    laneDTO.setOriginCity(row.getColumnValue(originCity));
    laneDTO.setDestinationCity(row.getColumnValue(destinationCity));
    // Both dates must be two digits, two digits and four digits separated by dashes, read as
    // day-month-year; the two boolean flags are passed in opposite order for the effective and
    // expiry dates.
    laneDTO.setEffectiveDate(CommonUtils.convertDateTime(row.getColumnValue(effectiveDate), dateFormatter, "([0-9]{2})-([0-9]{2})-([0-9]{4})",
        true, false));
    laneDTO.setExpiryDate(CommonUtils.convertDateTime(row.getColumnValue(expiryDate), dateFormatter,
        "([0-9]{2})-([0-9]{2})-([0-9]{4})", false, true));
    laneDTO.setLaneRateBasis(LaneRateBasis.MANUAL);
    // new BigDecimal keeps the text's exact digits and scale, so "12.50" stays 12.50 with scale 2;
    // non-numeric text throws NumberFormatException.
    laneDTO.setRate(new BigDecimal(row.getColumnValue(laneRate)));
    laneDTO.setIsExpress(isExpress(row.getColumnValue(isZoomExpress)));
    laneDTO.setForceOverlap(CommonUtils.convertToBoolean(row.getColumnValue(overlapExistingLanes), false));
    final String remark = row.getColumnValue(remarks);
    // The upsert comes before the baseline check, so the baseline is only read for a lane the
    // service accepted, and any baseline exception is raised after the upsert and remark calls
    // have returned.
    createWithOverlap(laneDTO, remark);
    validateBaseLine(laneDTO);
  }

  /**
   * Reads the consignor baseline by origin, destination and CFT; when none exists no check is
   * made. BigDecimal.compareTo returns -1, 0 or 1, and a positive result means the baseline rate
   * is above the row's rate; the exception message carries the baseline value.
   */
  private void validateBaseLine(final ZoomLaneDTO laneDTO) {
    final ZoomLaneBaseline zoomLaneBaseline = zoomLaneBaselineService
        .readByTypeAndOriginAndDestinationAndCft(LaneBaselineType.ZOOM_CONSIGNOR, laneDTO.getOriginCity(),
            laneDTO.getDestinationCity(), laneDTO.getCft());
    if (zoomLaneBaseline != null && zoomLaneBaseline.getRate().compareTo(laneDTO.getRate()) > Constants.ONE.intValue())
      throw new CMSException("Lane Rate less than Baseline Rate " + zoomLaneBaseline.getRate());
  }

  private void validateRequiredColumns(final Row row,
      final Map<String, ImportTemplate.ImportColumn> importColumnsMap,
      final String[] columnsToValidateForBlank) {
    for (String columnName : columnsToValidateForBlank) {
      // The template lookup only runs for blank values because && stops early, and a blank value
      // fails only when its template column is marked required.
      if (StringUtils.isBlank(row.getColumnValue(columnName)) && importColumnsMap.get(columnName).isRequired()) {
        throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }

  /**
   * Upserts the lane, then stores the remark if there is one, and translates the service's overlap
   * error into a message that points at the overlap column.
   */
  private void createWithOverlap(final ZoomLaneDTO laneDTO, final String remark) {
    try {
      final ZoomLane createdLane = zoomLaneService.upsert(laneDTO,true);

      // The remark is stored against the saved lane's code and status, under the username from the
      // current UserContext.
      if (!StringUtils.isEmpty(remark)) {
        final RemarkDTO remarkDTO = new RemarkDTO();
        remarkDTO.setRemark(remark);
        remarkDTO.setEntityName(EntityType.LANE.name());
        remarkDTO.setEntityStatus(createdLane.getStatus().name());
        remarkDTO.setEntityIdentifier(createdLane.getCode());
        remarkDTO.setUsername(UserContext.current().getUsername());
        remarkService.create(remarkDTO);
      }
    } catch (CMSException e) {
      // The lane service reports overlapping lanes with the 413 code. That case is rethrown with a
      // hint about the overlap column; any other CMSException passes through unchanged.
      if (e.getAppErrorCode() != null && e.getAppErrorCode().equals(HttpStatus.PAYLOAD_TOO_LARGE.value())) {
        throw new CMSException("Overlapping Lanes exist: ".concat(e.getAppErrorMessage())
            .concat(". Use 'Overlap Existing Lanes' = true to override this."));
      }
      throw e;
    }
  }

  /**
   * Case-sensitive exact match, so "express", " Express", a blank cell or null all give false.
   */
  private Boolean isExpress(final String zoomExpress){
    return ZOOM_EXPRESS_STRING.equals(zoomExpress);
  }

  /**
   * Throws when no contract has this code. The CFT it returns may still be null, and handleRow
   * replaces null with the default.
   */
  private Double getCftFromContract(final String clientContractCode) {

    final ClientContract contract = clientContractService.getByCode(clientContractCode);
    if (contract == null)
      throw new CMSException("No Contract exists with code " + clientContractCode);

    return clientContractService.getCft(contract);
  }
}
