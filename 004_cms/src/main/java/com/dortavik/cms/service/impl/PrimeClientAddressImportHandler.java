/*
 * Imports client addresses row by row under ImportType.CLIENT_ADDRESS. For each row it builds a
 * name-to-column map from the template, runs the inherited common checks and then the city and
 * state checks. It then copies the value of each ImportAddressFields constant into a map that the
 * inherited handleRowAndSaveAddress receives. preProcess and postProcess return without doing
 * anything.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The bean name must match the getBean lookup in init, or registration fails.
 */
@Service("clientAddressImportHandler")
public class PrimeClientAddressImportHandler extends ClientAddressImportHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(PrimeClientAddressImportHandler.class);

  @Override
  @PostConstruct
  public void init() {
    // Registers the container's bean for this name rather than this, so the registered object is
    // the one Spring manages.
    importJobService.registerHandler(
        ImportType.CLIENT_ADDRESS,
        (ImportHandler) applicationContext.getBean("clientAddressImportHandler"));
  }

  @Override
  public void validateColumns(
      Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    // A field is rejected only when its value is blank and the template marks it required. Because
    // of the short-circuit, a template without a city column only throws NullPointerException when
    // the value is blank.
    if (StringUtils.isBlank(row.getColumnValue(ImportAddressFields.city.getValue()))
        && (importColumnsMap.get(ImportAddressFields.city.getValue())).isRequired()) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Missing required field [" + ImportAddressFields.city.getValue() + "]");
    }
    if (StringUtils.isBlank(row.getColumnValue(ImportAddressFields.state.getValue()))
        && (importColumnsMap.get(ImportAddressFields.state.getValue())).isRequired()) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Missing required field [" + ImportAddressFields.state.getValue() + "]");
    }
  }

  public void preProcess(
      DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String param) {
    return;
  }

  public void postProcess(ImportLog importLog) {
    return;
  }

  public void handleRow(Row row, ImportTemplate template, String additionalParam) {
    // Collectors.toMap throws IllegalStateException if two template columns share a name.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap =
        template.getColumns().stream()
            .collect(Collectors.toMap(ImportTemplate.ImportColumn::getName, Function.identity()));
    validateCommonRequiredColumns(row, importColumnsMap);
    validateColumns(row, importColumnsMap);

    Map<String, String> additionalMap = new HashMap<>();
    // Values are read for every ImportAddressFields constant, whatever columns the template lists.
    for (ImportAddressFields key : ImportAddressFields.values()) {
      additionalMap.put(key.getValue(), row.getColumnValue(key.getValue()));
    }
    handleRowAndSaveAddress(additionalMap);
  }
}
