/*
 * Imports lane rates one row at a time. The contract code and CFT come from a JSON object passed
 * as the extra parameter, not from a contract lookup. Once its dependencies are injected, the bean
 * registers itself for the retail lane rate import type; preProcess and postProcess only log. Each
 * row is checked for required values, mapped to a manual-basis lane DTO and upserted through the
 * lane service with an optional remark, and overlap errors are rethrown with a hint. Unlike the
 * consignor handler, it reads no contract and runs no baseline check after the upsert.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.CommonUtils;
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

import java.io.IOException;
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

@Service("zoomRetailLaneImportHandler")
public class ZoomRetailLaneImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ZoomRetailLaneImportHandler.class);
  private static final String originCity = "origincity";
  private static final String destinationCity = "destinationcity";
  private static final String effectiveDate = "effectivedate(dd-mm-yyyy)";
  private static final String expiryDate = "expirydate(dd-mm-yyyy)";
  private static final String laneRate = "lanerate(inrs)";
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
  private ImportHandlerRegistry importJobService;
  @Autowired
  private ApplicationContext applicationContext;

  @PostConstruct
  public void init() {
    // Fetches its own bean from the context and registers it under the retail lane rate type after
    // injection completes.
    this.importJobService
        .registerHandler(ImportType.ZOOM_RETAIL_LANE_RATE,
            (ImportHandler) this.applicationContext.getBean("zoomRetailLaneImportHandler"));
  }

  @Override
  public void preProcess(final DelimitedFileParser.RowIterator rowIterator, final ErrorLogWriter errorLogWriter,
      final String param) {
    log.info("Inside pre-processing of zoomRetailLaneImportHandler. Nothing to do as of now."
        + "exiting");
  }

  @Override
  public void postProcess(final ImportLog importLog) {
    log.info("Inside post-processing of zoomRetailLaneImportHandler. Nothing to do as of now. "
        + "exiting");
  }

  @Override
  public void handleRow(final Row row, final ImportTemplate template, final String additionalParam){

    // A new mapper is built and the same parameter is parsed again on every row. The parameter is
    // expected to look like {"contractCode":"C1","cft":"6"}.
    final ObjectMapper objectMapper = new ObjectMapper();
    Map<String, String> additionalParamMap = null;
    try {
      additionalParamMap = objectMapper.readValue(additionalParam, Map.class);
    } catch (IOException e) {
      // Malformed JSON surfaces as IOException and becomes a CMSException; the parser's detail is
      // not included in the message.
      throw new CMSException("Additional param could not be parsed.");
    }

    final String contractCode = additionalParamMap.get("contractCode");
    // The contract code and CFT are both checked before any column is read, so a bad parameter
    // fails every row the same way.
    if (StringUtils.isEmpty(contractCode)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Contract code cannot be empty");
    }
    final String cft = additionalParamMap.get("cft");
    if (StringUtils.isEmpty(cft)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "CFT cannot be empty");
    }

    // Collectors.toMap throws IllegalStateException if two template columns produce the same key.
    final Map<String, ImportTemplate.ImportColumn> importColumnsMap = template.getColumns().stream()
            .collect(Collectors.toMap(col -> CommonUtils.buildTemplateColumnKey(col.getName()), Function.identity()));
    validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    final ZoomLaneDTO laneDTO = new ZoomLaneDTO();
    laneDTO.setClientContractCode(contractCode);
    // Double.valueOf throws NumberFormatException for text such as "six". The CFT is used exactly
    // as given, with no default.
    laneDTO.setCft(Double.valueOf(cft));
    laneDTO.setOriginCity(row.getColumnValue(originCity));
    laneDTO.setDestinationCity(row.getColumnValue(destinationCity));
    laneDTO.setEffectiveDate(CommonUtils.convertDateTime(row.getColumnValue(effectiveDate), dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})", true, false));
    laneDTO.setExpiryDate(CommonUtils.convertDateTime(row.getColumnValue(expiryDate), dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})", false, true));
    laneDTO.setLaneRateBasis(LaneRateBasis.MANUAL);
    // The rate passes through a double. "100" becomes 100.0 with scale 1, whereas new
    // BigDecimal("100") would keep scale 0, and exponent text such as "1e2" is accepted as 100.0.
    laneDTO.setRate(BigDecimal.valueOf(Double.valueOf(row.getColumnValue(laneRate))));
    laneDTO.setIsExpress(isExpress(row.getColumnValue(isZoomExpress)));
    laneDTO.setForceOverlap(CommonUtils.convertToBoolean(row.getColumnValue(overlapExistingLanes), false));
    final String remark = row.getColumnValue(remarks);
    // Nothing follows the upsert, so rates are stored without any baseline comparison.
    createWithOverlap(laneDTO, remark);
  }

  private void validateRequiredColumns(final Row row, final Map<String, ImportTemplate.ImportColumn> importColumnsMap, final String[] columnsToValidateForBlank) {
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
   * Upserts the lane, then stores the remark if there is one, under the saved lane's code and
   * status and the current user's name.
   */
  private void createWithOverlap(final ZoomLaneDTO laneDTO, final String remark) {
    try {
      final ZoomLane createdLane = zoomLaneService.upsert(laneDTO,true);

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
      // The 413 code from the lane service marks overlapping lanes and gets a hint about the
      // overlap column; any other CMSException is rethrown unchanged.
      if (e.getAppErrorCode() != null && e.getAppErrorCode().equals(HttpStatus.PAYLOAD_TOO_LARGE.value())) {
        throw new CMSException("Overlapping Lanes exist: ".concat(e.getAppErrorMessage())
            .concat(". Use 'Overlap Existing Lanes' = true to override this."));
      }
      throw e;
    }
  }

  /**
   * Case-sensitive exact match, so "express", a blank cell or null all give false.
   */
  private Boolean isExpress(final String zoomExpress){
    return ZOOM_EXPRESS_STRING.equals(zoomExpress);
  }
}
