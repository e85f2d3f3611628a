/*
 * Entity-level contract service that returns ClientContract and ClientContractAttribute objects.
 * It covers lookups by id, code, client, status, service type, date range and filters; creation,
 * update, status transitions and expiry; active-contract resolution by lane, movement type and
 * timestamp; attribute access; credit periods, CFT and loading/unloading rules; and entity-to-DTO
 * conversion through convertLite. Two methods carry Spring's @Transactional, so they run inside a
 * transaction when called through the bean's proxy, but not when called from the same object.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityRequestDTO;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityResponseDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientServiceTimestampDTO;
import com.dortavik.cms.dtos.ContractCustomFieldDTO;
import com.dortavik.cms.dtos.ContractRequestDTO;
import com.dortavik.cms.dtos.ContractScoreDto;
import com.dortavik.cms.dtos.VasValidityRequestDTO;
import com.dortavik.cms.dtos.VasValidityResponseDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.zoom.enums.CNMovementType;
import com.dortavik.prime.billing.dto.LoadingUnloadingApplicabilityDto;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.data.domain.Pageable;
import org.springframework.data.util.Pair;
import org.springframework.transaction.annotation.Transactional;

public interface ClientContractService {

  /**
   * Lookups come in get and read variants, overloaded by argument type: this one takes a Long id,
   * while the String forms below take a value named contractId, some with an includeInactive flag.
   */
  ClientContract getClientContract(Long contractId);

  /**
   * Results are keyed by contract id, so callers can fetch many contracts in one call and then
   * index into the result.
   */
  Map<Long, ClientContract> getClientContractsById(List<Long> contractIds);

  @Transactional
  Map<String, ClientContractAttribute> getAttributesByContractAndName(
      ClientContract contract, Set<String> names);

  ClientContractAttribute readAttributeByContractCodeAndName(String contractId,
      String attributeName);

  ClientContractAttribute getAttributeByContractCodeAndName(String contractId, String name);

  List<ClientContractAttribute> getAttributes(ClientContract contract, List<String> attributes);

  ClientContract getClientContract(String contractId, boolean includeInactive);

  ClientContract readClientContract(String contractId, boolean includeInactive);

  ClientContract readClientContract(String contractId);

  ClientContract getClientContract(String contractId);

  /**
   * Bulk form of getCreditPeriod at the end of this interface: it takes a set of
   * ClientServiceTimestampDTO and returns Integer periods keyed by String.
   */
  Map<String, Integer> getCreditPeriodMap(Set<ClientServiceTimestampDTO> clientServiceTimestamps);

  List<ClientContract> getClientContracts(List<String> contractCodeList);

  /**
   * Returns ClientContract entities for a set of codes; the helper service's method with the same
   * name takes the same set and returns DTOs.
   */
  List<ClientContract> getClientContractDTOs(Set<String> contractCodes);

  ClientContract getClientContractById(Long contractId);

  ClientContract getByCode(String contractCode);

  ClientContract getClientContractByCode(String contractCode);

  /**
   * Takes the DTO, the existing service type and the client name, and returns the created entity.
   */
  ClientContract createClientContract(
      ClientContractDTO contract, ServiceType existingServiceType, String clientName);

  /**
   * Receives both the old and the updated DTO rather than a code and one DTO.
   */
  ClientContract updateClientContract(
      ClientContractDTO oldContractDTO, ClientContractDTO updatedContractDTO);

  List<ClientContract> getClientContractByClientCode(String clientCode);

  List<ClientContract> getClientContractByClientCodeAndStatusIn(
      String clientCode, List<ContractStatus> statuses);

  List<ClientContract> getClientContractByClientCodeInAndStatusIn(
      List<String> clientCode, List<ContractStatus> statuses);

  /**
   * Range bounds are Joda-Time DateTime values. This variant filters a status list by last-updated
   * time, and the next filters a single status by expiry date.
   */
  List<ClientContract> getClientContractByStatusInAndLastUpdatedTimestampRange(
      List<ContractStatus> statuses, DateTime fromTimestamp, DateTime toTimestamp);

  List<ClientContract> getClientContractByStatusAndExpiryDateRange(
      ContractStatus status, DateTime fromDate, DateTime toDate);

  List<ClientContract> getClientContractByStatusAndServiceType(
      ContractStatus status, List<ServiceType> serviceTypeList);

  List<ClientContract> getByClientCodeAndStatusAndServiceTypes(
      String clientCode, ContractStatus status, List<ServiceType> entry);

  /**
   * The second and third parameters are named statusDTO and entryString, while the helper names
   * the third one remarks. The result is a StateTransitionResponseCode in both.
   */
  StateTransitionResponseCode changeStatus(
      String contractCode, ContractStatus statusDTO, String entryString);

  ClientContract expireExistingContract(ClientContract contract);

  void handleInvoiceSettingSyncError(String contractCode);

  void syncInvoiceSettingsForActiveContract(String contractCode);

  /**
   * Handles one contract; getToBeExpiredContracts and getToBeActivatedContracts return lists of
   * contracts with no arguments.
   */
  void checkForAutoStateChange(ClientContract contract);

  List<ClientContract> getToBeExpiredContracts();

  List<ClientContract> getToBeActivatedContracts();

  List<String> getClientsAvailingServices(List<ServiceType> serviceTypeList);

  /**
   * Returns service names as Strings, while getServicesAvailedByClients returns ServiceType sets
   * keyed by client code.
   */
  Set<String> getServicesAvailedByClient(String clientCode);

  Set<String> getServicesAvailedByClientIncludingPast(String clientCode);

  Map<String, Set<ServiceType>> getServicesAvailedByClients(List<String> clientCodes);

  /**
   * Filter order here is clientCode, parentCode, statuses, serviceType, codePattern,
   * zoomConsignorCodes, the same as in ClientContractHelperService.getByFilters.
   */
  List<ClientContract> getByFilters(
      String clientCode, String parentCode, List<ContractStatus> statuses,
      ServiceType serviceType, String codePattern, List<String> zoomConsignorCodes,
      Integer page, Integer size);

  List<String> searchByContractCode(String contractCode, ServiceType serviceType);

  /**
   * Takes the full lane key plus vehicle type, charge basis and a validFrom-validTo window, and
   * returns contract codes as Strings.
   */
  List<String> getOverlappedContracts(
      String clientCode,
      ServiceType serviceType,
      String origin,
      String destination,
      String movementCode,
      String vehicleType,
      String chargeBasis,
      DateTime validFrom,
      DateTime validTo);

  ContractCustomFieldDTO getCustomFieldsForClient(
      String clientCode, ServiceType serviceType, boolean orderByAttribute);

  /**
   * Both filters take a contract list and return a list, so they work on contracts the caller has
   * already loaded.
   */
  List<ClientContract> filterRetailContractsByAttributes(
      List<ClientContract> contracts, String origin,
      String destination, String movementCode);

  List<ClientContract> filterRetailContractsByZoomMMCode(
      List<ClientContract> contracts, String code);

  LoadingUnloadingApplicabilityDto getLoadingUnloadingApplicability(
      String clientCode, ServiceType serviceType);

  ClientContract readClientActiveContract(String clientCode, ServiceType serviceType,
      String origin, String destination, String movementCode, CNMovementType type);

  /**
   * Same inputs as readClientActiveContract plus a Long timestamp for the instant to resolve at.
   */
  ClientContract readContractActiveAtTimestamp(String clientCode, ServiceType serviceType,
      String origin, String destination, String movementCode,
      CNMovementType type, Long timestamp);

  /**
   * Results are keyed by the request DTO itself, so lookups on the returned map depend on
   * ContractRequestDTO's equals and hashCode.
   */
  Map<ContractRequestDTO, ClientContract> readBulkActiveContracts(
      List<ContractRequestDTO> dtoList);

  List<ContractScoreDto> getContractScores(List<ContractScoreDto> scores);

  List<ClientContract> getContractsByClientCodeAndServiceTypeAndStatus(
      String clientCode,
      ServiceType serviceType,
      List<ContractStatus> contractStatusList);

  /**
   * Three recent-active lookups at a timestamp: the V2 form takes no lane fields, the retail form
   * takes a placeCode and returns a list, and the corporate form takes a CNMovementType and
   * returns one contract.
   */
  ClientContract readRecentActiveContractCodeAtTimestampV2(String clientCode,
      ServiceType serviceType, Long timeStamp);

  List<ClientContract> readRecentActiveRetailContract(String clientCode, ServiceType serviceType,
      String placeCode, Long timestamp);

  ClientContract readRecentActiveCorporateContract(String clientCode, ServiceType serviceType,
      CNMovementType cnMovementType, Long timestamp);

  List<ClientContract> getContractsByContractIds(List<Long> contractIds);

  Double getCft(ClientContract contract);

  List<ClientContract> getLatestActiveExpiredContract(String clientCode, ServiceType serviceType);

  ClientContract getLatestActiveContract(
      String clientCode, ServiceType serviceType, String origin, String originType,
      String movementCode);

  List<ClientContract> getByClientCodesAndStatusesAndServiceTypes(
      List<String> clientCodes, List<ContractStatus> statuses, List<ServiceType> serviceTypes);

  /**
   * Three overloads: a list of contracts, a single contract, and a single contract with a
   * ClientDTO supplied by the caller.
   */
  List<ClientContractDTO> convertLite(List<ClientContract> contracts);

  ClientContractDTO convertLite(ClientContract contract);

  ClientContractDTO convertLite(ClientContract contract, ClientDTO client);

  /**
   * Ids come back as BigInteger, unlike the Long ids that getContractsByContractIds takes, so
   * callers convert before passing them on.
   */
  List<BigInteger> getContractIdsByClientCodeAndStatusAndServiceType(
      String clientCode, List<ContractStatus> statuses, ServiceType serviceType);

  VasValidityResponseDTO checkVasValidity(VasValidityRequestDTO requestDTO);

  /**
   * Takes the same six filters as getByFilters without page and size, and returns a Long count.
   */
  Long getClientContractCountByCriteria(
      String clientCode,
      String parentCode,
      List<ContractStatus> statuses,
      ServiceType serviceType,
      String codePattern,
      List<String> zoomConsignorCodes);

  /**
   * Takes the stored entity and the incoming DTO together.
   */
  void validateFscChanges(ClientContract clientContract, ClientContractDTO contractDTO);

  boolean isLoadingChargeable(ClientContract contract);

  boolean isUnloadingChargeable(ClientContract contract);

  ClientContract addAttributeAndSave(String contractCode, ClientContractAttribute attribute);

  List<ClientContract> getActiveByPage(Pageable pageable);

  @Transactional
  void doSetReferenceAndMmCodes(List<ClientContract> contracts);

  BulkPincodeServiceabilityResponseDTO getBulkPincodeServiceability(
      BulkPincodeServiceabilityRequestDTO dedupedRequest);

  Pair<String, String> getOdaOpaCategory(String contractCode);

  /**
   * Single-DTO counterpart of getCreditPeriodMap, returning one Integer.
   */
  Integer getCreditPeriod(ClientServiceTimestampDTO ct);
}
