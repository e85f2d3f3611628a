/*
 * Turns a contract DTO into the billing contract update payload, using only the new DTO's
 * attributes and the force-expired routes passed in. Attributes are grouped by name into a
 * multi-value map. Two families of array-style attributes, client custom fields and POD custom
 * fields, are then rebuilt into custom field objects by matching entries across four parallel
 * attribute names on their sequence number. Document names come from one further array attribute.
 */
package com.dortavik.cms.event.compose.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.event.compose.ContractUpdateComposer;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import com.dortavik.prime.billing.dto.CustomField;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component("primeContractUpdatePayloadComposer")
public class PrimeContractUpdatePayloadComposer
        implements ContractUpdateComposer<ClientContractDTO, ContractUpdatePayload> {

    @Override
    public ContractUpdatePayload compose(ClientContractDTO newDTO, ClientContractDTO oldDTO,
            Map<String, Long> forceExpiredRoutes) {
        // Several attributes can share one name, one per array element; the linked map keeps them
        // in the order the DTO lists them.
        MultiValueMap<String, ClientContractAttributeDTO> attributeMap = new LinkedMultiValueMap<>();
        newDTO.getAttributes().forEach(att -> {
            attributeMap.add(att.getName(), att);
        });

        ContractUpdatePayload contractUpdatePayload = new ContractUpdatePayload();
        contractUpdatePayload.setClientCode(newDTO.getClientCode());
        contractUpdatePayload.setContractCode(newDTO.getCode());
        contractUpdatePayload.setCustomClientFields(
                getCustomFields(attributeMap, "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME",
                        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_TYPE",
                        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_VALUE", "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS"));
        contractUpdatePayload.setCustomPodFields(getCustomFields(attributeMap,
                "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME",
                "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_TYPE",
                "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_VALUE",
                "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|USER_CREATED_OPTIONS"));
        // The documents list is set only when at least one such attribute exists; otherwise the
        // payload field keeps its default.
        if (attributeMap.containsKey("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME")) {
            List<String> documentNames = Lists.newArrayList();
            attributeMap.get("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME").forEach(doc -> {
                documentNames.add(doc.getValue());
            });
            contractUpdatePayload.setDocumentsRequired(documentNames);
        }
        contractUpdatePayload.setForceExpiredRoutes(forceExpiredRoutes);

        return contractUpdatePayload;
    }

    /**
     * The name attribute drives the result: there is one custom field per sequence under the name
     * key. Type, value and dropdown entries are matched by that sequence and are null where that
     * sequence has none. A missing name key gives an empty list. Field order follows map
     * iteration, not attribute order.
     */
    private List<CustomField> getCustomFields(MultiValueMap<String, ClientContractAttributeDTO> attributeMap,
            String nameAttribute, String inputTypeAttribute, String valuesAttribute, String dropdownValueAttribute) {
        if (!attributeMap.containsKey(nameAttribute)) {
            return Lists.newArrayList();
        }
        List<CustomField> customFields = Lists.newArrayList();
        Map<Integer, ClientContractAttributeDTO> fieldNameMap = createMap(attributeMap, nameAttribute);
        Map<Integer, ClientContractAttributeDTO> inputTypeMap = createMap(attributeMap, inputTypeAttribute);
        Map<Integer, ClientContractAttributeDTO> valuesMap = createMap(attributeMap, valuesAttribute);
        Map<Integer, ClientContractAttributeDTO> dropdownValueMap = createMap(attributeMap, dropdownValueAttribute);
        fieldNameMap.forEach((seq, att) -> {
            customFields.add(buildCustomField(att, inputTypeMap.get(seq), valuesMap.get(seq), dropdownValueMap.get(seq)));
        });
        return customFields;
    }

    /**
     * Keys entries by sequence. Two entries with the same name and sequence make Collectors.toMap
     * throw IllegalStateException. A missing name gives an empty map, so lookups by sequence
     * return null.
     */
    private Map<Integer, ClientContractAttributeDTO> createMap(
            MultiValueMap<String, ClientContractAttributeDTO> attributeMap, String attributeName) {
        if (attributeMap.containsKey(attributeName)) {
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
        customField.setInputType(inputTypeAttribute != null ? inputTypeAttribute.getValue() : null);
        // A direct value takes precedence over dropdown options. Dropdown options are split on
        // commas, so "A,B,C" becomes three values. With neither, values stay unset.
        if (valueAttribute != null) {
            customField.setValues(Lists.newArrayList(valueAttribute.getValue()));
        } else if (dropdownValueAttribute != null) {
            customField.setValues(Lists.newArrayList(dropdownValueAttribute.getValue().split(",")));
        }
        return customField;
    }

}
