/*
 * Contract operations expressed in ClientContractDTO terms: lookup by id, codes or client,
 * filtered and paged listing, creation, update, cloning, status changes, and resolving the active
 * contract for a client, service type, origin, destination and movement. Many signatures parallel
 * ClientContractService, which works with ClientContract entities. convert turns entity lists into
 * DTOs and takes the same isPerforated flag as getClientContractByCode. Reference and MM code
 * filling, bulk pincode serviceability and ODA/OPA category lookup are also exposed here.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityRequestDTO;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityResponseDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ContractRequestDTO;
import com.dortavik.cms.dtos.ContractResponseDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.util.List;
import java.util.Set;

import org.springframework.data.util.Pair;

public interface ClientContractHelperService {

  ClientContractDTO getClientContract(Long contractId);

  List<ClientContractDTO> getClientContractDTOs(Set<String> contractCodes);

  ClientContractDTO getClientContractByCode(String contractCode, boolean isPerforated);

  List<ClientContractDTO> getClientContractByClientCode(String clientCode);

  /**
   * Takes the filters in the same order as ClientContractService.getByFilters.
   */
  List<ClientContractDTO> getByFilters(
      String clientCode,
      String parentClientCode,
      List<ContractStatus> statuses,
      ServiceType serviceType,
      String codePattern,
      List<String> zoomConsignorCodes,
      Integer page, Integer size);

  /**
   * Takes the same filters and paging inputs as getByFilters but returns a PaginatedResponse
   * wrapper instead of a bare list.
   */
  PaginatedResponse<ClientContractDTO> getPaginatedContractsByFilters(
      String clientCode,
      String parentClientCode,
      List<ContractStatus> statuses,
      ServiceType serviceType,
      String codePattern,
      List<String> zoomConsignorCodes,
      Integer page, Integer size);

  /**
   * The caller passes the service type separately from the DTO being created.
   */
  ClientContractDTO createClientContract(ClientContractDTO dto, ServiceType serviceType);

  ClientContractDTO getClientActiveContract(String clientCode, ServiceType serviceType,
      String origin, String destination, String movementCode, CNMovementType cnMovementType);

  /**
   * Takes the same lane keys as getClientActiveContract plus a Long timestamp, so it asks for the
   * contract active at that instant rather than now.
   */
  ClientContractDTO getContractActiveAtTimestamp(String clientCode, ServiceType serviceType,
      String origin, String destination, String movementCode, CNMovementType cnMovementType,
      Long timestamp);

  /**
   * Returns a list of responses, whereas the entity-level readBulkActiveContracts returns a map
   * keyed by each request DTO.
   */
  List<ContractResponseDTO> getBulkContracts(List<ContractRequestDTO> dtoList);

  /**
   * Takes origin together with an originType but no destination, unlike the active-contract
   * lookups above.
   */
  ClientContractDTO getLatestActiveContract(
      String clientCode, ServiceType serviceType, String origin, String originType,
      String movementCode);

  /**
   * Takes the client code and the existing service type alongside the updated DTO, and returns the
   * resulting DTO.
   */
  ClientContractDTO updateClientContract(String clientCode, ClientContractDTO contract,
      ServiceType existingServiceType);

  void cloneClientContract(String contractCode, ClientContractDTO newContract,
      ServiceType existingServiceType);

  /**
   * The outcome is reported as a StateTransitionResponseCode, and remarks is free text passed with
   * the new status.
   */
  StateTransitionResponseCode changeStatus(String contractCode, ContractStatus status,
      String remarks);

  List<ClientContractDTO> convert(List<ClientContract> contracts, boolean isPerforated);

  /**
   * There are two overloads: one takes from, to and size, the other takes explicit contract
   * codes.
   */
  void setReferenceAndMmCodes(Integer from, Integer to, Integer size);

  void setReferenceAndMmCodes(List<String> contractCodes);

  BulkPincodeServiceabilityResponseDTO getBulkPincodeServiceability(
      BulkPincodeServiceabilityRequestDTO dedupedRequest);

  /**
   * Returns the two category values for one contract code as a Pair of Strings.
   */
  Pair<String, String> getOdaOpaCategory(String contractCode);

}
