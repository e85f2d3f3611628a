/*
 * Builds the contract update payload from the new contract DTO. It groups the DTO's attributes by
 * name, then joins the four custom-field attribute groups on their sequence number, giving one
 * CustomField per field-name entry. The contract code comes from the new DTO and the acting user's
 * email from the current UserContext.
 */
package com.dortavik.cms.event.compose.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.event.compose.ContractUpdateComposer;
import com.dortavik.finance.context.UserContext;
import com.dortavik.zoom.billing.dto.CustomField;
import com.dortavik.zoom.billing.dto.ZoomContractUpdatePayload;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component(value = "zoomContractUpdatePayloadComposer")
public class ZoomContractUpdatePayloadComposer implements ContractUpdateComposer<ClientContractDTO, ZoomContractUpdatePayload> {

  private static final String FIELD_NAME = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_NAME";
  private static final String FIELD_TYPE = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_TYPE";
  private static final String FIELD_VALUE = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_VALUE";
  private static final String USER_CREATED_OPTIONS =
      "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS";
  
  @Override
  public ZoomContractUpdatePayload compose(ClientContractDTO newDTO, ClientContractDTO oldDTO, Map<String, Long> attributes) {
    // A multi-value map keeps every attribute that shares a name, in insertion order, since each
    // array-field name holds one entry per sequence.
    MultiValueMap<String, ClientContractAttributeDTO> attributeMap = new LinkedMultiValueMap<>();
    newDTO.getAttributes().forEach(att -> {
      attributeMap.add(att.getName(), att);
    });
  
    ZoomContractUpdatePayload contractUpdatePayload = new ZoomContractUpdatePayload();
    contractUpdatePayload.setContractCode(newDTO.getCode());
    contractUpdatePayload.setClientCustomFields(getCustomFields(attributeMap));
    contractUpdatePayload.setActionTakenBy(UserContext.current().getEmail());
    return contractUpdatePayload;
  }
  
  private List<CustomField> getCustomFields(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMap) {
    // Without field-name attributes no field can be built, so the result is empty even when type,
    // value or option attributes exist.
    if (!attributeMap.containsKey(FIELD_NAME)) {
      return Lists.newArrayList();
    }
    List<CustomField> customFields = Lists.newArrayList();
    
    // Each map is keyed by sequence, so the field at sequence 2 is assembled from the name, type,
    // value and options entries that also carry sequence 2.
    Map<Integer, ClientContractAttributeDTO> fieldNameMap = createMap(attributeMap, FIELD_NAME);
    Map<Integer, ClientContractAttributeDTO> inputTypeMap = createMap(attributeMap, FIELD_TYPE);
    Map<Integer, ClientContractAttributeDTO> valuesMap = createMap(attributeMap, FIELD_VALUE);
    Map<Integer, ClientContractAttributeDTO> dropdownValuesMap = createMap(attributeMap, 
        USER_CREATED_OPTIONS);
    
    // Only the field-name map drives the loop, so type, value or option entries whose sequence has
    // no name entry are dropped, and partners missing for a name arrive as null. Output order
    // follows the map from Collectors.toMap, not attribute order.
    fieldNameMap.forEach((seq, att) ->
        customFields.add(buildCustomField(att, inputTypeMap.get(seq), valuesMap.get(seq), dropdownValuesMap.get(seq)))
    );
    return customFields;
  }
  
  private Map<Integer, ClientContractAttributeDTO> createMap(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMap, String attributeName) {
    if (attributeMap.containsKey(attributeName)) {
      // Two attributes with the same name and the same sequence make Collectors.toMap throw
      // IllegalStateException, which aborts the whole compose.
      return attributeMap.get(attributeName).stream()
          .collect(Collectors.toMap(ClientContractAttributeDTO::getSequence, Function.identity()));
    }
    return Maps.newHashMap();
  }
  
  private CustomField buildCustomField(ClientContractAttributeDTO nameAttribute,
      ClientContractAttributeDTO inputTypeAttribute, ClientContractAttributeDTO valueAttribute,
      ClientContractAttributeDTO dropdownValueAttribute) {
    CustomField customField = new CustomField();
    customField.setFieldName(nameAttribute.getValue());
    // The input type stays null when no type attribute shares this sequence.
    customField.setInputType(inputTypeAttribute !=  null ? inputTypeAttribute.getValue() : null);
    
    // A direct value wins over options, which are read only when no value attribute exists. For
    // example, options "A,B,C" become values [A, B, C]; split keeps spaces around commas and drops
    // trailing empty parts. With neither attribute present, values is not set.
    if (valueAttribute != null) {
      customField.setValues(
          Lists.newArrayList(valueAttribute.getValue()));
    }
    else if (dropdownValueAttribute != null) {
      customField.setValues(
          Lists.newArrayList(dropdownValueAttribute.getValue().split(",")));
    }
    
    return customField;
  }
}
