/*
 * Resolves client contracts and turns them into DTOs by delegating storage and lookup to
 * ClientContractService, then building each DTO through the convert overloads. Those overloads add
 * client details and, when isPerforated is true, route counts and attachment paths.
 * Single-contract reads ask trainingFallbackService first and return its DTO when it is non-null,
 * reading the database only otherwise. Writes (create, update, clone, status change) follow the
 * stored change with side effects: sample-document tasks, route expiry or cloning, notifications
 * and change publishing. Filtered search is paginated and checked against the caller's roles, and
 * a page-by-page batch sets reference and MM codes.
 */
package com.dortavik.cms.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityRequestDTO;
import com.dortavik.cms.dtos.BulkPincodeServiceabilityResponseDTO;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ContractRequestDTO;
import com.dortavik.cms.dtos.ContractResponseDTO;
import com.dortavik.cms.entity.mongo.TrainingFallbackResponse;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.event.publish.ContractUpdatePublisher;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractHelperService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.ContractSampleDocumentService;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.service.notification.ContractNotificationService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class ClientContractHelperServiceImpl implements ClientContractHelperService {

  @Autowired
  private ClientService clientService;

  @Autowired
  private ClientContractService clientContractService;

  @Autowired
  private DocumentsUploadService documentsUploadService;

  /**
   * Consulted before the database by the single-contract reads; a non-null answer from it
   * short-circuits the database read entirely.
   */
  @Autowired
  private TrainingFallbackService trainingFallbackService;

  @Autowired
  private PrimeContractRouteService primeContractRouteService;

  @Autowired
  private ContractNotificationService contractNotificationService;

  @Autowired
  private ContractSampleDocumentService contractSampleDocumentService;

  /**
   * Receives the new and old DTO of every update so it can compare them and publish the change.
   */
  @Autowired @Qualifier("contractUpdatePublisher")
  private ContractUpdatePublisher<ClientContractDTO> contractUpdatePublisher;

  /**
   * S3 bucket passed with a contract's attachmentBaseUrl when listing its supporting documents in
   * the perforated convert.
   */
  @Value("${finance.aws.bucket}")
  private String financeBucket;

  @Override
  public ClientContractDTO getClientContract(Long clientContractId) {
    // Uses the perforated conversion, so besides the client lookup this also loads the route
    // status map and, if the contract has an attachment base URL, lists its S3 documents.
    return convert(clientContractService.getClientContract(clientContractId), true);
  }

  @Override
  public BulkPincodeServiceabilityResponseDTO getBulkPincodeServiceability(BulkPincodeServiceabilityRequestDTO
                                                                             bulkPincodeServiceabilityRequestDTO) {
    // Requests for client code "ERETL" are forced to ZOOM_CORPORATE whatever service type the
    // caller sent; the request object itself is changed before being passed on.
    if ("ERETL".equals(bulkPincodeServiceabilityRequestDTO.getClientCode())) {
      bulkPincodeServiceabilityRequestDTO.setServiceType(ServiceType.ZOOM_CORPORATE);
    }
    return clientContractService.getBulkPincodeServiceability(bulkPincodeServiceabilityRequestDTO);
  }

  @Override
  public Pair<String, String> getOdaOpaCategory(String contractCode) {
    return clientContractService.getOdaOpaCategory(contractCode);
  }

  @Override
  public List<ClientContractDTO> getClientContractDTOs(Set<String> contractCodes) {
    List<ClientContract> clientContracts = clientContractService.getClientContractDTOs(contractCodes);
    return this.convert(clientContracts, true);
  }

  @Override
  public ClientContractDTO getClientContractByCode(String contractCode, boolean isPerforated) {

    //Read from the fallback if active else read from original table
    ClientContractDTO clientContractDTO = trainingFallbackService.getContract(contractCode);
    // A fallback hit is returned as is, so isPerforated has no effect on it.
    if (clientContractDTO != null) {
      return clientContractDTO;
    }
    ClientContract clientContract = clientContractService.getClientContractByCode(contractCode);
    return convert(clientContract, isPerforated);
  }

  @Override
  public List<ClientContractDTO> getClientContractByClientCode(String clientCode) {
    List<ClientContract> clientContracts = clientContractService.getClientContractByClientCode(clientCode);
    return convert(clientContracts, true);
  }

  @Override
  public List<ClientContractDTO> getByFilters(String clientCode, String parentClientCode,
                                              List<ContractStatus> contractStatuses, ServiceType serviceType,
                                              String codePattern,
                                              List<String> zoomConsignorCodes, Integer pageNumber, Integer pageSize) {
    List<ClientContract> clientContracts = clientContractService
      .getByFilters(clientCode, parentClientCode, contractStatuses, serviceType, codePattern, zoomConsignorCodes,
        pageNumber, pageSize);
    return convert(clientContracts, true);
  }

  @Override
  public PaginatedResponse<ClientContractDTO> getPaginatedContractsByFilters(String clientCode,
                                                                             String parentClientCode,
                                                                             List<ContractStatus> contractStatuses,
                                                                             ServiceType serviceType,
                                                                             String codePattern,
                                                                             List<String> zoomConsignorCodes,
                                                                             Integer pageNumber, Integer pageSize) {
    // Page numbers below 1 are raised to 1, e.g. 0 or -3 becomes 1.
    pageNumber = pageNumber < 1 ? 1 : pageNumber;
    // Sizes outside 1..500 fall back to 20: 0 and 501 both become 20, while 500 is kept.
    pageSize = (pageSize >= 1 && pageSize <= 500) ? pageSize : 20;

    // Runs before any query so a request without enough filters is rejected before counting.
    ensureFiltersApplied(clientCode, parentClientCode, contractStatuses, serviceType, codePattern, zoomConsignorCodes);

    // The total count is fetched first; when it is zero the page query is skipped and an empty
    // list is returned with the same count and paging values.
    Long count = clientContractService.getClientContractCountByCriteria(clientCode, parentClientCode,
      contractStatuses, serviceType, codePattern, zoomConsignorCodes);
    if (count > 0) {
      List<ClientContractDTO> dtos =
        getByFilters(clientCode, parentClientCode, contractStatuses, serviceType, codePattern, zoomConsignorCodes,
          pageNumber, pageSize);
      return new PaginatedResponse<>(dtos, count, pageNumber, pageSize);
    }
    return new PaginatedResponse<>(new ArrayList<>(), count, pageNumber, pageSize);
  }

  private void ensureFiltersApplied(String clientCode, String parentClientCode,
                                    List<ContractStatus> contractStatuses, ServiceType serviceType,
                                    String codePattern, List<String> zoomConsignorCodes) {

    // Roles come from the current request's UserContext and decide which filters count as enough.
    Set<String> accesses = UserContext.current().getAccessRoleSet();
    // Service type is required for every caller regardless of role.
    if (serviceType == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing mandatory service type filter!");
    } else if (accesses.contains(Role.ROLE_SEARCH_MAJOR.name())
      || accesses.contains(Role.ROLE_ZOOM_SEARCH_MAJOR.name())) {

      // Holders of either search-major role may narrow by contract status alone, e.g. only
      // contractStatuses [ACTIVE] is accepted for them.
      if (clientCode == null
        && parentClientCode == null
        && CollectionUtils.isEmpty(contractStatuses)
        && null == codePattern
        && CollectionUtils.isEmpty(zoomConsignorCodes)) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Atleast one filter required! "
          + "(Code, ParentClientCode, Status, ServicesAvailed)");
      }
    } else {

      // For all other callers statuses do not count, so a request carrying only statuses is
      // rejected; only null is tested, so an empty clientCode or codePattern string still counts
      // as a filter.
      if (clientCode == null && parentClientCode == null && codePattern == null
        && CollectionUtils.isEmpty(zoomConsignorCodes)) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Atleast one filter required! "
          + "(Code, ParentClientCode)");
      }
    }
  }

  @Override
  public ClientContractDTO createClientContract(ClientContractDTO clientContractDto, ServiceType serviceType) {
    // Null third argument means a fresh contract; cloneClientContract passes the source contract
    // code in that position instead.
    ClientContract clientContract = clientContractService.createClientContract(clientContractDto, serviceType, null);
    //create sample document task for eligible service types only
    if (ContractSampleDocumentService.eligibleServiceTypes.contains(clientContract.getServiceType())) {
      // The task is keyed by the stored contract's code and only created when its service type is
      // in eligibleServiceTypes.
      contractSampleDocumentService.createTask(clientContract.getCode());
    }
    return convert(clientContract, true);
  }

  @Override
  public ClientContractDTO getClientActiveContract(String clientCode, ServiceType serviceType, String retailType,
                                                   String zoomMMCode, String zoomConsignedCode,
                                                   CNMovementType cnMovementType) {
    //Read from the fallback if active else read from original table
    ClientContractDTO clientContractDTO = (ClientContractDTO) trainingFallbackService.getResponse(
        TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT, serviceType.name(),
        TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT.getClazz());

    // The fallback lookup is keyed only by service type name, so a hit ignores clientCode, retail
    // type and the zoom codes.
    if (clientContractDTO != null) {
      return clientContractDTO;
    }
    ClientContract clientContract = clientContractService.readClientActiveContract(clientCode, serviceType, retailType
      , zoomMMCode, zoomConsignedCode, cnMovementType);
    // Non-perforated conversion: no route map and no S3 attachment listing for active-contract
    // lookups.
    return convert(clientContract, false);
  }

  @Override
  public ClientContractDTO getContractActiveAtTimestamp(String clientCode, ServiceType serviceType, String retailType
    , String zoomMMCode, String zoomConsignedCode, CNMovementType cnMovementType, Long timestamp) {

    // For ZOOM_CORPORATE and DORTAVIK_AIR a missing movement type defaults to FORWARD before the
    // database read; other service types pass null through.
    if ((ServiceType.ZOOM_CORPORATE.equals(serviceType) || ServiceType.DORTAVIK_AIR.equals(serviceType))
      && cnMovementType == null) {
      cnMovementType = CNMovementType.FORWARD;
    }
    //Read from the fallback if active else read from original table
    ClientContractDTO clientContractDTO = (ClientContractDTO) trainingFallbackService.getResponse(
        TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT, serviceType.name(),
        TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT.getClazz());

    if (clientContractDTO != null) {
      return clientContractDTO;
    }
    ClientContract clientContract = clientContractService.readContractActiveAtTimestamp(clientCode, serviceType,
      retailType, zoomMMCode, zoomConsignedCode, cnMovementType, timestamp);

    return convert(clientContract, false);
  }

  @Override
  public List<ContractResponseDTO> getBulkContracts(List<ContractRequestDTO> contractRequestDTOS) {
    // The service resolves every request in one call and returns a map from each request to its
    // contract.
    Map<ContractRequestDTO, ClientContract> clientContractMap = clientContractService.readBulkActiveContracts(contractRequestDTOS);
    // Each entry becomes a response pairing the request with a lite DTO; each conversion looks up
    // its client separately, and result order follows the map's iteration order.
    return clientContractMap.entrySet().stream().map(entry ->
      ContractResponseDTO.builder()
        .contractRequestDTO(entry.getKey())
        .clientContractDTO(convert(entry.getValue(), false))
        .build())
      .collect(Collectors.toList());
  }

  @Override
  public ClientContractDTO getLatestActiveContract(String clientCode, ServiceType serviceType, String retailType,
                                                   String zoomMMCode, String cnMovementType) {
    //Read from the fallback if active else read from original table
    ClientContractDTO clientContractDTO = (ClientContractDTO) trainingFallbackService.getResponse(
        TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT, serviceType.name(),
        TrainingFallbackResponse.FallbackResponseType.CLIENT_CONTRACT.getClazz());

    // Same service-type-keyed fallback as the other active-contract reads, so its result does not
    // depend on clientCode.
    if (clientContractDTO != null) {
      return clientContractDTO;
    }

    ClientContract clientContract = clientContractService.getLatestActiveContract(clientCode, serviceType, retailType,
      zoomMMCode, cnMovementType);
    return convert(clientContract, false);
  }

  @Override
  public ClientContractDTO updateClientContract(String contractCode, ClientContractDTO clientContractDto,
                                                ServiceType serviceType) {
    // The code from the caller's path overrides any code inside the DTO, so the update always
    // targets contractCode.
    clientContractDto.setCode(contractCode);
    ClientContract clientContract = clientContractService.getByCode(contractCode);
    // The pre-update state is captured as a full DTO; its status drives route expiry and
    // notification, and it is the baseline the publisher compares against.
    ClientContractDTO oldDTO = this.convert(clientContract, true);
    ClientContract updatedClientContract = clientContractService.updateClientContract(oldDTO, clientContractDto);
    ClientContractDTO newDTO = this.convert(updatedClientContract, true);
    // Only active attributes are kept in the returned and published DTO, while oldDTO keeps all
    // attributes.
    newDTO.setAttributes(newDTO.getAttributes()
      .stream()
      .filter(ClientContractAttributeDTO::isActive)
      .collect(Collectors.toList()));
    Map<String, Long> forceExpiredRoutes = null;
    // Routes are force-expired to the new expiry timestamp only when the contract was ACTIVE or
    // APPROVED before the update; otherwise the publisher receives a null route map.
    if (ContractStatus.ACTIVE.equals(oldDTO.getStatus()) || ContractStatus.APPROVED.equals(oldDTO.getStatus())) {
      forceExpiredRoutes = updateExpiryTimestampOfRoutes(clientContractDto, clientContract);
    }
    // Notified with the contract entity read before the update together with its old status.
    contractNotificationService.notifyContractStatusUpdate(clientContract, oldDTO.getStatus());
    contractUpdatePublisher.compareAndPublish(newDTO, oldDTO, forceExpiredRoutes);
    //create sample document task for eligible service types only
    if (ContractSampleDocumentService.eligibleServiceTypes.contains(updatedClientContract.getServiceType())) {
      // Uses the updated contract's service type, so a contract whose type is eligible after the
      // update gets a task on every update call.
      contractSampleDocumentService.createTask(updatedClientContract.getCode());
    }
    return newDTO;
  }

  @Override
  @Transactional
  public void cloneClientContract(String existingContractCode, ClientContractDTO cloneContractDto,
                                  ServiceType serviceType) {
    // Only PRIME and GREEN contracts can be cloned; any other service type is rejected before any
    // lookup.
    if (!Sets.newHashSet(ServiceType.PRIME, ServiceType.GREEN).contains(serviceType)) {
      throw new CMSException("Cloning Feature only to be used for Prime and Green");
    }
    ClientContract originalContract = clientContractService.getByCode(existingContractCode);
    if (originalContract == null) {
      throw new CMSException("No Contract exists with code " + existingContractCode);
    }
    // Only an ACTIVE source may be cloned; each check throws CMSException before anything is
    // written.
    if (!originalContract.getStatus().equals(ContractStatus.ACTIVE)) {
      throw new CMSException("Only an Active Contract can be duplicated");
    }
    // The clone must sit inside the source's range: activation not before the source's and expiry
    // not after it, so bounds equal to the source's pass.
    if (cloneContractDto.getActivationTimestamp().isBefore(originalContract.getActivationTimestamp())
      || cloneContractDto.getExpiryTimestamp().isAfter(originalContract.getExpiryTimestamp())) {
      throw new CMSException("Contract date range should be within existing contract");
    }

    // The @Transactional annotation puts the checks, creation, route cloning and task creation in
    // one transaction, so an unchecked exception from a later step rolls back the created
    // contract.
    clientContractService.validateFscChanges(originalContract, cloneContractDto);
    // Passing the source code as third argument links the new contract to the one it was cloned
    // from.
    ClientContract duplicatedContract = clientContractService.createClientContract(cloneContractDto, serviceType,
      existingContractCode);
    // Copies the source contract's routes onto the new contract.
    primeContractRouteService.cloneRoutes(originalContract, duplicatedContract);
    // Unlike create and update, no eligibility check is made here; the service type is already
    // restricted to PRIME or GREEN.
    contractSampleDocumentService.createTask(duplicatedContract.getCode());
  }

  @Override
  @Transactional
  public StateTransitionResponseCode changeStatus(String code, ContractStatus cmsStatus, String comment) {
    StateTransitionResponseCode responseCode = clientContractService.changeStatus(code, cmsStatus, comment);
    // Any non-SUCCESS code is returned unchanged and no follow-up steps run.
    if (!StateTransitionResponseCode.SUCCESS.equals(responseCode)) {
      return responseCode;
    }
    // Re-read after the transition to see the status it actually produced.
    ClientContract clientContract = clientContractService.getByCode(code);
    if (clientContract.getStatus().equals(ContractStatus.ACTIVE)) {
      // Activation expires the previous contract; a null result means none was expired and routes
      // are left alone.
      ClientContract expiredContract = clientContractService.expireExistingContract(clientContract);
      if (expiredContract != null) {
        primeContractRouteService.updateRouteStatusOnClonedContractActivation(expiredContract, clientContract);
        log.info("Activated routes for contract {} activation", code);
      }
    }
    return responseCode;
  }

  @Override
  public List<ClientContractDTO> convert(List<ClientContract> clientContracts, boolean isPerforated) {
    // Null or empty input returns a new empty list without calling the client service.
    if (CollectionUtils.isEmpty(clientContracts)) {
      return new ArrayList<>();
    }
    // Client codes are collected so all clients are fetched in one call instead of one lookup per
    // contract.
    List<String> clientCodes = clientContracts.stream().map(ClientContract::getClientCode)
      .collect(Collectors.toList());

    // Collectors.toMap throws IllegalStateException if two returned ClientDTOs share a code; a
    // contract whose client is not returned is converted with a null ClientDTO.
    Map<String, ClientDTO> clientDTOs =
        clientService.readClientDTOByCodes(clientCodes).stream().collect(Collectors.toMap(ClientDTO::getCode, Function.identity()));

    List<ClientContractDTO> clientContractDTOS = new ArrayList<>();
    if (!CollectionUtils.isEmpty(clientContracts)) {
      clientContracts.forEach(c -> clientContractDTOS.add(convert(c, clientDTOs.get(c.getClientCode()), isPerforated)));
    }
    return clientContractDTOS;
  }

  private ClientContractDTO convert(ClientContract clientContract, boolean isPerforated) {
    // Single-contract path: one client lookup per call, unlike the batched list conversion.
    return convert(clientContract, clientService.getClientDTOByCode(clientContract.getClientCode()), isPerforated);
  }

  private ClientContractDTO convert(ClientContract clientContract, ClientDTO clientDTO, boolean isPerforated) {
    // convertLite builds the base DTO; the perforated branch then adds the route status map keyed
    // by contract id.
    ClientContractDTO clientContractDTO = clientContractService.convertLite(clientContract, clientDTO);
    if (isPerforated) {
      clientContractDTO.setRouteCountMap(primeContractRouteService.getPrimeContractRouteStatusMap(clientContract.getId()));
      if (null != clientContract.getAttachmentBaseUrl()) {
        try {
          // Any failure while listing the S3 documents is logged and rethrown as CMSException, so
          // the whole read fails rather than returning a DTO without attachments.
          clientContractDTO.setAttachmentFileNamePathMaps(documentsUploadService
            .getAllCMSSupportingDocumentFromS3(financeBucket, clientContract.getAttachmentBaseUrl()));
        } catch (Exception e) {
          log.info("Get attachment file name path map failed for contract : {}. Error - {}", clientContract.getCode(),
            e);
          throw new CMSException("Get attachment file name path map failed");
        }
      }
    }
    return clientContractDTO;
  }

  private Map<String, Long> updateExpiryTimestampOfRoutes(ClientContractDTO clientContractDto, ClientContract clientContract) {
    // Uses the expiry from the incoming update DTO, not the stored one, and returns the service's
    // map of force-expired routes for the publisher.
    return primeContractRouteService.updateForceExpiryOfRoutes(clientContract, clientContractDto.getExpiryTimestamp());
  }

  @Override
  public void setReferenceAndMmCodes(Integer from, Integer to, Integer size) {
    // from is the first page index given to PageRequest.of, which counts from 0; to is the last
    // page processed (inclusive) and null means continue until an empty page.
    int pageNumber = from;
    int pageSize = size;
    // The do-while always processes the first page, even when to is below from: from 5, to 3
    // handles page 5 and stops.
    do {
      Pageable pageRequest = PageRequest.of(pageNumber, pageSize);
      List<ClientContract> contracts = clientContractService.getActiveByPage(pageRequest);
      if (CollectionUtils.isEmpty(contracts)) {
        log.info("Setting Reference and MM Codes. Stopped at page {}. Done for all contracts.", pageNumber);
        return;
      }
      log.info("Setting Reference and MM Codes. Found {} contracts for page {}", contracts.size(), pageNumber);
      clientContractService.doSetReferenceAndMmCodes(contracts);
      log.info("Setting Reference and MM Codes. Done for page {}", pageNumber);
      // With from 0 and to 2, pages 0, 1 and 2 are processed; after page 2 pageNumber becomes 3
      // and 2 >= 3 ends the loop.
      ++pageNumber;
    } while (to == null || to >= pageNumber);
  }

  @Override
  public void setReferenceAndMmCodes(List<String> contractCodes) {
    List<ClientContract> clientContracts = clientContractService.getClientContracts(contractCodes);
    // If no contracts are found for the codes, the method logs and returns without updating
    // anything.
    if (CollectionUtils.isEmpty(clientContracts)) {
      log.info("No contracts found");
      return;
    }
    log.info("Updating reference and mm codes for {}", contractCodes);
    clientContractService.doSetReferenceAndMmCodes(clientContracts);
  }


}
