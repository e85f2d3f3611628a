/*
 * Imports micromarket rows one at a time. At startup this bean registers itself with the import
 * registry for the MICRO_MARKET type. For each row, handleRow checks the template's required
 * columns, turns the cells into a MicroMarketDTO and passes it to the micromarket service, with a
 * ServiceType taken from the current user's business context. Numeric cells become BigDecimal
 * values and date cells are parsed as dd/MM/yyyy into epoch millis. A non-blank remark is first
 * saved through the remark service so that only its id goes into the DTO. preProcess and
 * postProcess do nothing.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.MicroMarketDTO;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.MicroMarketService;
import com.dortavik.cms.service.RemarkService;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("microMarketImportHandler")
public class MicroMarketImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(
    MicroMarketImportHandler.class);

  /**
   * Joda pattern used both to parse dates and in the error message; it must agree with the
   * two-digit/two-digit/four-digit regex in parseDateField.
   */
  private static final String dateFormatter = "dd/MM/yyyy";

  /**
   * Header texts passed verbatim to row.getColumnValue, so they must match the import sheet's
   * column names exactly, including spacing and punctuation.
   */
  private static final String micromarketCode = "Micromarket Code";
  private static final String minCft = "Min. CFT";
  private static final String maxDiscount = "Max. Discount (%)";
  private static final String minFuelSurcharge = "Min. Fuel Surcharge (%)";
  private static final String minFovClient = "Min. FOV Client (%)";
  private static final String minFovDortavik = "Min. FOV Dortavik (%)";
  private static final String minProccessingCharges = "Min. Processing Charges (Rs/CN)";
  private static final String effectiveDate = "Effective date (dd/mm/yyyy)";
  private static final String expiryDate = "Expiry date (dd/mm/yyyy)";
  private static final String remarks = "Remarks";

  //REQUIRED SERVICES

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private MicroMarketService microMarketService;

  @Autowired
  private RemarkService remarkService;

  @PostConstruct public void init() {
    importJobService.registerHandler(ImportType.MICRO_MARKET,
      (ImportHandler) applicationContext
        .getBean("microMarketImportHandler"));
  }

  @Override public void preProcess(DelimitedFileParser.RowIterator iterator,
    ErrorLogWriter errorLogWriter, String additionalParam) {
    //do nothing
    return;
  }

  /**
   * The required-column check runs before conversion, so a blank required cell is reported as
   * missing rather than as a number or date error. ServiceType.valueOf needs a constant named
   * exactly like the business context enum, and throws IllegalArgumentException otherwise.
   */
  @Override public void handleRow(Row row, ImportTemplate importTemplate,
    String additionalParam) {

    //Check if all required columns are present
    validateRequiredColumns(row, importTemplate);

    //Extract data from row into dto
    MicroMarketDTO microMarketDTO = convertRowToDto(row);

    //Call create micromarket method
    microMarketService.create(microMarketDTO, ServiceType
      .valueOf(UserContext.current().getBusinessContext().name()));
  }

  @Override public void postProcess(ImportLog importLog) {
    //do nothing
    return;
  }


  /**
   * Walks the template's columns in order and throws BAD_REQUEST on the first required one whose
   * cell is blank. A row missing two required fields therefore reports only the first one.
   */
  private void validateRequiredColumns(Row row, ImportTemplate importTemplate) {
    for (ImportTemplate.ImportColumn importColumn : importTemplate
      .getColumns()) {
      if (importColumn.isRequired() && StringUtils
        .isBlank(row.getColumnValue(importColumn.getName()))) {
        throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field ["
          + importColumn.getName() + "]");
      }
    }
  }

  private MicroMarketDTO convertRowToDto(Row row) {

    // Both dates are parsed before the builder runs. A malformed date aborts the row before any
    // remark is created.
    DateTime effectiveDate = parseDateField(row.getColumnValue(MicroMarketImportHandler.effectiveDate));
    DateTime expiryDate = parseDateField(row.getColumnValue(MicroMarketImportHandler.expiryDate));

    // The numeric cells are converted inside the chain before generateRemarks, so a bad number
    // also stops the row before a remark is saved. Null dates stay null instead of becoming zero
    // millis.
    return MicroMarketDTO.builder()
      .zoomMMCode(row.getColumnValue(micromarketCode))
      .minimumCft(getBigDecimalFromString(minCft, row.getColumnValue(minCft)))
      .maximumDiscount(getBigDecimalFromString(maxDiscount, row.getColumnValue(maxDiscount)))
      .minimumFsc(getBigDecimalFromString(minFuelSurcharge, row.getColumnValue(minFuelSurcharge)))
      .minimumFovClient(getBigDecimalFromString(minFovClient, row.getColumnValue(minFovClient)))
      .minimumFovDortavik(getBigDecimalFromString(minFovDortavik, row.getColumnValue(minFovDortavik)))
      .minimumProcessingCharge(getBigDecimalFromString(minProccessingCharges,
        row.getColumnValue(minProccessingCharges)))
      .effectiveDate(effectiveDate == null ? null : effectiveDate.getMillis())
      .expiryDate(expiryDate == null ? null : expiryDate.getMillis())
      .remarksIds(generateRemarks(row.getColumnValue(remarks)))
      .build();

  }

  /**
   * Blank or whitespace-only cells map to null. For example, "12.5" gives 12.5, while "12,5" makes
   * BigDecimal throw, and that is rethrown as a CMSException reading "Min. CFT can only take
   * numeric inputs. 12,5 is invalid".
   */
  private BigDecimal getBigDecimalFromString(String columnName, String columnValue) {
    if (StringUtils.isEmpty(columnValue) || StringUtils.isBlank(columnValue))
      return null;
    try{
      return new BigDecimal(columnValue);
    } catch (Exception ex) {
      throw new CMSException(columnName+" can only take numeric inputs. "+columnValue+" is invalid");
    }
  }

  /**
   * A blank remark returns an empty list without calling the service. Otherwise one RemarkDTO
   * tagged with the MICROMARKET entity name is stored, and the id from the saved copy is wrapped
   * in a fixed-size list.
   */
  private List<String> generateRemarks(String remark) {

    if (StringUtils.isBlank(remark) || StringUtils.isBlank(remark))
      return new ArrayList<>();

    RemarkDTO remarkDTO = new RemarkDTO();
    remarkDTO.setRemark(remark);
    remarkDTO.setEntityName(EntityType.MICROMARKET.name());

    remarkDTO = remarkService.create(remarkDTO);

    return Arrays.asList(remarkDTO.getId());
  }

  private DateTime parseDateField(String value) {
    if (StringUtils.isEmpty(value) || StringUtils.isBlank(value))
      return null;
    // Requires exactly two digits, slash, two digits, slash, four digits; a one-digit day or
    // month, or dashes instead of slashes, fails here with a PrimeBillingException.
    if (!value.matches("([0-9]{2})/([0-9]{2})/([0-9]{4})"))
      throw new PrimeBillingException(
          "Date Format Incorrect for " + value + ". Use Format: "
              + dateFormatter);
    // Strings that pass the regex but are not real calendar dates are left to Joda, whose parser
    // throws. A valid value becomes midnight in the JVM's default time zone.
    return DateTimeFormat.forPattern(dateFormatter).parseDateTime(value);
  }

}
