/*
 * Imports one client address per row. handleRowAndSaveAddress reads a map keyed by lowercase
 * column names and looks up the client by code. It builds a ClientAddressDTO, resolves its state
 * from the cached states map, then checks or clears the GSTIN. It rejects a duplicate address or a
 * second primary address before saving through ClientService. Subclasses supply init and
 * validateColumns, and validateCommonRequiredColumns gives them the shared required-field check.
 * Each failed check throws CMSException, and saving is the last step, so a rejected row saves
 * nothing.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ClientDTO.ClientAddressDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.entity.mongo.ImportTemplate.ImportColumn;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.StateDTO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public abstract class ClientAddressImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ClientAddressImportHandler.class);

  /**
   * Each constant carries the lowercase key used to read both the additional map and the row
   * columns, and callers use that value directly.
   */
  public enum ImportAddressFields {
    clientCode("clientcode"),
    pincode("pincode"),
    billingLegalEntityName("billinglegalentityname"),
    addressLine1("addressline1"),
    addressLine2("addressline2"),
    city("city"),
    state("state"),
    landmark("landmark"),
    gstin("gstin"),
    pan("pan"),
    gstapplicable("gstapplicable"),
    gstexemptedreason("gstexemptedreason"),
    gstpercentage("gstpercentage"),
    primary("primary");

    private String value;

    ImportAddressFields(String val) {
      this.value = val;
    }

    public String getValue() {
      return value;
    }
  };

  @Autowired
  protected ApplicationContext applicationContext;

  @Autowired
  protected ClientService clientService;

  @Autowired
  protected ImportHandlerRegistry importJobService;
  @Autowired
  private ICacheFactory cacheFactory;

  public abstract void init();

  @Transactional
  public void handleRowAndSaveAddress(Map<String, String> additionalMap) {
    ClientAddressDTO clientAddressDto = new ClientAddressDTO();
    // An unknown client code gives null here, and the row is rejected with BAD_REQUEST before any
    // field is read.
    Client client = clientService.getClient(additionalMap.get(ImportAddressFields.clientCode.value));

    if (client == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                            "Client with code [" + additionalMap.get(ImportAddressFields.clientCode.value) + "] not found in system");
    }

    clientAddressDto.setPincode(additionalMap.get(ImportAddressFields.pincode.value));
    // Boolean.parseBoolean is true only for "true" in any case, so a missing value or text such as
    // "yes" or "1" makes the address non-primary.
    clientAddressDto.setPrimary(Boolean.parseBoolean(additionalMap.get(ImportAddressFields.primary.value)));
    clientAddressDto.setBillingLegalEntityName(additionalMap.get(ImportAddressFields.billingLegalEntityName.value));
    clientAddressDto.setAddressLine1(additionalMap.get(ImportAddressFields.addressLine1.value));
    clientAddressDto.setAddressLine2(additionalMap.get(ImportAddressFields.addressLine2.value));
    clientAddressDto.setCity(additionalMap.get(ImportAddressFields.city.value));
    clientAddressDto.setState(additionalMap.get(ImportAddressFields.state.value));
    clientAddressDto.setLandmark(additionalMap.get(ImportAddressFields.landmark.value));
    clientAddressDto.setPan(additionalMap.get(ImportAddressFields.pan.value));
    clientAddressDto.setGstApplicable(GSTStatus.getGSTStatus(additionalMap.get(ImportAddressFields.gstapplicable.value)));
    // A blank or missing gstpercentage gives null; non-numeric text throws NumberFormatException.
    String gstPercentage = additionalMap.get(ImportAddressFields.gstpercentage.value);
    // Surrounding spaces are trimmed first, so " 18 " becomes the BigDecimal 18.
    clientAddressDto.setGstPercentage(StringUtils.isNotBlank(gstPercentage) ? new BigDecimal(gstPercentage.trim()) : null);
    clientAddressDto.setGstin(additionalMap.get(ImportAddressFields.gstin.value));
    // The exemption type is set only when the key is present in the map, so an empty string still
    // reaches getGSTExemptionType while a missing key leaves the field unset.
    if (additionalMap.get(ImportAddressFields.gstexemptedreason.value) != null) {
      clientAddressDto.setGstExemptionType(GSTExemptionType.getGSTExemptionType(additionalMap.get(ImportAddressFields.gstexemptedreason.value)));
    }

    // The lookup uses the raw state text, so it must match the cache key exactly. An unmatched
    // state fails with INTERNAL_ERROR rather than BAD_REQUEST.
    final StateDTO stateDTO = cacheFactory.getStatesMap().get(clientAddressDto.getState());
    if (stateDTO == null) {
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), String.format("State: %s not found in Meta Store", clientAddressDto.getState()));
    }

    // This runs after the state is resolved because the GSTIN check needs the StateDTO.
    validateGSTin(clientAddressDto, stateDTO);

    List<ClientAddressDTO> clientAddressDTOList = clientService.getClientAddresses(client);
    // A non-null result is an existing address that matches the new one, and it is included in the
    // error message.
    ClientAddressDTO dedupedAddress = clientService.dedupe(clientAddressDTOList, clientAddressDto);
    if (null != dedupedAddress) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),  "Duplicate Address found. - " + dedupedAddress);
    }
    // Only one primary address is allowed per client
    if (Boolean.parseBoolean(additionalMap.get(ImportAddressFields.primary.value))) {
      // The check uses the address list fetched before saving, so it sees only primaries that
      // already exist for this client.
      Optional<ClientAddressDTO> clientAddressDTO = clientAddressDTOList.stream().filter(ClientAddressDTO::getPrimary).findAny();
      if (clientAddressDTO.isPresent()) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "primary address already exists. - " );
      }
    }
    clientService.saveClientAddress(clientAddressDto, client);
    log.info("Imported client address with line 1 - {}", clientAddressDto.getAddressLine1());
  }

  /**
   * Only the APPLICABLE status keeps the GSTIN and passes it to CommonUtils.isValidGstin with the
   * state. Any other status, including null, clears the GSTIN, so the saved address carries none.
   */
  private void validateGSTin(ClientAddressDTO addressDTO, StateDTO stateDTO) {

    if (GSTStatus.APPLICABLE.equals(addressDTO.getGstApplicable())) {
      CommonUtils.isValidGstin(addressDTO.getGstin(), stateDTO, false);
    } else {
      addressDTO.setGstin(null);
    }
  }

  /**
   * Subclasses validate a row's columns here and can call validateCommonRequiredColumns for the
   * three shared fields.
   */
  public abstract void validateColumns(Row row, Map<String, ImportColumn> importColumnsMap);

  protected void validateCommonRequiredColumns(Row row, Map<String, ImportColumn> importColumnsMap) {
    if (StringUtils.isBlank(row.getColumnValue(ImportAddressFields.clientCode.value)) && importColumnsMap.get(ImportAddressFields.clientCode.value).isRequired()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" + ImportAddressFields.clientCode.value + "]");
    }

    if (StringUtils.isBlank(row.getColumnValue(ImportAddressFields.pincode.value)) && importColumnsMap.get(ImportAddressFields.pincode.value).isRequired()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" + ImportAddressFields.pincode.value + "]");
    }

    if (StringUtils.isBlank(row.getColumnValue(ImportAddressFields.addressLine1.value)) && importColumnsMap.get(ImportAddressFields.addressLine1.value).isRequired()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" + ImportAddressFields.addressLine1.value + "]");
    }
  }
}
