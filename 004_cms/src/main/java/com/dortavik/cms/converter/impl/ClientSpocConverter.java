/*
 * Copies a client contact's name, email, phone, type, level and service type between DTO and
 * entity, returning null for a null source. The entity id flows only outward into the DTO, so
 * contacts built from a DTO always start without an id.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.entity.mysql.ClientSpoc;

import org.springframework.stereotype.Component;

@Component
public class ClientSpocConverter extends AbstractListConverter<ClientDTO.ClientSpocDTO, ClientSpoc> {

    @Override
    public ClientSpoc convertTo(ClientDTO.ClientSpocDTO source) {
        if (source != null) {
            ClientSpoc clientSpoc = new ClientSpoc();
            clientSpoc.setName(source.getName());
            clientSpoc.setEmail(source.getEmail());
            clientSpoc.setServiceType(source.getServiceType());
            clientSpoc.setPhoneNumber(source.getPhoneNumber());
            clientSpoc.setType(source.getType());
            clientSpoc.setLevel(source.getLevel());

            return clientSpoc;
        }
        return null;
    }

    @Override
    public ClientDTO.ClientSpocDTO convertFrom(ClientSpoc source) {
        // Has no active-flag check, so callers that must hide inactive contacts filter them first,
        // as ClientConverter does.
        if (source != null) {
            ClientDTO.ClientSpocDTO clientSpocDTO = new ClientDTO.ClientSpocDTO();
            clientSpocDTO.setId(source.getId());
            clientSpocDTO.setName(source.getName());
            clientSpocDTO.setEmail(source.getEmail());
            clientSpocDTO.setPhoneNumber(source.getPhoneNumber());
            clientSpocDTO.setType(source.getType());
            clientSpocDTO.setLevel(source.getLevel());
            clientSpocDTO.setServiceType(source.getServiceType());

            return clientSpocDTO;
        }
        return null;
    }
}
