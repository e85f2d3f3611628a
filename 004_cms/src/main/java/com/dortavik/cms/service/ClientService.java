/*
 * Client master operations: creating, updating, deleting and looking up clients by id or code;
 * managing contact points (SPOCs) and their emails; converting, deduplicating and hashing
 * addresses; searching and paging; and publishing client data. Lookups come in entity form
 * (Client) and DTO form (ClientDTO). Search results are built with the shared
 * clientToClientSearchDTO function. Update takes flags to bypass the GST check and SPOC
 * validations.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientListDTO;
import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.dtos.ClientSearchDTO;
import com.dortavik.cms.dtos.ClientSpocDetailsRequestDTO;
import com.dortavik.cms.dtos.ClientSpocLiteDTO;
import com.dortavik.cms.dtos.ClientSpocRequestDTO;
import com.dortavik.cms.dtos.ClientSpocResponseDTO;
import com.dortavik.cms.dtos.ClientSquadDTO;
import com.dortavik.cms.dtos.ClientStateToAddressDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.enums.AddressType;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.response.Page;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.prime.billing.dto.LoadingUnloadingApplicabilityDto;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.springframework.data.util.Pair;

public interface ClientService {
  /**
   * Shared mapper from entity to search DTO. It copies only code, name, legal entity name and
   * parent code, so other DTO fields keep their defaults. As an interface field it is a single
   * static instance, and it dereferences c, so a null Client throws NullPointerException.
   */
  Function<Client, ClientSearchDTO> clientToClientSearchDTO = c -> {
    ClientSearchDTO dto = new ClientSearchDTO();
    dto.setCode(c.getCode());
    dto.setName(c.getName());
    dto.setLegalEntityName(c.getLegalEntityName());
    dto.setParentCode(c.getParentCode());
    return dto;
  };

  ClientDTO getClient(Long clientId);

  ClientDTO createClient(ClientDTO clientDTO);

  /**
   * The two booleans bypass the GST check, the same flag validateGSTin takes, and the SPOC
   * validations.
   */
  ClientDTO updateClient(
      String clientCode,
      ClientDTO clientDTO,
      boolean byPassGstCheck,
      boolean byPassSpocValidations);

  void sendClientUpdateNotifications(String clientName);

  void validateGSTin(ClientDTO clientDTO, boolean byPassGstCheck);

  /**
   * getClient is overloaded: a Long id returns a ClientDTO, a String code returns a Client entity,
   * and the two-argument form adds includeInactive.
   */
  Client getClient(String clientCode);

  List<Client> getClients(List<String> code);

  void deleteClient(Long clientId, String clientCode);

  Client getClientByCode(String clientCode);

  List<Client> getClientsByCodeIn(List<String> clientCodes);

  Client getClient(String clientCode, boolean includeInactive);

  ClientDTO getClientDTOByCode(String clientCode);

  /**
   * Writes one SPOC for a client code, given the SPOC type, service type, and the contact's email,
   * level, name and phone.
   */
  void upsertClientSpoc(
      String clientCode,
      ClientSpocType clientSpocType,
      ServiceType serviceType,
      String emailId, Integer level, String name, String phone);

  ClientAddress saveClientAddress(final ClientDTO.ClientAddressDTO clientAddressDTO, final Client client);

  List<ClientSearchDTO> search(String term);

  PaginatedResponse<ClientListDTO> getPaginated(String code, String name,
                                               List<ClientStatus> statusList,
                                               List<ServiceType> serviceTypes,
                                               Integer page, Integer size);

  List<Client> getClientsByStateAndCreatedBetween(
      State stateId, DateTime fromTimestamp,
      DateTime toTimestamp);

  /**
   * fetchSpocEmails returns a list and fetchSpocEmail a single String for the same inputs; the
   * third variant also takes a service type.
   */
  List<String> fetchSpocEmails(Client client, ClientSpocType clientSpocType, Integer spocId);

  String fetchSpocEmail(Client client, ClientSpocType spocType, Integer spocId);

  List<String> fetchSpocEmailsByTypeAndServiceType(
      Client client, ClientSpocType spocType,
      Integer spocId, ServiceType serviceType);

  ClientSpoc fetchFirstSpoc(String clientCode, String serviceType);

  String fetchCreatedByEmail(Client client);

  /**
   * Both dedupe methods return a single address DTO. The first works over a list with a failFast
   * flag, and the second checks one candidate against a list.
   */
  ClientDTO.ClientAddressDTO dedupeAddresses(
      List<ClientDTO.ClientAddressDTO> clientAddressDTOList,
      boolean failFast);

  ClientDTO.ClientAddressDTO dedupe(List<ClientDTO.ClientAddressDTO> clientAddressDTOS,
                                                  ClientDTO.ClientAddressDTO clientAddressDTO);

  /**
   * Two directions: DTO to entity here, and entity to DTO below, which needs the caller to pass a
   * map of StateDTO keyed by String.
   */
  ClientAddress convertClientAddress(ClientDTO.ClientAddressDTO src);

  ClientDTO.ClientAddressDTO convertClientAddress(final ClientAddress clientAddress,
                                                                final Map<String, StateDTO> states);

  List<ClientDTO.ClientAddressDTO> getClientAddresses(Client client);

  /**
   * The useIso flag and the address type shape the state-keyed result.
   */
  ClientStateToAddressDTO getStateToAddress(
      final String clientCode,
      final boolean useIso,
      AddressType addressType);

  ClientDTO.ClientAddressDTO getPrimaryBillingAddress(String clientCode);

  /**
   * Returns the primary billing address paired with a String. getAddressHash returns addresses
   * keyed by String, and getAddressFromHash turns such a string back into an address.
   */
  Pair<String, ClientDTO.ClientAddressDTO> getPrimaryBillingAddressHash(String clientCode);

  List<ClientSquadDTO> getAllClientSquads();

  void notifyClientCreation(String clientCode);

  LoadingUnloadingApplicabilityDto getLoadingUnloadingApplicabilityForClient(
      String clientCode,
      ServiceType serviceType);

  String getLatestErpAddressCode(String clientCode);

  List<ClientPropertiesDTO> getClientOldMapping();

  Map<String, ClientDTO.ClientAddressDTO> getAddressHash(
      String clientCode,
      String state,
      AddressType addressType);

  ClientDTO.ClientAddressDTO getAddressFromHash(String addressHash);

  void assertBusinessPOCsExists(String userEmail, ServiceType serviceType);

  void assertServicePOCsExists(String userEmail, ServiceType serviceType);

  void publishAll();

  void publishAllToZoombook(List<String> clientCodes);

  /**
   * Takes unverified codes and returns a String-to-String map.
   */
  Map<String, String> validateClientCodes(List<String> unverifiedCodes);

  Map<String, String> getClientCodesVsName(List<String> clientCodes);

  /**
   * Returns a Page of lite SPOC DTOs built from the request's criteria.
   */
  Page<ClientSpocLiteDTO> getClientSpocDetails(ClientSpocDetailsRequestDTO request);

  List<ClientDTO> readClientDTOByCodes(List<String> clientCodes);

  void publishToZoomForClient(String clientCode);

  List<ClientListDTO> getClientSiblings(List<String> clientCodes);

  ClientSpocResponseDTO getClientSpocs(ClientSpocRequestDTO request);
}
