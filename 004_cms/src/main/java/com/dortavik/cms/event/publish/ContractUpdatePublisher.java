/*
 * Compares new and old contract DTOs to publish updates, sends contract activation notices, and
 * reports whether a contract changed.
 */
package com.dortavik.cms.event.publish;

import com.dortavik.cms.dtos.ClientBusinessTypeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;

import java.util.Map;

public interface ContractUpdatePublisher<T> {
  
  void compareAndPublish(T newDTO, T oldDTO, Map<String, Long > oldAttributes);
  
  void sendContractActiveNotification(ClientBusinessTypeDTO clientBusinessTypeDTO);
  
  boolean isUpdated(ClientContractDTO newDTO, ClientContractDTO oldDTO);
}
