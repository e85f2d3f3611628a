/*
 * Imports discounts one row at a time for the ZOOM_DISCOUNT import type. Each row is checked for
 * blank required cells, parsed into a discount DTO and upserted through the discount service. When
 * the row has a remark, it is stored against the saved discount using the code and status the
 * service returns. preProcess and postProcess only log. The flow mirrors the corporate lane
 * handler, but validation failures raise CMSException and there is no contract lookup.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.DiscountCriteria;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.DiscountDTO;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.DiscountService;
import com.dortavik.cms.service.RemarkService;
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

@Service("zoomDiscountImportHandler")
public class ZoomDiscountImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ZoomDiscountImportHandler.class);

  /**
   * Row header keys; each must equal what buildTemplateColumnKey yields for the template's column
   * names, since required flags are looked up by them.
   */
  private static final String code = "code";
  private static final String criteria = "criteria";
  private static final String type = "type";
  private static final String value = "value";
  private static final String floorAmount = "flooramount";
  private static final String effectiveDate = "effectivedate(dd-mm-yyyy)";
  private static final String expiryDate = "expirydate(dd-mm-yyyy)";
  private static final String remarks = "remarks";

  /**
   * Remarks is not listed, so it never fails validation.
   */
  private static final String[] columnsToValidate = new String[] {code, criteria, type, value,
      floorAmount, effectiveDate, expiryDate};


  private static final String dateFormatter = "dd-MM-yyyy";

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private DiscountService discountService;

  @Autowired
  private RemarkService remarkService;

  @PostConstruct
  public void init() {
    // Runs once after injection, so the registry can route ZOOM_DISCOUNT files to this bean before
    // any import is handled.
    importJobService.registerHandler(ImportType.ZOOM_DISCOUNT,
        (ImportHandler) applicationContext.getBean("zoomDiscountImportHandler"));
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String param) {
    log.info("Inside pre-processing of zoomDiscountImportHandler. Nothing to do as of now.exiting");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.info("Inside post-processing of zoomDiscountImportHandler. Nothing to do as of now. " +
        "exiting");
  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    // Keyed like the row headers so validation can read each column's required flag; duplicate
    // built keys make Collectors.toMap throw IllegalStateException.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap =
        importTemplate.getColumns().stream().collect(Collectors
            .toMap(col -> CommonUtils.buildTemplateColumnKey(col.getName()), Function.identity()));
    validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    DiscountDTO discountDTO = new DiscountDTO();
    discountDTO.setCode(row.getColumnValue(code));
    // Criteria and type texts go through the enums' lookup helpers, and what an unknown text
    // yields depends on those helpers.
    discountDTO.setCriteria(DiscountCriteria.getDiscountCriteria(row.getColumnValue(criteria)));
    discountDTO.setType(DiscountType.getDiscountType(row.getColumnValue(type)));
    // new BigDecimal(String) keeps the written scale, so "10.50" stays 10.50 rather than becoming
    // 10.5 as in the lane handler; non-numeric text throws NumberFormatException.
    discountDTO.setValue(new BigDecimal(row.getColumnValue(value)));
    discountDTO.setFloorAmount(new BigDecimal(row.getColumnValue(floorAmount)));

    // Cells must match two digits, dash, two digits, dash, four digits; effective and expiry
    // conversions pass opposite boolean flags.
    discountDTO.setEffectiveDate(CommonUtils
        .convertDateTime(row.getColumnValue(effectiveDate), dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})", true, false));

    discountDTO.setExpiryDate(CommonUtils
        .convertDateTime(row.getColumnValue(expiryDate), dateFormatter,
            "([0-9]{2})-([0-9]{2})-([0-9]{4})", false, true));

    String remark = row.getColumnValue(remarks);
    // The remark is passed even when blank, and createDiscount decides whether to store it.
    createDiscount(discountDTO,remark);
  }

  /*
   * Create discount
   */
  private void createDiscount(DiscountDTO discountDTO, String remark) {
    try {
      // The remark uses the DTO returned by upsert rather than the input, so it gets the saved
      // code and status.
      DiscountDTO discount = discountService.upsert(discountDTO,true);
      if(!StringUtils.isEmpty(remark)){
        RemarkDTO remarkDTO = new RemarkDTO();
        remarkDTO.setRemark(remark);
        remarkDTO.setEntityName(EntityType.DISCOUNT.name());
        remarkDTO.setEntityStatus(discount.getStatus().name());
        remarkDTO.setEntityIdentifier(discount.getCode());
        remarkDTO.setUsername(UserContext.current().getUsername());
        remarkService.create(remarkDTO);
      }
    } catch (CMSException e) {
      // CMSException is rethrown unchanged; other runtime exceptions are not caught and propagate
      // as well.
      throw e;
    }
  }

  /*
   * Validate if required columns are not blank
   */
  private void validateRequiredColumns(Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap,
      String[] columnsToValidateForBlank) {
    for (String columnName : columnsToValidateForBlank) {
      // Only the first blank required column is reported; a blank column that the template marks
      // optional passes this check.
      if (StringUtils.isBlank(row.getColumnValue(columnName))
          && importColumnsMap.get(columnName).isRequired()) {
        throw new CMSException(
            ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + columnName + "]");
      }
    }
  }

}
