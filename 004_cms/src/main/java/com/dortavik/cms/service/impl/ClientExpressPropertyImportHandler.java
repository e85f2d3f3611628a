/*
 * Processes import rows one at a time to set a client's express-enabled flag for a service type.
 * At startup the registry is given this bean under CLIENT_EXPRESS_PROPERTY. For each row,
 * handleRow checks required cells against the template, then validates the service type and the
 * true/false cell. It then passes the parsed values to the dynamic property service for upsert.
 * The pre- and post-processing hooks do nothing, so no state is carried between rows.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.DynamicPropertyService;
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

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("clientExpressPropertyImportHandler")
public class ClientExpressPropertyImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory
      .getLogger(ClientExpressPropertyImportHandler.class);

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private DynamicPropertyService dynamicPropertyService;

  private static final String clientCodeCol = "Client Code";
  private static final String serviceTypeCol = "Service Type";
  private static final String expressEnabledCol = "Express Enabled(True/False)";
  private static List<String> allowedServiceTypes = Lists.newArrayList(ServiceType.ZOOM_CORPORATE.name(),
      ServiceType.DORTAVIK_AIR.name(), ServiceType.ZOOM_FRANCHISE.name());

  @PostConstruct
  public void init() {
    // Runs once after injection and registers the container's bean under this name, so the
    // registry routes CLIENT_EXPRESS_PROPERTY rows to this handler.
    importJobService.registerHandler(ImportType.CLIENT_EXPRESS_PROPERTY,
        (ImportHandler) applicationContext
            .getBean("clientExpressPropertyImportHandler"));
  }

  @Override
  public void handleRow(final Row row, ImportTemplate importTemplate, String additionalParam) {
    // Template columns are keyed by name with non-word characters removed and then lowercased,
    // which is the same key checkRequiredField builds from the header constants. Collectors.toMap
    // throws IllegalStateException if two template columns normalise to the same key.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns().stream()
        .collect(Collectors.toMap(col -> StringUtils.removeNonWordChars(col.getName()).toLowerCase(),
            Function.identity()));
    validateRequiredColumns(row, importColumnsMap);

    String clientCode = row.getColumnValue(clientCodeCol);

    // Only ZOOM_CORPORATE, DORTAVIK_AIR and ZOOM_FRANCHISE are accepted, matched case-sensitively.
    // This check also keeps valueOf below from throwing on unknown names.
    if (!allowedServiceTypes.contains(row.getColumnValue(serviceTypeCol))) {
      throw new CMSException(String.format("Service Type needs to be among : %s", allowedServiceTypes));
    }
    ServiceType serviceType = ServiceType.valueOf(row.getColumnValue(serviceTypeCol));
    // The cell must read true or false in any letter case, such as 'TRUE' or 'False'. Anything
    // else, such as 'yes' or '1', is rejected here; Boolean.valueOf would otherwise turn it into
    // false without complaint.
    String value = row.getColumnValue(expressEnabledCol);
    if (!(value.equalsIgnoreCase(Boolean.TRUE.toString()) || value
        .equalsIgnoreCase(Boolean.FALSE.toString()))) {
      throw new CMSException("Express Enabled can only be true or false");
    }
    Boolean enabled = Boolean.valueOf(value);
    dynamicPropertyService.upsertExpressEnabled(clientCode, serviceType, enabled);

  }

  @Override
  public void preProcess(final DelimitedFileParser.RowIterator rowIterator,
      final ErrorLogWriter errorLogWriter, String param) {

  }

  @Override
  public void postProcess(final ImportLog importLog) {

  }

  private void validateRequiredColumns(final Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    // The three columns are checked in this order, and the first missing one aborts the row.
    List<String> requiredFields =
        Arrays.asList(clientCodeCol, serviceTypeCol, expressEnabledCol);
    requiredFields.forEach(field -> checkRequiredField(field, row, importColumnsMap));

  }

  private void checkRequiredField(final String colName, final Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    // A blank cell fails only when the template marks that column as required. A blank in an
    // optional column is let through to handleRow.
    if (StringUtils.isBlank(row.getColumnValue(colName)) && importColumnsMap
        .get(StringUtils.removeNonWordChars(colName).toLowerCase()).isRequired()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Missing required field [" + colName + "]");
    }
  }
}
