/*
 * Converts a client between its DTO and MySQL entity, including the nested address and contact
 * collections. It delegates the nested collections to the injected ClientAddressConverter and
 * ClientSpocConverter. Each inherited list conversion is copied into a new ArrayList with Guava.
 * Outbound conversion hides inactive contacts here, while inactive addresses are handled by the
 * address converter. Inbound conversion upper-cases the client and parent codes.
 */
package com.dortavik.cms.converter.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientConverter extends AbstractListConverter<ClientDTO, Client> {

    private static final Logger log = LoggerFactory.getLogger(ClientConverter.class);

    /**
     * Field-injected collaborators; they must be wired before either conversion runs, because both
     * directions dereference them.
     */
    @Autowired
    ClientAddressConverter clientAddressConverter;

    @Autowired
    ClientSpocConverter clientSpocConverter;

    @Override
    public ClientDTO convertFrom(Client source) {
        if (source != null) {
            ClientDTO clientDTO = new ClientDTO();

            clientDTO.setCode(source.getCode());
            clientDTO.setParentCode(source.getParentCode());
            clientDTO.setName(source.getName());
            clientDTO.setLegalEntityName(source.getLegalEntityName());
            clientDTO.setTan(source.getTan());
            clientDTO.setDortavikVendorCode(source.getDortavikVendorCode());
            // The entity state's code must exactly match the name of a ClientStatus constant;
            // otherwise Enum.valueOf throws IllegalArgumentException and the whole conversion
            // fails.
            clientDTO.setClientStatus(ClientStatus.valueOf(source.getState().getCode()));
            clientDTO.setIndustryType(source.getIndustryType());
            clientDTO.setAddresses(Lists.newArrayList(clientAddressConverter.convertListFrom(source.getClientAddresses())));
            // Contacts are filtered to active ones before conversion, because ClientSpocConverter
            // itself has no active check.
            clientDTO.setContacts(Lists.newArrayList(clientSpocConverter.convertListFrom(source.getClientSpocs().stream().filter(BaseEntity::getIsActive).collect(Collectors.toList()))));

            return clientDTO;


        }

        return null;
    }

    @Override
    public Client convertTo(ClientDTO source) {
        if (source != null) {
            // Client status and contact ids are not copied inbound, so the new entity carries only
            // the editable master data.
            Client client = new Client();
            client.setCode(source.getCode().toUpperCase());
            // Both code and parent code are upper-cased without null checks, so a DTO must supply
            // both.
            client.setParentCode(source.getParentCode().toUpperCase());
            client.setName(source.getName());
            client.setLegalEntityName(source.getLegalEntityName());
            client.setTan(source.getTan());
            client.setDortavikVendorCode(source.getDortavikVendorCode());
            client.setIndustryType(source.getIndustryType());
            client.setClientAddresses(Lists.newArrayList(clientAddressConverter.convertListTo(source.getAddresses())));
            client.setClientSpocs(Lists.newArrayList(clientSpocConverter.convertListTo(source.getContacts())));

            return client;
        }

        return null;
    }
}
