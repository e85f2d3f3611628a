/*
 * Declares how clients and contracts become update payloads: one per contract, a list per client,
 * a SPOC payload per client, and one from a given client and contract pair.
 */
package com.dortavik.cms.event.compose;

import com.dortavik.cms.dtos.ClientCreateUpdateSpocDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.finance.zoom.dto.ClientCreateUpdateDTO;

import java.util.List;

/**
 * Builds the client create/update payloads sent to Zoom and the sales playbook.
 */
public interface ClientUpdateComposer {

  ClientCreateUpdateDTO compose(ClientContract clientContract);

  List<ClientCreateUpdateDTO> compose(Client client);

  ClientCreateUpdateSpocDTO composeSpocDTO(Client client);

  ClientCreateUpdateDTO preparePayload(Client client, ClientContract clientContract);
}
