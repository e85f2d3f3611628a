/*
 * Processes import rows one at a time to create or update a client SPOC and then trigger client
 * update notifications. At startup the bean registers itself with the import registry under
 * CLIENT_SPOC_BULK_UPDATE. For each row, handleRow parses the SPOC type and service type and
 * checks required cells for the accepted SPOC types. It then checks the level range, and only
 * after that calls the client service to upsert and notify. The pre- and post-processing hooks are
 * empty, so no state is shared between rows.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Upserts one SPOC per row for a client and service type. Only DORTAVIK_BUSINESS, DORTAVIK_FINANCE and
 * SERVICE_POC types are accepted.
 */
@Service("clientSpocBulkUpdateImportHandler")
public class ClientSpocBulkUpdateImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory
      .getLogger(ClientSpocBulkUpdateImportHandler.class);

  final static String clientCodeCol = "Client Code";
  final static String serviceTypeCol = "Service Type";
  final static String levelCol = "SPOC Level";
  final static String spocTypeCol = "SPOC Type";
  final static String emailCol = "Email ID";
  final static String nameCol = "Name";
  final static String phoneCol = "Phone";

  /**
   * Columns checked for blanks for each of the accepted SPOC types.
   */
  private static final List<String> requiredFieldsDortavikSpoc =
      Arrays.asList(clientCodeCol, spocTypeCol, serviceTypeCol, levelCol, emailCol);

  private static final List<String> requiredFieldsOtherSpoc =
      Arrays.asList(clientCodeCol, spocTypeCol, serviceTypeCol, levelCol, emailCol, nameCol, phoneCol);

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private ClientService clientService;


  @PostConstruct
  public void init() {
    // Registers the container's bean under this name, so CLIENT_SPOC_BULK_UPDATE imports are
    // routed here.
    importJobService.registerHandler(ImportType.CLIENT_SPOC_BULK_UPDATE,
        (ImportHandler) applicationContext
            .getBean("clientSpocBulkUpdateImportHandler"));
  }

  @Override
  public void handleRow(final Row row, ImportTemplate importTemplate, String additionalParam) {
    log.info("Entering spoc Update handleRow for row: {}, importTemplate: {}, additionalParam: {}",
        row, importTemplate, additionalParam);

    // Keyed by the exact template column name, so the header constants must match template names
    // character for character to be found.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns().stream()
        .collect(Collectors.toMap(ImportTemplate.ImportColumn::getName, Function.identity()));

    ClientSpocType clientSpocType;
    try {
      // A name that is not an enum constant, or a missing cell, makes valueOf throw. The failure
      // is rewrapped with the exception message, so the row error says what was wrong.
      clientSpocType = ClientSpocType.valueOf(row.getColumnValue(spocTypeCol));
    } catch (Exception e) {
      throw new CMSException(String.format("Unknown client spoc type: %s", e.getMessage()));
    }

    ServiceType serviceType;
    try {
      serviceType = ServiceType.valueOf(row.getColumnValue(serviceTypeCol));
    } catch (Exception e) {
      throw new CMSException(String.format("Unknown service type: %s", e.getMessage()));
    }

    // Parsing comes before the required-field checks, so a blank SPOC Type or Service Type cell is
    // reported as unknown rather than as missing.
    validateRequiredColumns(row, clientSpocType, importColumnsMap);
    validateSpocDetails(row, importColumnsMap);

    // The email is trimmed before it is stored. The level is parsed again here, and by this point
    // it has passed the 1 to 6 range check.
    clientService.upsertClientSpoc(
        row.getColumnValue(clientCodeCol),
        clientSpocType,
        serviceType,
        row.getColumnValue(emailCol).trim(),
        Integer.parseInt(row.getColumnValue(levelCol)),
        row.getColumnValue(nameCol),
        row.getColumnValue(phoneCol)
    );

    // Notifications are sent once per row, after that row's upsert.
    clientService.sendClientUpdateNotifications(row.getColumnValue(clientCodeCol));
  }

  @Override
  public void preProcess(final DelimitedFileParser.RowIterator rowIterator,
      final ErrorLogWriter errorLogWriter, String param) {

  }

  @Override
  public void postProcess(final ImportLog importLog) {

  }

  private void validateSpocDetails(final Row row,
      final Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    // A blank or non-numeric level makes parseInt throw NumberFormatException, which is not
    // rewrapped here.
    Integer spocLevel = Integer.parseInt(row.getColumnValue(levelCol));
    // Accepts 1 through 6 inclusive; for example, 0 or 7 is rejected with a bad-request code.
    if(spocLevel < 1 || spocLevel > 6) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("Invalid SPOC Level: %s", spocLevel));
    }
  }

  private void validateRequiredColumns(final Row row, final ClientSpocType clientSpocType,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    // Only these three SPOC types pass. Any other constant fails with code 400 before any field is
    // checked.
    switch (clientSpocType) {
      case DORTAVIK_BUSINESS: case DORTAVIK_FINANCE: case SERVICE_POC:
        requiredFieldsDortavikSpoc.forEach(field -> checkRequiredFieldDortavikSpoc(field, row, importColumnsMap));
        break;
      default:
        throw new CMSException(400, String
            .format("SPOC Type '%s' is not allowed to be uploaded from this feature.", clientSpocType.name()));
    }
  }

  private void checkRequiredFieldDortavikSpoc(final String colName, final Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    ImportTemplate.ImportColumn column = importColumnsMap.get(colName);
    // A blank cell fails only when the template has this column and marks it as required.
    // BooleanUtils.isTrue treats a null flag as not required.
    if(StringUtils.isBlank(row.getColumnValue(colName))
        && column != null && BooleanUtils.isTrue(column.isRequired())) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Missing required field [" + colName + "]");
    }
  }
}
