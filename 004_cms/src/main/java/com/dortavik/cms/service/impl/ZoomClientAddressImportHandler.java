/*
 * Import handler for ZOOM_CLIENT_ADDRESS rows, registered with the import job service at startup.
 * For each row, handleRow checks the common required columns and copies every address field into a
 * map. It then replaces city and state with the values from the pincode lookup and defaults a
 * blank primary flag to "false". Finally it passes the map to the inherited
 * handleRowAndSaveAddress. preProcess, postProcess and the extra column validation do nothing
 * here.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.PincodeDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("zoomClientAddressImportHandler")
public class ZoomClientAddressImportHandler extends ClientAddressImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ZoomClientAddressImportHandler.class);

  @Autowired private MetaStoreService metaStoreService;

  @Override
  @PostConstruct
  public void init() {
    importJobService.registerHandler(ImportType.ZOOM_CLIENT_ADDRESS,
        (ImportHandler) applicationContext.getBean("zoomClientAddressImportHandler"));
  }

  @Override
  public void validateColumns(Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap) {

  }

  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String additionalParam) {

  }

  public void postProcess(ImportLog importLog) {

  }

  @Transactional
  public void handleRow(Row row, ImportTemplate template, String additionalParam) {
    // Collectors.toMap throws IllegalStateException if two template columns share a name, so such
    // a template fails on its first row.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap =
        template.getColumns().stream().collect(Collectors.toMap(ImportTemplate.ImportColumn::getName, Function.identity()));

    validateCommonRequiredColumns(row, importColumnsMap);
    validateColumns(row, importColumnsMap);

    Map<String, String> additionalMap = new HashMap<>();

    // Every ImportAddressFields key goes into the map, including columns the row leaves empty.
    for (ImportAddressFields key : ImportAddressFields.values()) {
      additionalMap.put(key.getValue(), row.getColumnValue(key.getValue()));
    }

    final String pinCode = row.getColumnValue(ImportAddressFields.pincode.getValue());

    PincodeDTO pincodeDTO = metaStoreService.fetchPincode(pinCode);

    // The row is rejected with BAD_REQUEST when the lookup finds nothing or lacks a state or
    // district name. Otherwise the looked-up values overwrite any city or state given in the file,
    // with district name used as city.
    if (pincodeDTO == null || pincodeDTO.getStateName() == null || pincodeDTO.getDistrictName() == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "invalid pincode : " + pinCode);
    }
    additionalMap.put(ImportAddressFields.city.getValue(), pincodeDTO.getDistrictName());
    additionalMap.put(ImportAddressFields.state.getValue(), pincodeDTO.getStateName());

    // Only a blank or missing primary value becomes "false". Any non-blank text passes through
    // unchanged.
    if (StringUtils.isBlank(row.getColumnValue(ImportAddressFields.primary.getValue()))) {
      additionalMap.put(ImportAddressFields.primary.getValue(), "false");
    }
    handleRowAndSaveAddress(additionalMap);
  }
}
