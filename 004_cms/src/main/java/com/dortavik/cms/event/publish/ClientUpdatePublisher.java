/*
 * Publishes client and contract changes as outbound events; implementations choose the payloads
 * and topics.
 */
package com.dortavik.cms.event.publish;

import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;

import java.util.List;

public interface ClientUpdatePublisher {

  void publishContractChange(ClientContract contract);

  void publishClientChange(Client client);

  void publishClientContractChange(Client newClient, ClientContract contract);

  void publishCompassToZoombookEvents(List<String> clientCodes);
}
