/*
 * Converts between a client address DTO and its MySQL entity in both directions. The address type
 * picks which fields are copied: MAILING addresses carry attention, header, contact and footer,
 * while every other type, including a missing type (which defaults to BILLING), carries GST, PAN,
 * primary flag and email instead. Both directions copy the shared location fields. Inbound values
 * are normalised by upper-casing GSTIN, PAN, city and state and lower-casing email. Outbound
 * conversion returns only active addresses, so inactive ones come back as null.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.entity.mysql.ClientAddress;
import com.dortavik.cms.enums.AddressType;

import org.springframework.stereotype.Component;

@Component
public class ClientAddressConverter extends AbstractListConverter<ClientDTO.ClientAddressDTO, ClientAddress> {

    @Override
    public ClientAddress convertTo(ClientDTO.ClientAddressDTO source) {
        if (source != null) {
            ClientAddress clientAddress = new ClientAddress();
            // A null type is stored as BILLING, and because the MAILING check below compares the
            // raw source value, a null type also takes the billing branch.
            clientAddress.setAddressType(source.getAddressType() == null ? AddressType.BILLING : source.getAddressType());
            if (source.getAddressType() == AddressType.MAILING) {
                clientAddress.setAttention(source.getAttention());
                clientAddress.setHeader(source.getHeader());
                clientAddress.setContact(source.getContact());
                clientAddress.setFooter(source.getFooter());
            } else {
                clientAddress.setGstin(source.getGstin() != null ? source.getGstin().toUpperCase() : null);
                // PAN is upper-cased with no null check, so every non-mailing address must carry a
                // PAN; GSTIN and email are optional and stay null.
                clientAddress.setPan(source.getPan().toUpperCase());
                clientAddress.setGstApplicable(source.getGstApplicable());
                clientAddress.setGstExemptionType(source.getGstExemptionType());
                clientAddress.setGstPercentage(source.getGstPercentage());
                clientAddress.setPrimary(source.getPrimary());
                clientAddress.setEmail(source.getEmail() != null ? source.getEmail().toLowerCase() : null);
            }
            clientAddress.setBillingLegalEntityName(source.getBillingLegalEntityName());
            clientAddress.setAddressLine1(source.getAddressLine1());
            clientAddress.setAddressLine2(source.getAddressLine2());
            // City and state are upper-cased without null checks, so both are required for every
            // address type.
            clientAddress.setCity(source.getCity().toUpperCase());
            clientAddress.setLandmark(source.getLandmark());
            clientAddress.setPincode(source.getPincode());
            clientAddress.setState(source.getState().toUpperCase());

            return clientAddress;
        }
        return null;
    }

    @Override
    public ClientDTO.ClientAddressDTO convertFrom(ClientAddress source) {
        // An inactive address is treated like a null source and yields null, which lets callers
        // hide deactivated rows without deleting them.
        if (source != null && source.getIsActive()) {
            ClientDTO.ClientAddressDTO clientAddressDTO = new ClientDTO.ClientAddressDTO();
            clientAddressDTO.setId(source.getId());
            clientAddressDTO.setAddressType(source.getAddressType() == null ? AddressType.BILLING : source.getAddressType());
            if (AddressType.MAILING.equals(source.getAddressType())) {
                clientAddressDTO.setAttention(source.getAttention());
                clientAddressDTO.setHeader(source.getHeader());
                clientAddressDTO.setContact(source.getContact());
                clientAddressDTO.setFooter(source.getFooter());
            } else {
                // Stored GSTIN and PAN are returned as saved (already upper-cased on the way in),
                // while email is lower-cased again on the way out.
                clientAddressDTO.setGstin(source.getGstin());
                clientAddressDTO.setPan(source.getPan());
                clientAddressDTO.setGstApplicable(source.getGstApplicable());
                clientAddressDTO.setGstExemptionType(source.getGstExemptionType());
                clientAddressDTO.setGstPercentage(source.getGstPercentage());
                clientAddressDTO.setPrimary(source.getPrimary());
                clientAddressDTO.setEmail(source.getEmail() != null ? source.getEmail().toLowerCase() : null);
            }
            clientAddressDTO.setBillingLegalEntityName(source.getBillingLegalEntityName());
            clientAddressDTO.setAddressLine1(source.getAddressLine1());
            clientAddressDTO.setAddressLine2(source.getAddressLine2());
            clientAddressDTO.setLandmark(source.getLandmark());
            clientAddressDTO.setCity(source.getCity());
            clientAddressDTO.setState(source.getState());
            clientAddressDTO.setPincode(source.getPincode());

            return clientAddressDTO;
        }
        return null;
    }
}
