/*
 * Builds a contract update payload only when one of three tracked attributes differs between a new
 * and an old contract DTO. The three are document requirements, custom fields from the client and
 * custom fields from POD. compose reads the old values from the old DTO's attribute list.
 * doCompose then maps the new attributes by name and compares each pair with a null-safe check. It
 * either fills a payload or returns null.
 */
package com.dortavik.cms.event.compose.impl;

import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.event.compose.Composer;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "contractUpdatePayloadComposer")
public class ContractUpdatePayloadComposer
    implements Composer<ClientContractDTO, ContractUpdatePayload> {

  @Autowired private ClientContractService clientContractService;

  /**
   * The first argument is the new contract and the second the old one. The old attribute list and
   * every old attribute name must be non-null, or a NullPointerException is thrown. A key that is
   * absent leaves its old value null.
   */
  @Override
  public ContractUpdatePayload compose(ClientContractDTO newDTO, ClientContractDTO oldDTO) {

    List<ClientContractAttributeDTO> attributesOld = oldDTO.getAttributes();

    String docRequirementsOld = null;
    String clientCustomFieldsOld = null;
    String podCustomFieldsOld = null;

    // If a key appears more than once, the last occurrence wins, which matches how the map in
    // doCompose keeps the last value.
    for (ClientContractAttributeDTO attribute : attributesOld) {
      if (attribute.getName().equals(ContractAttributeKey.DOCUMENTS_REQUIREMENTS.name())) {
        docRequirementsOld = attribute.getValue();
      } else if (attribute.getName().equals(ContractAttributeKey.CUSTOM_FIELDS_FROM_CLIENT.name())) {
        clientCustomFieldsOld = attribute.getValue();
      } else if (attribute.getName().equals(ContractAttributeKey.CUSTOM_FIELDS_FROM_POD.name())) {
        podCustomFieldsOld = attribute.getValue();
      }
    }
    return doCompose(newDTO, docRequirementsOld, clientCustomFieldsOld, podCustomFieldsOld);
  }

  private ContractUpdatePayload doCompose(
      ClientContractDTO newDTO,
      String docRequirementsOld,
      String clientCustomFieldsOld,
      String podCustomFieldsOld) {
    boolean updated = false;
    Map<String, String> newAttributesMap = new HashMap<>();
    for (ClientContractAttributeDTO newAttribute : newDTO.getAttributes()) {
      newAttributesMap.put(newAttribute.getName(), newAttribute.getValue());
    }

    String docRequirements =
        newAttributesMap.get(ContractAttributeKey.DOCUMENTS_REQUIREMENTS.name());
    if (!equals(docRequirements, docRequirementsOld)) {
      updated = true;
    }

    String clientCustomFields =
        newAttributesMap.get(ContractAttributeKey.CUSTOM_FIELDS_FROM_CLIENT.name());
    if (!equals(clientCustomFields, clientCustomFieldsOld)) {
      updated = true;
    }

    String podCustomFields =
        newAttributesMap.get(ContractAttributeKey.CUSTOM_FIELDS_FROM_POD.name());
    if (!equals(podCustomFields, podCustomFieldsOld)) {
      updated = true;
    }

    // The payload carries all three new values, not only the one that changed. For example, if old
    // documents are X, new documents are Y and the client fields are the same, the client fields
    // are still sent. A key missing from the new DTO is sent as null.
    if (updated) {
      ContractUpdatePayload payload = new ContractUpdatePayload();
      payload.setContractCode(newDTO.getCode());
      payload.setDocumentsRequired(docRequirements);
      payload.setCustomFieldsForClient(clientCustomFields);
      payload.setCustomFieldsForPOD(podCustomFields);
      return payload;
    }
    // Null means none of the tracked attributes changed, so callers must check the result before
    // using it.
    return null;
  }

  /**
   * Two nulls count as equal and a single null as different. So (null, null) gives true and ("a",
   * null) gives false, which means adding or removing an attribute marks the contract as updated.
   */
  private boolean equals(String str1, String str2) {
    return str1 == null ? (str2 == null ? true : false) : str1.equals(str2);
  }
}
