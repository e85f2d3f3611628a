/*
 * Declares storage for clients. It loads a client by id or code, saves and deletes clients and
 * their addresses, searches by keyword, and reads filtered pages with a matching count. It also
 * checks which client codes are valid, reads spoc details with a count, finds sibling clients, and
 * maps client codes to ids and spoc ids to client ids.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.dtos.ClientNameMappingDTO;
import com.dortavik.cms.dtos.ClientSpocDetailsRequestDTO;
import com.dortavik.cms.dtos.ClientSpocLiteDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

public interface IClientDao {

  Client getById(Long id);

  Client getByCode(String code);

  Client save(Client client);

  void delete(Client client);

  ClientAddress save(ClientAddress clientCodeAddress);

  List<Client> getClients(String code);

  List<Client> search(String keyword);

  /**
   * pageRequest applies only to this list; getCount takes the same four filters without paging.
   */
  List<Client> get(String code, String parentCode, List<String> statuses, List<String> clientCodes, PageRequest pageRequest);

  Long getCount(String code, String parentCode, List<String> statuses, List<String> clientCodes);

  List<ClientNameMappingDTO> findValidClientCodes(List<String> clientCodes);

  List<ClientSpocLiteDTO> getClientSpocDetails(ClientSpocDetailsRequestDTO clientSpocDetailsRequestDTO);

  Integer getCountForRequest(ClientSpocDetailsRequestDTO clientSpocDetailsRequestDTO);

  List<Client> getClientSiblings(List<String> clientCodes);

  Map<Long, String> readClientIdToCode(List<String> clientCodes);
  
  /**
   * Input is a set of spoc ids, so duplicates are already collapsed.
   */
  Map<Long, Long> readSpocIdToClientId(Set<Long> spocIds);
}
