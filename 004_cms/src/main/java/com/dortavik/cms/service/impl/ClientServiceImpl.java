/*
 * Manages client records together with their billing and mailing addresses and their spocs: it
 * validates, dedupes, persists and reads them, and pushes changes out to the billing, OPC and
 * publisher services. Create and update follow the same path: validateClientDTO, then
 * dedupeAddresses, then ClientConverter, then the DAO save, followed by remarks and notifications.
 * An update also runs a role check first, sends address add and delete triggers to the two billing
 * clients, and may end with an approval-checked state change. Outside this class an address is
 * named by a "clientCode:addressId" hash, built by buildAddressHash and parsed by
 * extractAddressId. The class keeps no mutable state of its own; roles come from UserContext on
 * each call.
 */
package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.IUserManagementClient;
import com.dortavik.cms.client.PrimeBillingClient;
import com.dortavik.cms.client.ZoomBillingClient;
import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.converter.impl.ClientAddressConverter;
import com.dortavik.cms.converter.impl.ClientConverter;
import com.dortavik.cms.converter.impl.ClientSpocConverter;
import com.dortavik.cms.dao.IClientDao;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientDTO.ClientAddressDTO;
import com.dortavik.cms.dtos.ClientDTO.ClientSpocDTO;
import com.dortavik.cms.dtos.ClientListDTO;
import com.dortavik.cms.dtos.ClientNameMappingDTO;
import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.dtos.ClientSearchDTO;
import com.dortavik.cms.dtos.ClientSpocDetailsRequestDTO;
import com.dortavik.cms.dtos.ClientSpocLiteDTO;
import com.dortavik.cms.dtos.ClientSpocRequestDTO;
import com.dortavik.cms.dtos.ClientSpocResponseDTO;
import com.dortavik.cms.dtos.ClientSquadDTO;
import com.dortavik.cms.dtos.ClientStateToAddressDTO;
import com.dortavik.cms.dtos.ParentClientDTO;
import com.dortavik.cms.dtos.SpocDTO;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.entity.mongo.ClientProperties;
import com.dortavik.cms.entity.mongo.ClientSquad;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.entity.mysql.ParentClient;
import com.dortavik.cms.enums.AddressType;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.cms.event.publish.ClientUpdatePublisher;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.ClientPropertiesRepository;
import com.dortavik.cms.repository.mongo.ClientSquadRepository;
import com.dortavik.cms.repository.mysql.ClientAddressRepository;
import com.dortavik.cms.repository.mysql.ClientRepository;
import com.dortavik.cms.repository.mysql.ClientSpocRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.IOPCClient;
import com.dortavik.cms.service.ParentClientService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.SSOSuperTokenFetcherService;
import com.dortavik.cms.service.StateService;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.cms.service.erp.impl.ErpIntegrationServiceImpl;
import com.dortavik.cms.service.notification.ClientNotificationService;
import com.dortavik.cms.utils.ClientContractPredicates;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.concurrent.ContextAwareExecutorFactory;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.Page;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.prime.billing.dto.LoadingUnloadingApplicabilityDto;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import me.xdrop.fuzzywuzzy.FuzzySearch;
import me.xdrop.fuzzywuzzy.algorithms.DefaultStringProcessor;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ClientServiceImpl implements ClientService {

  /**
   * Page size bounds for getPaginated. A requested size below 1 or above 100 falls back to
   * DEFAULT_PAGE_SIZE rather than being capped, so a request for 150 rows gets 20, not 100.
   */
  private static final int MAX_PAGE_SIZE = 100;
  private static final int DEFAULT_PAGE_SIZE = 20;
  private static final int CITY_RATIO_THRESHOLD = 95;
  private static final int STATE_RATIO_THRESHOLD = 95;
  private static final int LINE1_RATIO_THRESHOLD = 95;
  private static final int BILLING_ENTITY_RATIO = 98;
  private static final int LINE2_RATIO_THRESHOLD = 98;
  /**
   * Minimum number of DORTAVIK_BUSINESS spocs for each availed zoom service. The count is the
   * spocs tagged with that service plus those tagged COMMON_FOR_ALL. It is enforced on save by
   * validateBusinessPOCs and on demand by assertBusinessPOCsExists.
   */
  private static final int MIN_DORTAVIK_BUSINESS_FINANCE_SPOC_COUNT = 3;
  /**
   * Minimum number of SERVICE_POC spocs for each availed zoom service, counted the same way (own
   * service plus COMMON_FOR_ALL), by validateServicePOCs and assertServicePOCsExists.
   */
  private static final int MIN_SERVICE_SPOC_COUNT = 2;
  /**
   * Collaborators are field-injected by Spring and never reassigned here, so calls share no
   * request state through these fields.
   */
  @Autowired
  private IClientDao clientDao;
  @Autowired
  private IOPCClient opcClientService;
  /**
   * Supplies the executor, looked up by this class's name, on which notifyClientCreationAsync runs
   * the OPC notification off the request thread.
   */
  @Autowired
  private ContextAwareExecutorFactory executorFactory;
  @Autowired
  private ClientRepository clientRepository;
  @Autowired
  private ClientSpocRepository clientSpocRepository;
  @Autowired
  private ClientConverter clientConverter;
  @Autowired
  private ClientAddressConverter clientAddressConverter;
  @Autowired
  private ClientSpocConverter clientSpocConverter;
  @Autowired
  private ParentClientService parentClientService;
  @Autowired
  private EntityApprovalService entityApprovalService;
  @Autowired
  private StateService stateService;
  @Autowired
  private UserProfileService userProfileService;
  @Autowired
  private RemarkService remarkService;
  @Autowired
  private ClientUpdatePublisher clientUpdatePublisher;
  @Autowired
  private ClientNotificationService clientNotificationService;
  @Autowired
  private ClientContractService clientContractService;
  /**
   * getStatesMap() gives the state-code-to-StateDTO map. It is used for GSTIN validation and to
   * fill stateDisplayName on every address DTO this class builds.
   */
  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private ClientPropertiesRepository clientPropertiesRepository;
  @Autowired
  private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;
  @Autowired
  private IUserManagementClient userManagementClient;
  @Autowired
  private ClientAddressRepository clientAddressRepository;
  /**
   * Every address add and delete in this class calls primeBillingClient and zoomBillingClient as a
   * pair, so the two stay told of the same changes.
   */
  @Autowired
  private PrimeBillingClient primeBillingClient;
  @Autowired
  private ZoomBillingClient zoomBillingClient;
  /**
   * The squad roster serves two purposes: fetchUserDetails checks SERVICE_SQUAD spoc emails
   * against it, and getAllClientSquads lists it.
   */
  @Autowired
  private ClientSquadRepository clientSquadRepository;

  @Override
  @Transactional
  public ClientDTO getClient(final Long id) {
    // A null from the DAO becomes a NOT_FOUND CMSException, so callers of this overload never
    // receive null.
    final Client client = clientDao.getById(id);
    if (client != null) {
      return clientConverter.convertFrom(client);
    }
    throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "NOT FOUND");
  }

  @Override
  @Transactional
  public ClientDTO createClient(ClientDTO clientDTO) {

    // Runs with no bypasses, so spoc, address, GST, parent and mailing rules all apply. It also
    // normalises GST fields on the DTO, so it must run before convertTo for those cleaned values
    // to reach the entity.
    validateClientDTO(clientDTO, false, false);
    // Billing and mailing lists are deduped separately, so a billing address is never compared
    // against a mailing one. failFast=true makes any duplicate reject the whole request.
    dedupeAddresses(clientDTO.filterBillingAddress(), true);
    dedupeAddresses(clientDTO.filterMailingAddress(), true);

    Client c = clientConverter.convertTo(clientDTO);

    // The new client always starts in PENDING, whatever clientStatus the payload carries. Later
    // moves go through updateClient and requestStateChange.
    c.setState(stateService.getByCodeAndType(ClientStatus.PENDING.toString(), EntityType.CLIENT));
    c.setIsActive(true);

    // Each converted address and spoc is marked active and given its back-reference to the client
    // before the single save below.
    for (ClientAddress ca : c.getClientAddresses()) {
      ca.setIsActive(Constants.ACTIVE);
      ca.setClient(c);
    }
    for (ClientSpoc cs : c.getClientSpocs()) {
      cs.setIsActive(Constants.ACTIVE);
      cs.setClient(c);
    }

    // Reassigned to the saved instance, because ledgerClientCreation, the remark linking and the
    // notifications read the code and state from what the save returned.
    c = clientDao.save(c);

    // Records the creation in the approval history as a transition with only a target state
    // (PENDING) and no from-state.
    ledgerClientCreation(c);

    // Remarks are linked only when ids are supplied. They are keyed by entity type CLIENT, the
    // client code and the state code at this moment, which is PENDING.
    if (clientDTO.getRemarkIds() != null && clientDTO.getRemarkIds().size() > 0) {
      remarkService.associateWithEntity(
          clientDTO.getRemarkIds(),
          EntityType.CLIENT.toString(),
          c.getCode(),
          c.getState().getCode());
    }

    // send client notification
    clientNotificationService.notifyClientSubmission(c);

    // Runs last. Failures to submit the task or to notify are logged, not thrown, so an OPC
    // problem does not undo or fail the creation.
    notifyClientCreationAsync(c, opcClientService);

    return clientConverter.convertFrom(c);
  }

  private void ledgerClientCreation(final Client c) {

    // The EntityAction has no fromStateCode, unlike the one built in verifyStateChangeOwnership,
    // which sets both ends of the transition.
    EntityAction entityAction = EntityAction.builder()
        .entityCode(c.getCode())
        .entityType(EntityType.CLIENT)
        .toStateCode(c.getState().getCode())
        .build();
    entityApprovalService.recordTransition(entityAction);
  }

  @Override
  @Transactional
  public ClientDTO updateClient(String clientCode, ClientDTO clientDTO, boolean byPassGstCheck,
      boolean byPassSpocValidations) {
    // Path and payload codes are compared ignoring case. The lookup then uses the payload code, so
    // "abc" in the path with "ABC" in the payload loads client "ABC".
    if (!clientCode.equalsIgnoreCase(clientDTO.getCode())) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "clientCode mismatch in path and payload");
    }

    // The status is required because it decides whether a state transition follows the field
    // update.
    if (clientDTO.getClientStatus() == null) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Client status cannot be null");
    }

    Client client = clientDao.getByCode(clientDTO.getCode());
    if (client == null) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "No client found with given code!");
    }

    // doUpdate checks roles and applies field changes only while the current status allows
    // updates. Remarks are linked either way.
    client = doUpdate(client, clientDTO, byPassGstCheck, byPassSpocValidations);

    // Only a status that differs from the current state code starts a transition. Resending the
    // current status is a plain field update and never reaches the "No modification" error in
    // requestStateChange.
    if (!clientDTO.getClientStatus().name().equals(client.getState().getCode())) {
      client = requestStateChange(client, clientDTO.getClientStatus(), clientDTO.getComment());
    }

    return clientConverter.convertFrom(client);
  }

  @Override
  @Transactional
  public void upsertClientSpoc(String clientCode, ClientSpocType spocType, ServiceType serviceType, String emailId, Integer level, String name,
      String phone) {
    // Throws NOT_FOUND for an unknown client code. The full DTO is loaded because the contact list
    // is rewritten as a whole and sent back through updateClient.
    ClientDTO clientDTO = getClientDTOByCode(clientCode);

    // BooleanUtils.isNotTrue treats a null flag as not allowed. The check makes a locked status an
    // explicit 400, where doUpdate would otherwise skip the field changes without an error.
    if (BooleanUtils.isNotTrue(clientDTO.getClientStatus().isUpdateAllowed())) {
      throw new CMSException(400,
          String.format("Client is currently in %s status, update is not allowed.", clientDTO.getClientStatus().name()));
    }

    List<ClientSpocDTO> clientSpocDTOs = clientDTO.getContacts();
    UserDTO userDTO = new UserDTO();
    // The "*" email means delete. It skips the directory lookup, and userDTO stays empty; that is
    // harmless because only the replace and insert branches read it, and "*" never reaches them.
    if (!"*".equals(emailId)) {
      userDTO = fetchUserDetails(spocType, emailId, name, phone);
    }
    // A slot is one spoc type, service type and level together. validatePOCByType rejects two
    // spocs in one slot, so normally at most one entry matches; findFirst takes the first if more
    // exist.
    Predicate<ClientSpocDTO> spocMatch = spoc ->
        spocType.equals(spoc.getType()) && serviceType.equals(spoc.getServiceType()) && level
            .equals(spoc.getLevel());
    if (clientSpocDTOs.stream().anyMatch(spocMatch)) {
      ClientSpocDTO spocToUpdate = clientSpocDTOs.stream().filter(spocMatch).findFirst().get();
      // The same email means there is nothing to change, so the method returns without saving. The
      // comparison is case-sensitive against the stored email.
      if (spocToUpdate.getEmail().equals(emailId)) {
        return;
      } else if ("*".equals(emailId)) {
        // Deletion builds a new list without the matching slot. setContacts below hands this
        // shorter list to updateClient, whose spoc validations then decide whether the removal is
        // allowed.
        clientSpocDTOs = clientSpocDTOs.stream().filter(spocMatch.negate())
            .collect(Collectors.toList());
      } else {
        // The matched DTO is updated in place with the directory's values, so the stored email
        // takes the casing of the lookup result, not of the argument.
        spocToUpdate.setEmail(userDTO.getEmail());
        spocToUpdate.setName(userDTO.getName());
        spocToUpdate.setPhoneNumber(userDTO.getContactNumber());
      }
    } else if ("*".equals(emailId)) {
      // Deleting a slot that does not exist is an error, not a no-op.
      throw new CMSException("Cannot delete a non existent spoc");
    } else {
      // A new slot takes its email, name and phone from the lookup, and its type, service type and
      // level from the arguments.
      ClientSpocDTO spocToInsert = new ClientSpocDTO();
      spocToInsert.setEmail(userDTO.getEmail());
      spocToInsert.setName(userDTO.getName());
      spocToInsert.setPhoneNumber(userDTO.getContactNumber());
      spocToInsert.setServiceType(serviceType);
      spocToInsert.setLevel(level);
      spocToInsert.setType(spocType);
      clientSpocDTOs.add(spocToInsert);
    }
    log.info("Client SPOC prepared for client code: {}, SPOCs: {}", clientCode, clientSpocDTOs);
    clientDTO.setContacts(clientSpocDTOs);
    // The GST check is bypassed but spoc validations are not. The changed list must still meet the
    // slot, level and minimum-count rules; for example, removing one of exactly three business
    // spocs for an availed zoom service fails here.
    updateClient(clientCode, clientDTO, true, false);
  }

  /**
   * Validates user email and returns details.
   */
  private UserDTO fetchUserDetails(ClientSpocType clientSpocType, String email, String name, String contactNumber) {

    List<UserDTO> userDTOList = new ArrayList<>();

    // Each spoc type is checked against its own source. DORTAVIK_BUSINESS and SERVICE_POC use the
    // SSO service's getLdapUsers, DORTAVIK_FINANCE uses the user-management client, and
    // SERVICE_SQUAD uses the squad roster. Client-side types skip any lookup and return the
    // arguments as given.
    switch (clientSpocType) {
      case DORTAVIK_BUSINESS:
      case SERVICE_POC:
        userDTOList = ssoSuperTokenFetcherService.getLdapUsers(email);
        break;
      case DORTAVIK_FINANCE:
        userDTOList = userManagementClient.getDortavikFinanceUsers(email);
        break;
      case SERVICE_SQUAD:
        // The whole roster is loaded, and an empty roster is an error. Each squad becomes a
        // candidate with email and name only, so a squad spoc gets no contact number.
        List<ClientSquad> clientSquads = clientSquadRepository.findAll();
        if (CollectionUtils.isEmpty(clientSquads)) {
          throw new CMSException("Client Squad information not found");
        } else {
          for (ClientSquad clientSquad : clientSquads) {
            UserDTO userDto = UserDTO.builder().email(clientSquad.getEmail())
                .name(clientSquad.getName()).build();
            userDTOList.add(userDto);
          }
        }
        break;
      case CLIENT_FINANCE:
      case CLIENT_OPERATIONS:
        return UserDTO.builder().email(email).name(name).contactNumber(contactNumber).build();
      // Any spoc type not listed above cannot be set through upsertClientSpoc.
      default:
        throw new CMSException("Cannot update spoc type[" + clientSpocType.name() + "]");
    }

    log.info("Fetched User dtoList for spocType: {}, email: {}, response: {}", clientSpocType.name(), email, userDTOList);
    if (userDTOList.stream().anyMatch(user -> email.equalsIgnoreCase(user.getEmail().trim()))) {
      return userDTOList.stream().filter(user -> email.equalsIgnoreCase(user.getEmail().trim()))
          .findFirst().get();
    } else {
      throw new CMSException(String.format("Could not find any user with email: [%s]", email));
    }
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void sendClientUpdateNotifications(String clientCode) {
    // REQUIRES_NEW runs the lookup and the publish in a new transaction, suspending any
    // transaction the caller has open.
    Client client = getClient(clientCode);
    clientUpdatePublisher.publishClientChange(client);
  }

  private Client requestStateChange(
      Client client, final ClientStatus toStatus, final String comment) {
    State fromState = client.getState();
    // The target State is found by the status enum name. The same name-equals-code link is used in
    // the other direction wherever ClientStatus.valueOf(state.getCode()) appears.
    State toState = stateService.getByCode(toStatus.name(), Boolean.TRUE);

    // if we try to again set to same status, then we will get an exception
    if (fromState.getCode().equals(toState.getCode())) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "No modification in resource.");
    }

    // Validity and authorisation are checked before the entity is changed, so a rejected
    // transition leaves the state untouched. The status notification goes out only after the save.
    verifyStateChangeOwnership(client, comment, fromState, toState);
    client.setState(toState);
    client = clientDao.save(client);
    clientNotificationService.notifyClientStatusUpdate(client, comment);

    return client;
  }

  private void verifyStateChangeOwnership(
      final Client client, final String comment, final State fromState, final State toState) {
    log.info("Checking state change authorization for client {} -> {}", fromState.getCode(), toState.getCode());
    // The comment travels as the remarks of the action, so the approval service sees it together
    // with the from and to state codes.
    EntityAction entityAction =
        EntityAction.builder()
            .fromStateCode(fromState.getCode())
            .toStateCode(toState.getCode())
            .entityType(EntityType.CLIENT)
            .entityCode(client.getCode())
            .remarks(comment)
            .build();
    StateTransitionResponseCode stateTransitionResponseCode =
        entityApprovalService.getEntityApproval(entityAction);

    // Only these two response codes block the change. Any other code returned by the approval
    // service lets requestStateChange go on and save the new state.
    if (stateTransitionResponseCode.equals(StateTransitionResponseCode.INVALID_STATE)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid status change requested!");
    }
    if (stateTransitionResponseCode.equals(StateTransitionResponseCode.NOT_AUTHORISED)) {
      throw new CMSException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(), "User cannot access the required resource");
    }
  }

  private Client doUpdate(
      Client client, final ClientDTO clientDTO, final boolean byPassGstCheck,
      final boolean byPassSpocValidation) {
    // The role check runs before the status check, so an unauthorised user is rejected even when
    // the status would have made the update a no-op.
    verifyUpdateOwnership(client);
    // Assumes every client state code is a ClientStatus name; an unknown code makes valueOf throw
    // IllegalArgumentException.
    ClientStatus currStatus = ClientStatus.valueOf(client.getState().getCode());

    if (currStatus.isUpdateAllowed()) {
      validateClientDTO(clientDTO, byPassGstCheck, byPassSpocValidation);
      dedupeAddresses(clientDTO.filterBillingAddress(), true);
      dedupeAddresses(clientDTO.filterMailingAddress(), true);
      // client.update reports whether anything changed; the save below runs only when it did.
      boolean updated = client.update(clientDTO);

      // Generate payload to send address ids that are deleted.
      sendAddressDeleteTrigger(client, clientDTO.getAddresses());
      // The add trigger fires when the payload has an address without an id.
      sendAddressAddTrigger(client, clientDTO.getAddresses());

      if (updated) {
        client = clientDao.save(client);
      }
    }

    if (!CollectionUtils.isEmpty(clientDTO.getRemarkIds())) {
      remarkService.associateWithEntity(clientDTO.getRemarkIds(),
          EntityType.CLIENT.toString(), client.getCode(), client.getState().getCode());
    }

    return client;
  }

  private void sendAddressDeleteTrigger(
      final Client client, final List<ClientDTO.ClientAddressDTO> clientAddressDTOs) {
    log.info("Generating payload to send on Address Delete.");

    // Example: the entity holds ids {1, 2, 3} and the payload carries ids 1, 3 and null. Removing
    // the payload ids leaves {2}, which is treated as deleted. Removing null from the HashSet does
    // nothing.
    Set<Long> addressIds = client.getClientAddresses()
        .stream()
        .map(BaseEntity::getId)
        .collect(Collectors.toSet());

    clientAddressDTOs.forEach(address -> addressIds.remove(address.getId()));

    if (!CollectionUtils.isEmpty(addressIds)) {
      log.info("Deleted address ids: {} for client: {}", addressIds, client.getCode());
      // Removed ids go out as address hashes, not raw ids.
      doSend(client.getCode(), addressIds);
    } else {
      log.info("No Addresses Deleted for client: {}", client.getCode());
    }
  }

  private void sendAddressAddTrigger(
      final Client client, final List<ClientDTO.ClientAddressDTO> clientAddressDTOs) {
    log.info("Generating payload to send on Address Delete.");

    // Only the presence of a new address matters. Both billing clients receive just the client
    // code, not which address was added.
    Boolean addressAdded = false;

    for(ClientDTO.ClientAddressDTO address: clientAddressDTOs) {
      if(address.getId()==null){
        addressAdded = true;
        break;
      }
    }

    if (addressAdded) {
      log.info("Added new address for client: {}", client.getCode());
      primeBillingClient.addAddress(client.getCode());
      zoomBillingClient.addAddress(client.getCode());
    } else {
      log.info("No Addresses Added for client: {}", client.getCode());
    }
  }

  private void doSend(final String clientCode, final Set<Long> addressIds) {
    // Each removed id is rendered as "clientCode:id", the same key format getAddressHash and
    // getPrimaryBillingAddressHash hand out. For client "C1" and ids {7, 9} the list is ["C1:7",
    // "C1:9"].
    List<String> addressHashes = addressIds
        .stream()
        .map(addressId -> buildAddressHash(clientCode, addressId))
        .collect(Collectors.toList());

    log.info("Deleted Address Hashes: {}", addressHashes);
    primeBillingClient.deleteAddress(clientCode, addressHashes);
    zoomBillingClient.deleteAddress(clientCode, addressHashes);
  }

  private void verifyUpdateOwnership(final Client client) {
    // Roles are read from the current UserContext at call time. An empty role set is refused
    // before the status is examined.
    Set<String> accessRoles = UserContext.current().getAccessRoleSet();

    if (CollectionUtils.isEmpty(accessRoles)) {
      throw new CMSException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(), "User cannot access the required resource");
    }

    ClientStatus status = ClientStatus.valueOf(client.getState().getCode());

    // REJECTED clients need ROLE_CLIENT_MAKER, and ACTIVE, PENDING and INACTIVE clients need
    // ROLE_CLIENT_CHECKER. Any other status has no case here and passes with any non-empty role
    // set.
    switch (status) {
      case REJECTED:
        if (!accessRoles.contains(Role.ROLE_CLIENT_MAKER.name())) {
          throw new CMSException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(), "User cannot edit this client");
        }
        break;
      case ACTIVE:
      case PENDING:
      case INACTIVE:
        if (!accessRoles.contains(Role.ROLE_CLIENT_CHECKER.name())) {
          throw new CMSException(ResponseStatus.NOT_AUTHORIZED.getErrorCode(), "User cannot edit this client");
        }
    }
  }

  private void validateClientDTO(
      final ClientDTO clientDTO, final boolean byPassGstCheck, final boolean byPassSpocValidations) {
    // Checks run in a fixed order and the first failure throws: spocs (unless bypassed), billing
    // addresses, GST (which also mutates the DTO), the parent code, then mailing address fields.
    if(!byPassSpocValidations) validateClientSpocs(clientDTO);
    validateClientAddress(clientDTO);
    validateGSTin(clientDTO, byPassGstCheck);
    validateParentClient(clientDTO.getParentCode());
    validateClientMailingAddress(clientDTO);
  }

  private void validateClientMailingAddress(final ClientDTO clientDTO) {
    // Mailing addresses are optional, but each one present needs both an attention name and a
    // contact number.
    List<ClientDTO.ClientAddressDTO> clientAddressDTOs = clientDTO.filterMailingAddress();
    if (CollectionUtils.isEmpty(clientAddressDTOs)) {
      log.info("mailing address empty for client code request :{}", clientDTO.getCode());
      return;
    }
    for (ClientDTO.ClientAddressDTO addressDTO : clientAddressDTOs) {
      if (StringUtils.isEmpty(addressDTO.getAttention()))
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Please provide attention name.");
      if (StringUtils.isEmpty(addressDTO.getContact()))
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Please provide contact number");
    }
  }

  private void validateParentClient(final String parentCode) {
    // The parent code must resolve to a ParentClient; a null result is reported as an invalid
    // parent code.
    ParentClient pc = parentClientService.getByCode(parentCode);
    if (pc == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid Parent Code");
    }
  }

  private void validateClientAddress(final ClientDTO clientDTO) {
    List<ClientDTO.ClientAddressDTO> clientAddressDTOs = clientDTO.filterBillingAddress();

    // At least one billing address is required; mailing addresses alone do not satisfy this.
    if (org.apache.commons.collections.CollectionUtils.isEmpty(clientAddressDTOs)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing client address");
    }

    // More than one primary billing address is always rejected. Zero primaries is allowed unless
    // the franchise rule below applies.
    long primaryAddressCount = clientAddressDTOs.stream().filter(ca -> ca.getPrimary().equals(true)).count();

    if (primaryAddressCount > 1) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Client cannot have multiple primary addresses");
    }

    // Past services are included, so a client whose ZOOM_FRANCHISE contract has ended still needs
    // a primary. For example, three billing addresses with none primary fail for such a client but
    // pass for one that never had a franchise contract.
    Set<String> clientServices = clientContractService.getServicesAvailedByClientIncludingPast(clientDTO.getCode());

    if (!CollectionUtils.isEmpty(clientServices) && clientServices.contains(ServiceType.ZOOM_FRANCHISE.name())
        && primaryAddressCount < 1) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Please select at least one primary address for franchise client");
    }
  }

  @Override
  public void validateGSTin(final ClientDTO clientDTO, final boolean byPassGstCheck) {
    List<ClientDTO.ClientAddressDTO> clientAddressDTOs = clientDTO.filterBillingAddress();
    Map<String, StateDTO> stateDetailsMap = cacheFactory.getStatesMap();

    for (ClientDTO.ClientAddressDTO clientAddressDTO : clientAddressDTOs) {
      GSTStatus gstApplicable = clientAddressDTO.getGstApplicable();

      // EXEMPTED without an exemption type fails here. EXEMPTED with a type goes to the third
      // branch, where a GSTIN is optional but checked if present.
      if (GSTStatus.EXEMPTED.equals(gstApplicable) && clientAddressDTO.getGstExemptionType() == null) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Please provide GST exemption reason");
      } else if (GSTStatus.APPLICABLE.equals(gstApplicable)) {
        if (clientAddressDTO.getGstPercentage() == null) {
          throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Please provide GST Tax percentage");
        }

        // The state is looked up by the address's state code in the cached states map. A missing
        // entry is reported as an internal error, using the display name from the DTO.
        StateDTO stateDTO = stateDetailsMap.get(clientAddressDTO.getState());
        if (stateDTO == null) {
          throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
              String.format("State: %s not found in Meta Store", clientAddressDTO.getStateDisplayName()));
        }

        // CommonUtils.isValidGstin checks the GSTIN against the address state and receives
        // byPassGstCheck; upsertClientSpoc passes true.
        CommonUtils.isValidGstin(clientAddressDTO.getGstin(), stateDTO, byPassGstCheck);
        // An APPLICABLE address keeps no exemption type, so a stale one from an earlier EXEMPTED
        // setting is not persisted.
        clientAddressDTO.setGstExemptionType(null);

      } else if (GSTStatus.EXEMPTED.equals(gstApplicable)) {
        if (StringUtils.isNotEmpty(clientAddressDTO.getGstin())) {
          StateDTO stateDTO = stateDetailsMap.get(clientAddressDTO.getState());
          if (stateDTO == null) {
            throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
                String.format("State: %s not found in Meta Store", clientAddressDTO.getStateDisplayName()));
          }

          CommonUtils.isValidGstin(clientAddressDTO.getGstin(), stateDTO, byPassGstCheck);
        }
      } else {
        // NA case
        clientAddressDTO.setGstin(null);
        clientAddressDTO.setGstPercentage(null);
      }
    }
  }

  private void validateClientSpocs(final ClientDTO clientDTO) {
    if (CollectionUtils.isEmpty(clientDTO.getContacts())) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "All Client Spocs are Mandatory!");
    }

    boolean clientFinancePOCExists = false;
    boolean clientOperationsPOCExists = false;

    // Unlike validateClientAddress, only services currently availed count here. A past-only zoom
    // service therefore needs no minimum business or service spocs.
    Set<String> servicesAvailed =
        clientContractService.getServicesAvailedByClient(clientDTO.getCode());

    // The minimum counts apply only to the zoom-type services chosen by getZoomServicesAvailed. A
    // client with none of them needs only the client finance and operations spocs.
    List<String> zoomServiceAvailed = getZoomServicesAvailed(servicesAvailed);

    Map<ServiceType, Integer> businessPOCServiceTypeToCount = new HashMap<>();
    Map<ServiceType, Integer> servicePOCServiceTypeToCount = new HashMap<>();

    // Count business and service POCs per service type and check client POC phone numbers
    // DORTAVIK Business : atleast 3 on Service Level
    // SERVICE POC: atleast 2 on Service Level
    for (ClientSpocDTO clientSpocDTO : clientDTO.getContacts()) {

      // DORTAVIK_FINANCE and SERVICE_SQUAD are not counted in this loop; their slot and squad
      // rules run in validateDortavikPOCs and validateSquadPOCs.
      switch (clientSpocDTO.getType()) {
        case CLIENT_FINANCE:
          clientFinancePOCExists = true;
          if (!CommonUtils.isValidPhoneNumber(clientSpocDTO.getPhoneNumber()))
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                "Invalid format of client finance's phone. 10 or more digits required");
          break;
        case CLIENT_OPERATIONS:
          clientOperationsPOCExists = true;
          if (!CommonUtils.isValidPhoneNumber(clientSpocDTO.getPhoneNumber()))
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                "Invalid format of client operation's phone. 10 or more digits required");
          break;
        case DORTAVIK_BUSINESS:
          // Count per service type; for example, two ZOOM_RETAIL business spocs and one
          // COMMON_FOR_ALL give {ZOOM_RETAIL=2, COMMON_FOR_ALL=1}.
          businessPOCServiceTypeToCount.putIfAbsent(clientSpocDTO.getServiceType(), 0);
          businessPOCServiceTypeToCount.put(clientSpocDTO.getServiceType(), businessPOCServiceTypeToCount.get(clientSpocDTO.getServiceType()) + 1);
          break;
        case SERVICE_POC:
          servicePOCServiceTypeToCount.putIfAbsent(clientSpocDTO.getServiceType(), 0);
          servicePOCServiceTypeToCount.put(clientSpocDTO.getServiceType(), servicePOCServiceTypeToCount.get(clientSpocDTO.getServiceType()) + 1);
          break;
      }
    }

    // Validations: at most 1 spoc per service type and level, with levels within limits
    validateDortavikPOCs(clientDTO.getContacts());
    validateClientPOCs(clientDTO.getContacts());
    validateSquadPOCs(clientDTO.getContacts());
    // Validation: Number of DORTAVIK Business POCs for each service should not be less than 3 at Service Level
    validateBusinessPOCs(zoomServiceAvailed, businessPOCServiceTypeToCount);
    // Validation: Number of SERVICE POCs for each service should not be less than 2 at Service Level
    validateServicePOCs(zoomServiceAvailed, servicePOCServiceTypeToCount);

    // Both client-side spoc types must be present. This check runs after the structural ones, so a
    // payload failing both kinds of rule reports the structural error first.
    boolean validClientSpocs = clientFinancePOCExists && clientOperationsPOCExists;
    if (!validClientSpocs) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "All Client Spocs are Mandatory!");
    }
  }

  private void validateDortavikPOCs(final List<ClientSpocDTO> spocDTOList) {
    // The same slot rules (one spoc per service type and level, level 1–15) are applied to each
    // internal spoc type on its own.
    List<ClientSpocType> dortavikPocTypes =
        Arrays.asList(ClientSpocType.DORTAVIK_BUSINESS, ClientSpocType.DORTAVIK_FINANCE, ClientSpocType.SERVICE_POC);

    for(ClientSpocType clientSpocType: dortavikPocTypes) {
      validatePOCByType(spocDTOList, clientSpocType);
    }
  }

  private void validateClientPOCs(final List<ClientSpocDTO> spocDTOList) {
    // Client-side spocs follow the same slot rules, so e.g. two CLIENT_FINANCE spocs at the same
    // service type and level are rejected.
    List<ClientSpocType> clientPocTypes = Arrays.asList(ClientSpocType.CLIENT_FINANCE, ClientSpocType.CLIENT_OPERATIONS);

    for(ClientSpocType clientSpocType: clientPocTypes) {
      validatePOCByType(spocDTOList, clientSpocType);
    }
  }

  /**
   * Within one spoc type and one service type, each level may appear once and must lie in 1 to 15
   * inclusive. For example, two DORTAVIK_BUSINESS spocs at ZOOM_RETAIL level 1 are rejected.
   */
  private void validatePOCByType(final List<ClientSpocDTO> spocDTOList, final ClientSpocType clientSpocType) {
    List<ClientSpocDTO> pocByTypeList =
        spocDTOList.stream().filter(spoc -> clientSpocType.equals(spoc.getType())).collect(Collectors.toList());

    List<ClientSpocDTO> pocByServiceTypeList = new ArrayList<>();

    // At most 1 spoc per level for each service type
    for (ServiceType serviceType : ServiceType.values()) {
      // Service types are checked separately, so one level may be used once per service type;
      // level 1 under ZOOM_RETAIL and level 1 under COMMON_FOR_ALL can coexist.
      pocByServiceTypeList = pocByTypeList.stream().filter(poc -> poc.getServiceType().equals(serviceType))
          .collect(Collectors.toList());

      // Distinct levels fewer than entries means a repeated level; for example, levels [1, 2, 2]
      // give 2 distinct against 3 entries and fail.
      long distinctCount = pocByServiceTypeList.stream().map(ClientSpocDTO::getLevel)
          .distinct()
          .count();

      if (distinctCount != pocByServiceTypeList.size()) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), String.format("There can be atmost 1 spoc of type: [%s] "
            + "per Service Type per Level", clientSpocType.toString()));
      }

      // Check level is within limits
      if (pocByServiceTypeList.stream().anyMatch(poc -> poc.getLevel() > 15 || poc.getLevel() < 1)) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Given Spoc level is not within limits");
      }
    }
  }

  private void validateSquadPOCs(final List<ClientSpocDTO> spocDTOList) {
    // SERVICE_SQUAD is in neither type list used by validatePOCByType, so squad spocs get no
    // level-range check. They are limited to one per service type instead.
    List<ClientSpocDTO> squadPOCList =
        spocDTOList.stream().filter(spoc -> ClientSpocType.SERVICE_SQUAD.equals(spoc.getType()))
            .collect(Collectors.toList());

    Map<ServiceType, Integer> serviceTypeToCount = new HashMap<>();
    for (ClientSpocDTO squadPOC : squadPOCList) {
      serviceTypeToCount.putIfAbsent(squadPOC.getServiceType(), 0);
      // The check comes before the increment, so the first squad spoc for a service sets the count
      // to 1 and the second one for that service throws.
      if (serviceTypeToCount.get(squadPOC.getServiceType()) == 1) {
        throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), "Number of " +
            "squad POCs for [" + squadPOC.getServiceType().toString() + "] cannot be more " +
            "than 1");
      }
      serviceTypeToCount.put(squadPOC.getServiceType(), serviceTypeToCount.get(squadPOC.getServiceType()) + 1);
    }
  }

  private void validateBusinessPOCs(final List<String> zoomServiceAvailed,
      final Map<ServiceType, Integer> businessPOCServiceTypeToCount) {
    // COMMON_FOR_ALL spocs count toward every availed zoom service. With 1 ZOOM_RETAIL and 2
    // COMMON_FOR_ALL business spocs, ZOOM_RETAIL reaches 3 and passes; a ZOOM_CORPORATE also
    // availed would have only 2 and fail.
    int commonServicePOCs = (businessPOCServiceTypeToCount.get(ServiceType.COMMON_FOR_ALL) != null) ?
        businessPOCServiceTypeToCount.get(ServiceType.COMMON_FOR_ALL) : 0;

    if (!CollectionUtils.isEmpty(zoomServiceAvailed)) {
      zoomServiceAvailed.forEach(zsa -> {
        // The strings came from ServiceType names via getZoomServicesAvailed, so valueOf maps them
        // back to the counted keys.
        int servicePOCs = (businessPOCServiceTypeToCount.get(ServiceType.valueOf(zsa)) != null) ?
            businessPOCServiceTypeToCount.get(ServiceType.valueOf(zsa)) :
            0;
        if ((servicePOCs + commonServicePOCs) < MIN_DORTAVIK_BUSINESS_FINANCE_SPOC_COUNT) {
          throw new CMSException(
              "Number of business POCs for [" + zsa + "] are less than " + MIN_DORTAVIK_BUSINESS_FINANCE_SPOC_COUNT + "." +
                  " Kindly add more POCs in this or COMMON TO ALL service!");
        }
      });
    }
  }

  private void validateServicePOCs(final List<String> zoomServiceAvailed, Map<ServiceType,
      Integer> servicePOCServiceTypeToCount) {
    // Same pooling as for business spocs, with a minimum of 2; for example, 1 ZOOM_FRANCHISE plus
    // 1 COMMON_FOR_ALL service spoc passes.
    int commonServicePOCs = (servicePOCServiceTypeToCount.get(ServiceType.COMMON_FOR_ALL) != null) ?
        servicePOCServiceTypeToCount.get(ServiceType.COMMON_FOR_ALL) :
        0;

    if (!CollectionUtils.isEmpty(zoomServiceAvailed)) {
      zoomServiceAvailed.forEach(zsa -> {
        int servicePOCs = (servicePOCServiceTypeToCount.get(ServiceType.valueOf(zsa)) != null) ?
            servicePOCServiceTypeToCount.get(ServiceType.valueOf(zsa)) :
            0;
        if ((servicePOCs + commonServicePOCs) < MIN_SERVICE_SPOC_COUNT) {
          throw new CMSException(
              "Number of Serivce POCs for [" + zsa + "] are less than " + MIN_SERVICE_SPOC_COUNT
                  + "." + " Kindly add more POCs in this or COMMON TO ALL service!");
        }
      });
    }
  }

  private List<String> getZoomServicesAvailed(final Set<String> servicesAvailed) {
    List<String> zoomServiceAvailed = new ArrayList<>();
    for (String sa : servicesAvailed) {
      // Only these five service types keep their minimum spoc counts. valueOf throws
      // IllegalArgumentException for a string that is not a ServiceType name.
      switch (ServiceType.valueOf(sa)) {
        case ZOOM_CORPORATE:
        case ZOOM_RETAIL:
        case ZOOM_FRANCHISE:
        case DORTAVIK_AIR:
        case ZOOM_ECOMMERCE:
          zoomServiceAvailed.add(sa);
      }
    }
    return zoomServiceAvailed;
  }

  @Override
  public Client getClientByCode(final String code) {
    // Goes straight to the repository with no not-found check; the caller gets whatever the
    // repository returns.
    return clientRepository.findByCode(code);
  }

  @Override
  public List<Client> getClientsByCodeIn(final List<String> codes) {
    return clientRepository.findByCodeIn(codes);
  }

  @Override
  @Transactional
  public ClientDTO getClientDTOByCode(String clientCode) {
    // Same lookup as getClient(String), but an unknown code becomes a NOT_FOUND CMSException
    // instead of a null.
    Client client = clientDao.getByCode(clientCode);
    if (client != null) {
      return clientConverter.convertFrom(client);
    }
    throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Requested resource not found");
  }

  @Override
  @Transactional
  public Client getClient(final String code, final boolean failFast) {
    Client client = clientDao.getByCode(code);
    // Throws only when failFast is set; otherwise a missing client is returned as null.
    if (client == null && failFast) {
      throw new CMSException("Client not found for code [" + code + "]");
    }
    return client;
  }

  @Override
  @Transactional
  public Client getClient(final String code) {
    return clientDao.getByCode(code);
  }

  @Override
  @Transactional
  public List<Client> getClients(List<String> code) {
    // Only active clients among the given codes are returned; inactive or unknown codes are simply
    // absent from the list.
    return clientRepository.findByCodeInAndIsActiveIsTrue(code);
  }

  @Override
  @Transactional
  public void deleteClient(Long clientId, String clientCode) {
    Client client;
    // A non-null id takes precedence, and the code is used only when the id is null. A missing
    // client is NOT_FOUND, not a no-op.
    if (clientId != null) client = clientDao.getById(clientId);
    else client = clientDao.getByCode(clientCode);
    if (client != null) {
      clientDao.delete(client);
      return;
    }
    throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "NOT FOUND");
  }

  @Override
  @Transactional
  public ClientAddress saveClientAddress(final ClientAddressDTO clientAddressDTO, final Client client) {
    // Converted with the billing or mailing field split of convertClientAddress. The collection is
    // created if absent, and the back-reference is set before saving.
    ClientAddress clientAddress = convertClientAddress(clientAddressDTO);

    if (client.getClientAddresses() == null) client.setClientAddresses(new ArrayList<>(0));
    client.getClientAddresses().add(clientAddress);
    clientAddress.setClient(client);
    // Both billing clients are told about the new address before the address row is saved.
    primeBillingClient.addAddress(client.getCode());
    zoomBillingClient.addAddress(client.getCode());

    return clientDao.save(clientAddress);
  }

  @Override
  @Transactional
  public List<ClientSearchDTO> search(String pattern) {
    List<Client> clients = clientDao.search(pattern);
    // A search with no hits returns a new empty list, not null.
    if (CollectionUtils.isEmpty(clients)) {
      return new ArrayList<>(0);
    }
    return clients.stream().map(clientToClientSearchDTO).collect(Collectors.toList());
  }

  @Override
  @Transactional
  public PaginatedResponse<ClientListDTO> getPaginated(
      String code,
      String parentCode,
      List<ClientStatus> statusEnumList,
      List<ServiceType> serviceTypes,
      Integer pageNumber,
      Integer pageSize) {
    // Out-of-range paging is normalised rather than rejected: page 0 becomes 1, and size 0 or 250
    // becomes 20.
    pageNumber = pageNumber < 1 ? 1 : pageNumber;
    pageSize = (pageSize < 1 || pageSize > MAX_PAGE_SIZE) ? DEFAULT_PAGE_SIZE : pageSize;

    // PageRequest is zero-based, so one-based page 1 is index 0.
    PageRequest pageRequest = PageRequest.of(pageNumber - 1, pageSize);

    // The role-dependent filter rule is enforced before any query runs.
    ensureFiltersApplied(code, parentCode, statusEnumList, serviceTypes);

    List<String> statusStrList = null;
    if (!CollectionUtils.isEmpty(statusEnumList)) {
      statusStrList = statusEnumList.stream().map(Enum::name).collect(Collectors.toList());
    }

    // The service-type filter is turned into a list of client codes first. If no client avails
    // those services, an empty page returns without querying clients.
    List<String> clientsAvailingServices = null;
    if (!CollectionUtils.isEmpty(serviceTypes)) {
      clientsAvailingServices = clientContractService.getClientsAvailingServices(serviceTypes);
      if (CollectionUtils.isEmpty(clientsAvailingServices)) {
        return new PaginatedResponse<>(Collections.emptyList(), 0L, pageNumber, pageSize);
      }
    }

    // Count and page use the same filters, so the total covers every matching client, not just
    // this page.
    Long clientCount = clientDao.getCount(code, parentCode, statusStrList, clientsAvailingServices);
    List<Client> clients =
        clientDao.get(code, parentCode, statusStrList, clientsAvailingServices, pageRequest);
    List<ClientListDTO> clientDTOS = toClientListDTOs(clients);
    return new PaginatedResponse<>(clientDTOS, clientCount, pageNumber, pageSize);
  }

  private List<ClientListDTO> toClientListDTOs(final List<Client> clients) {
    List<ClientListDTO> clientDTOS = new ArrayList<>();
    // Services and parent clients are fetched in one batch each for the whole page, rather than
    // one lookup per client.
    List<String> clientCodes = clients.stream()
                                   .map(Client::getCode)
                                   .collect(Collectors.toList());
    Map<String, Set<ServiceType>> clientToServiceTypes =
        clientContractService.getServicesAvailedByClients(clientCodes);

    List<String> parentCodes = clients.stream()
                                   .map(Client::getParentCode)
                                   .collect(Collectors.toList());
    Map<String, ParentClientDTO> parentClientMap = parentClientService.getByCodes(parentCodes)
                                                       .stream()
                                                       .collect(Collectors.toMap(ParentClientDTO::getCode,
                                                           Function.identity()));

    // A client with no contract gets a null service set, and toClientListDTO turns that into an
    // empty list. A parent code with no match gives a null parentClientDTO.
    for (Client c : clients) {
      clientDTOS.add(toClientListDTO(c, clientToServiceTypes.get(c.getCode()),
          parentClientMap.get(c.getParentCode())));
    }
    return clientDTOS;
  }

  private ClientListDTO toClientListDTO(
      final Client c, final Set<ServiceType> servicesAvailed,
      final ParentClientDTO parentClientDTO) {
    ClientListDTO dto = new ClientListDTO();
    dto.setCode(c.getCode());
    dto.setParentClientDTO(parentClientDTO);
    dto.setName(c.getName());
    dto.setStatus(ClientStatus.valueOf(c.getState().getCode()));
    dto.setLegalEntityName(c.getLegalEntityName());
    dto.setServiceTypes(servicesAvailed != null ? new ArrayList<>(servicesAvailed) : new ArrayList<>(0));
    // The update time goes out as epoch milliseconds via getMillis.
    dto.setUpdatedTimestamp(c.getUpdatedTimestamp().getMillis());
    return dto;
  }

  private void ensureFiltersApplied(
      final String code, final String parentCode, final List<ClientStatus> statuses,
      List<ServiceType> serviceTypes) {
    // Without ROLE_SEARCH_MAJOR a caller must give a code or parent code. With it, a status or
    // service-type filter alone is also enough, but a request with no filter at all is still
    // refused.
    Set<String> accesses = UserContext.current().getAccessRoleSet();

    if (!accesses.contains(Role.ROLE_SEARCH_MAJOR.name())) {
      if (code == null && parentCode == null) {
        throw new CMSException(
            ResponseStatus.BAD_REQUEST.getErrorCode(), "Atleast one filter required! (Code, ParentClientCode)");
      }
    } else {
      if (code == null && parentCode == null && CollectionUtils.isEmpty(statuses)
              && CollectionUtils.isEmpty(serviceTypes)) {
        throw new CMSException(
                ResponseStatus.BAD_REQUEST.getErrorCode(), "Atleast one filter required! (Code, ParentClientCode, Status, " +
                "ServicesAvailed)");
      }
    }
  }

  @Override
  public List<String> fetchSpocEmails(
          final Client client, final ClientSpocType clientSpocType, final Integer level) {
    List<String> emailList = new ArrayList<>();

    // Every spoc of the given type and level is collected regardless of service type. No
    // active-flag filter is applied here.
    for (ClientSpoc clientSpoc : client.getClientSpocs()) {
      if (clientSpoc.getType().equals(clientSpocType) && clientSpoc.getLevel().equals(level))
        emailList.add(clientSpoc.getEmail());
    }
    return emailList;
  }

  @Override
  public String fetchSpocEmail(
          final Client client, final ClientSpocType clientSpocType, final Integer level) {
    // Returns the email of the first spoc of that type and level in collection order, or null when
    // none exists.
    for (ClientSpoc clientSpoc : client.getClientSpocs())
      if (clientSpoc.getType().equals(clientSpocType) && clientSpoc.getLevel().equals(level))
        return clientSpoc.getEmail();
    return null;
  }

  @Override
  public String fetchCreatedByEmail(final Client client) {
    // The creator's email comes from the CMS user profile found by the createdBy id.
    return userProfileService.getCmsUserById(client.getCreatedBy()).getEmail();
  }

  @Override
  public List<String> fetchSpocEmailsByTypeAndServiceType(final Client client, final ClientSpocType spocType, final Integer level, final ServiceType serviceType) {
    List<String> emailList = new ArrayList<>();

    for (ClientSpoc clientSpoc : client.getClientSpocs()) {
      // Spocs tagged COMMON_FOR_ALL are included for every service. A ZOOM_RETAIL query at level 1
      // returns level-1 spocs of the type under ZOOM_RETAIL and under COMMON_FOR_ALL.
      if (spocType.equals(clientSpoc.getType()) && level.equals(clientSpoc.getLevel())
          && (serviceType.equals(clientSpoc.getServiceType()) || ServiceType.COMMON_FOR_ALL
          .equals(clientSpoc.getServiceType()))) {
        emailList.add(clientSpoc.getEmail());
      }
    }

    return emailList;
  }

  @Override
  public ClientSpoc fetchFirstSpoc(String clientCode, String serviceType) {
    // The client code is required and the service type optional. The spoc type is always
    // SERVICE_POC, and which one counts as first is decided by the repository query.
    if (StringUtils.isEmpty(clientCode)) {
      throw new CMSException("client code is mandatory to fetch first Spoc");
    }

    if (!StringUtils.isEmpty(serviceType)) {
      return clientSpocRepository.fetchFirstSpocByService(clientCode, serviceType, ClientSpocType.SERVICE_POC.name());
    }
    return clientSpocRepository.fetchFirstSpoc(clientCode, ClientSpocType.SERVICE_POC.name());
  }

  @Override
  public List<Client> getClientsByStateAndCreatedBetween(
      final State state, final DateTime fromTime, final DateTime toTime) {
    return clientRepository.findByStateAndCreatedTimestampBetweenAndIsActiveIsTrue(
        state, fromTime, toTime);
  }

  @Override
  public List<ClientDTO.ClientAddressDTO> getClientAddresses(final Client client) {
    // Returns null, not an empty list, when the client is null or has no addresses. All address
    // types are converted with no active filter.
    if (client == null || CollectionUtils.isEmpty(client.getClientAddresses())) return null;

    return client.getClientAddresses().stream()
               .map(a -> convertClientAddress(a, cacheFactory.getStatesMap()))
               .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public ClientStateToAddressDTO getStateToAddress(
      final String clientCode, final boolean useIso, AddressType addressType) {
    Client client = clientDao.getByCode(clientCode);
    if (client == null) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "No client exists with this code!");
    }

    ClientStateToAddressDTO dto = new ClientStateToAddressDTO();

    List<ClientAddress> addresses = new ArrayList<>();
    client.getClientAddresses().forEach(address -> {
      // A null or BILLING request picks billing addresses and those with no type. Any other
      // requested type picks only MAILING-typed addresses.
      if (addressType == null || AddressType.BILLING.equals(addressType)) {
        if ((address.getAddressType() == null || AddressType.BILLING.equals(address.getAddressType()))) {
          addresses.add(address);
        }
      } else {
        if (AddressType.MAILING.equals(address.getAddressType())) {
          addresses.add(address);
        }
      }
    });

    // With no matching address the DTO comes back without a stateToAddresses map.
    if (CollectionUtils.isEmpty(addresses)) return dto;
    List<ClientAddressDTO> addressDTOS = addresses.stream()
                                             .map(a -> convertClientAddress(a, cacheFactory.getStatesMap()))
                                             .collect(Collectors.toList());
    Map<String, List<ClientAddressDTO>> stateToAddresses = new HashMap<>();

    for (ClientAddressDTO addressDTO : addressDTOS) {
      // The display name is required even when keying by ISO code, because this check runs before
      // the key is chosen. A state missing from the cache therefore fails the call.
      if (StringUtils.isEmpty(addressDTO.getStateDisplayName())) {
        throw new CMSException(
            "State display name not found for state - " + addressDTO.getState());
      }
      String key;
      if (useIso) {
        key = addressDTO.getState();
      } else {
        key = addressDTO.getStateDisplayName();
      }
      // Addresses are grouped under their state; for example, two addresses with state code S1 and
      // one with S2 give {S1: [a, b], S2: [c]} when useIso is set.
      stateToAddresses.computeIfAbsent(key, k -> new ArrayList<>()).add(addressDTO);
    }
    dto.setStateToAddresses(stateToAddresses);
    return dto;
  }

  @Override
  @Transactional
  public ClientDTO.ClientAddressDTO getPrimaryBillingAddress(final String clientCode) {
    Client client = clientDao.getByCode(clientCode);
    if (client == null) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "No client exists with this code!");
    }
    // Untyped addresses count as billing. With no primary billing address, null is passed on and
    // convertClientAddress returns null, so the result is null rather than an error.
    return convertClientAddress(client.getClientAddresses().stream()
        .filter(clientAddress ->
            (clientAddress.getAddressType() == null || clientAddress.getAddressType().equals(AddressType.BILLING))
                && BooleanUtils.isTrue(clientAddress.getPrimary()))
        .findAny()
        .orElse(null), cacheFactory.getStatesMap());
  }

  @Transactional
  @Override
  public Pair<String, ClientAddressDTO> getPrimaryBillingAddressHash(final String clientCode) {
    ClientDTO.ClientAddressDTO clientAddressDTO = getPrimaryBillingAddress(clientCode);

    // Unlike getPrimaryBillingAddress, a missing primary is an error here, because a hash cannot
    // be built without an id.
    if (clientAddressDTO == null) {
      throw new CMSException("No primary address found");
    }

    // The hash and the address travel together; client "C1" with primary address id 42 gives
    // ("C1:42", dto).
    return Pair.of(buildAddressHash(clientCode, clientAddressDTO.getId()), clientAddressDTO);
  }

  @Override
  public ClientDTO.ClientAddressDTO dedupeAddresses(
      final List<ClientDTO.ClientAddressDTO> clientAddressDTOS, final boolean failFast) {
    // Returns the first address found to match another entry in the same list, or throws when
    // failFast is set. Example: in [A, B, C] where A and C match, checking A finds C first, so C
    // is returned or reported.
    if (CollectionUtils.isEmpty(clientAddressDTOS)) return null;
    ClientDTO.ClientAddressDTO firstDuplicate = null;

    for (ClientDTO.ClientAddressDTO each : clientAddressDTOS) {
      firstDuplicate = dedupe(clientAddressDTOS, each);
      if (firstDuplicate != null) {
        if (failFast) {
          throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Duplicate Address found with pincode -" + firstDuplicate.getPincode());
        } else {
          return firstDuplicate;
        }
      }
    }
    return null;
  }

  @Override
  public ClientDTO.ClientAddressDTO dedupe(
      final List<ClientDTO.ClientAddressDTO> existingAddressList, final ClientDTO.ClientAddressDTO newAddress) {
    // Entries equal to the candidate are skipped so an address is not matched against itself. The
    // first other entry passing doDedupe is returned.
    if (CollectionUtils.isEmpty(existingAddressList)) return null;

    for (ClientDTO.ClientAddressDTO existingAddressDTO : existingAddressList) {
      if (existingAddressDTO.equals(newAddress)) continue;
      if (doDedupe(newAddress, existingAddressDTO)) {
        return existingAddressDTO;
      }
    }
    return null;
  }

  private boolean doDedupe(
      final ClientAddressDTO newAddressDTO, final ClientAddressDTO existingAddressDTO) {
    // An exact pincode match is required before any fuzzy scoring, so near-identical addresses
    // with different pincodes are never duplicates.
    boolean pincodeMatch = existingAddressDTO.getPincode().equals(newAddressDTO.getPincode());

    if (pincodeMatch && performFuzzyMatch(newAddressDTO, existingAddressDTO)) {
      return true;
    }
    return false;
  }

  private boolean performFuzzyMatch(final ClientAddressDTO newAddressDTO, final ClientAddressDTO existingAddressDTO) {
    boolean entityNameMatch = false;
    boolean line1Match = false;
    boolean line2Match = false;
    boolean cityMatch = false;
    boolean stateMatch = false;

    // Names match when both are null, or when both are present and equal or score above 98. One
    // null and one present never match.
    entityNameMatch = (existingAddressDTO.getBillingLegalEntityName() == null) && (newAddressDTO.getBillingLegalEntityName() == null);
    if (existingAddressDTO.getBillingLegalEntityName() != null && newAddressDTO.getBillingLegalEntityName() != null) {
      int legalEntityNameRatio = FuzzySearch.tokenSortRatio(existingAddressDTO.getBillingLegalEntityName(),
          newAddressDTO.getBillingLegalEntityName());

      if (existingAddressDTO.getBillingLegalEntityName().equals(newAddressDTO.getBillingLegalEntityName())
          || legalEntityNameRatio > BILLING_ENTITY_RATIO) {
        entityNameMatch = true;
      }
    }

    // tokenSortRatio sorts words before comparing, so "12 Main Road" and "Main Road 12" score 100
    // and match.
    int line1Ratio = FuzzySearch.tokenSortRatio(existingAddressDTO.getAddressLine1(), newAddressDTO.getAddressLine1());

    if (existingAddressDTO.getAddressLine1().equals(newAddressDTO.getAddressLine1())
        || line1Ratio > LINE1_RATIO_THRESHOLD) {
      line1Match = true;
    }

    int line2Ratio =
        FuzzySearch.tokenSortPartialRatio(StringUtils.defaultString(existingAddressDTO.getAddressLine2()),
            StringUtils.defaultString(newAddressDTO.getAddressLine2()));

    if ((StringUtils.isEmpty(existingAddressDTO.getAddressLine2())
         && StringUtils.isEmpty(newAddressDTO.getAddressLine2()))
        || StringUtils.equals(existingAddressDTO.getAddressLine2(), newAddressDTO.getAddressLine2())
        || line2Ratio > LINE2_RATIO_THRESHOLD) {
      line2Match = true;
    }

    // City and state are scored with a plain ratio after DefaultStringProcessor normalisation, so
    // word order counts here, unlike for the address lines.
    int cityRatio = FuzzySearch.ratio(
        existingAddressDTO.getCity(), newAddressDTO.getCity(), new DefaultStringProcessor());
    if (existingAddressDTO.getCity().equals(newAddressDTO.getCity()) || cityRatio > CITY_RATIO_THRESHOLD) {
      cityMatch = true;
    }

    int stateRatio = FuzzySearch.ratio(existingAddressDTO.getState(), newAddressDTO.getState(),
        new DefaultStringProcessor());
    if (existingAddressDTO.getState().equals(newAddressDTO.getState()) || stateRatio > STATE_RATIO_THRESHOLD) {
      stateMatch = true;
    }

    if (entityNameMatch && line1Match && line2Match && cityMatch && stateMatch) {
      log.info("Deduped Address {} -> {}. Score : line1Ratio - {},line2Ratio - {}, cityRatio - {}, "
               + "stateRatio - {}",
          newAddressDTO, existingAddressDTO, line1Ratio, line2Ratio, cityRatio, stateRatio);
      return true;
    }

    return false;
  }

  @Override
  public ClientAddress convertClientAddress(final ClientAddressDTO source) {
    if (source != null) {
      ClientAddress clientAddress = new ClientAddress();

      // A null type becomes BILLING. The branch below tests the source type, so an untyped address
      // also takes the billing fields.
      clientAddress.setAddressType(source.getAddressType() == null ? AddressType.BILLING : source.getAddressType());

      if (source.getAddressType() == AddressType.MAILING) {
        clientAddress.setAttention(source.getAttention());
        clientAddress.setHeader(source.getHeader());
        clientAddress.setContact(source.getContact());
        clientAddress.setFooter(source.getFooter());
      } else {
        // The PAN is upper-cased unconditionally, so any non-mailing source must carry a PAN.
        // Mailing addresses carry no PAN, GST, primary flag or email.
        clientAddress.setPan(source.getPan().toUpperCase());
        clientAddress.setGstApplicable(source.getGstApplicable());
        clientAddress.setGstExemptionType(source.getGstExemptionType());
        clientAddress.setGstPercentage(source.getGstPercentage());
        clientAddress.setPrimary(source.getPrimary());
        clientAddress.setGstin(source.getGstin());
        // The email is stored lower-cased when present.
        clientAddress.setEmail(source.getEmail() != null ? source.getEmail().toLowerCase() : null);
      }
      // These fields are copied for both address types; the id is not set, so the result is a new,
      // unsaved address.
      clientAddress.setBillingLegalEntityName(source.getBillingLegalEntityName());
      clientAddress.setAddressLine1(source.getAddressLine1());
      clientAddress.setAddressLine2(source.getAddressLine2());
      clientAddress.setCity(source.getCity());
      clientAddress.setLandmark(source.getLandmark());
      clientAddress.setPincode(source.getPincode());
      clientAddress.setState(source.getState());

      return clientAddress;
    }
    return null;
  }

  @Override
  public ClientDTO.ClientAddressDTO convertClientAddress(
      final ClientAddress source, final Map<String, StateDTO> stateDTOMap) {
    if (source != null) {
      ClientDTO.ClientAddressDTO clientAddressDTO = new ClientDTO.ClientAddressDTO();
      clientAddressDTO.setId(source.getId());
      // The reverse direction keeps the id, so the DTO can round-trip through update and address
      // hashes. The PAN is copied as stored, without upper-casing.
      clientAddressDTO.setAddressType(source.getAddressType() == null ? AddressType.BILLING : source.getAddressType());

      if (source.getAddressType() == AddressType.MAILING) {
        clientAddressDTO.setAttention(source.getAttention());
        clientAddressDTO.setHeader(source.getHeader());
        clientAddressDTO.setContact(source.getContact());
        clientAddressDTO.setFooter(source.getFooter());
      } else {
        clientAddressDTO.setPan(source.getPan());
        clientAddressDTO.setGstApplicable(source.getGstApplicable());
        clientAddressDTO.setGstExemptionType(source.getGstExemptionType());
        clientAddressDTO.setGstPercentage(source.getGstPercentage());
        clientAddressDTO.setPrimary(source.getPrimary());
        clientAddressDTO.setGstin(source.getGstin());
        clientAddressDTO.setEmail(source.getEmail() != null ? source.getEmail().toLowerCase() : null);
      }

      clientAddressDTO.setBillingLegalEntityName(source.getBillingLegalEntityName());
      clientAddressDTO.setAddressLine1(source.getAddressLine1());
      clientAddressDTO.setAddressLine2(source.getAddressLine2());
      clientAddressDTO.setCity(source.getCity());
      clientAddressDTO.setLandmark(source.getLandmark());
      clientAddressDTO.setPincode(source.getPincode());
      clientAddressDTO.setState(source.getState());

      // The display name is filled only when the states map has an entry for the state; otherwise
      // it stays unset. getStateToAddress rejects such addresses.
      if (stateDTOMap != null && stateDTOMap.get(source.getState()) != null) {
        clientAddressDTO.setStateDisplayName(stateDTOMap.get(source.getState()).getDisplayName());
      }

      return clientAddressDTO;
    }
    return null;
  }

  /**
   * Carries the client and OPC service into an executor task. Any Exception thrown by the
   * notification is caught and logged with its full stack trace, so it never reaches the
   * submitter.
   */
  private static class AsyncOPCBackendNotifier implements Runnable {

    private Client client;
    private IOPCClient opcClientService;

    @Override
    public void run() {
      try {
        opcClientService.notifyClientCreation(client);
      } catch (Exception e) {
        log.info("Client create OPC notification failed for {}, Error: {}",
            client.getCode(), ExceptionUtils.getFullStackTrace(e));
      }
    }

    @ConstructorProperties({ "client", "opcClientService" })
    public AsyncOPCBackendNotifier(final Client client, final IOPCClient opcClientService) {
      this.client = client;
      this.opcClientService = opcClientService;
    }
  }

  /**
   * The executor is fetched per call under this class's name. Submission failures are logged like
   * notification failures, so client creation continues.
   */
  private void notifyClientCreationAsync(Client client, IOPCClient opcClientService) {
    try {
      log.info("Submitting async task to notify OPC backend about client creation");
      executorFactory
          .getExecutor(this.getClass().getName())
          .submit(new AsyncOPCBackendNotifier(client, opcClientService));
    } catch (Exception e) {
      log.info(
          "Failed to submit task for {}, Error: {}", client.getCode(), ExceptionUtils.getFullStackTrace(e));
    }
  }

  @Override
  @Transactional
  public void notifyClientCreation(final String clientCode) {
    // Synchronous variant of the OPC notification: errors from opcClientService propagate to the
    // caller, and an unknown code is NOT_FOUND.
    Client client = clientDao.getByCode(clientCode);
    if (client != null) {
      opcClientService.notifyClientCreation(client);
      return;
    }
    throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "NOT FOUND");
  }

  @Override
  public LoadingUnloadingApplicabilityDto getLoadingUnloadingApplicabilityForClient(
          final String clientCode, final ServiceType serviceType) {
    // Delegates to the contract service; this class adds no rules.
    return clientContractService.getLoadingUnloadingApplicability(clientCode, serviceType);
  }

  @Override
  @Transactional
  public String getLatestErpAddressCode(final String clientCode) {
    Client client = getClient(clientCode);
    // Starts from the location code mapped for "IN-HR". If the client has addresses, each one
    // overwrites the code as the loop goes, and the first primary address's code is returned at
    // once.
    String locationCode = ErpIntegrationServiceImpl.locationCodeMap.get("IN-HR");

    if (client != null && !CollectionUtils.isEmpty(client.getClientAddresses())) {
      for (ClientAddress address : client.getClientAddresses()) {
        locationCode = ErpIntegrationServiceImpl.locationCodeMap.get(address.getState());
        if (BooleanUtils.isTrue(address.getPrimary())) {
          return locationCode;
        }
      }
    }

    // With no primary address this is the code for the last address iterated, or the starting
    // value when there are none. Map.get gives null for an unmapped state.
    return locationCode;
  }

  @Override
  public List<ClientPropertiesDTO> getClientOldMapping() {
    // Returns null, not an empty list, when there are no active clients.
    List<Client> clients = clientRepository.findByIsActiveIsTrue();
    if (clients == null || clients.isEmpty()) {
      return null;
    }

    List<ClientProperties> clientPropertiesInDb = clientPropertiesRepository.findAll();
    // If several property records share a client code, the merge function keeps the later one in
    // findAll order.
    Map<String, ClientProperties> clientPropertiesInDbMap =
        clientPropertiesInDb
            .stream()
            .collect(
                Collectors.toMap(
                    ClientProperties::getClientCode,
                    Function.identity(),
                    (clientPropertyPrevious, clientPropertyNew) -> clientPropertyNew));
    // A client without a properties record gets a null old code and routeCodeMandatory false.
    return clients
        .stream()
        .map(
            x ->
                ClientPropertiesDTO.builder()
                    .clientCode(x.getCode())
                    .oldClientCode(
                        clientPropertiesInDbMap.get(x.getCode()) != null
                            ? clientPropertiesInDbMap.get(x.getCode()).getOldClientCode()
                            : null)
                    .routeCodeMandatory(
                        clientPropertiesInDbMap.get(x.getCode()) != null
                            ? clientPropertiesInDbMap.get(x.getCode()).isRouteCodeMandatory()
                            : false)
                    .build())
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public Map<String, ClientAddressDTO> getAddressHash(
      final String clientCode, final String state, final AddressType addressType) {
    Map<String, ClientAddressDTO> addressMap = new HashMap<>();
    // An unknown client code gives an empty map rather than an error.
    Client client = clientDao.getByCode(clientCode);
    if (client != null) {
      client
          .getClientAddresses()
          .stream()
          .filter(address -> doFilterAddress(address, addressType, state))
          .forEach(
              address -> {
                // Keys are "clientCode:addressId" hashes mapped to converted DTOs; the put's
                // return value is not used.
                ClientDTO.ClientAddressDTO dto = addressMap
                                                 .put(buildAddressHash(clientCode, address.getId()),
                                                         convertClientAddress(address, cacheFactory.getStatesMap()));
              });
    }

    return addressMap;
  }

  private boolean doFilterAddress(
      final ClientAddress address, final AddressType addressType, final String state) {
    // A null type means BILLING. Only active addresses of exactly that type in the given state
    // pass. state must be non-null, since equals is called on it.
    AddressType effectiveAddressType = addressType == null ? AddressType.BILLING : addressType;
    return address.getIsActive()
           && effectiveAddressType.equals((address.getAddressType()))
           && state.equals(address.getState());
  }

  @Override
  public ClientAddressDTO getAddressFromHash(final String addressHash) {
    if (!StringUtils.isEmpty(addressHash)) {
      // Only the id part of the hash is used; the client code before ":" is ignored. An id with no
      // row makes Optional.get throw NoSuchElementException.
      Long addressId = extractAddressId(addressHash);
      return convertClientAddress(clientAddressRepository.findById(addressId).get(), cacheFactory.getStatesMap());
    }
    return null;
  }

  @Override
  @Transactional
  public void assertBusinessPOCsExists(final String clientCode, final ServiceType serviceType) {
    // failFast makes an unknown client throw. The count pools the service's own business spocs
    // with COMMON_FOR_ALL ones, as validateBusinessPOCs does; 2 + 0 fails, 1 + 2 passes.
    Client client = getClient(clientCode, true);
    int pocCount = 0;
    for (ClientSpoc clientSpoc : client.getClientSpocs()) {
      if (clientSpoc.getType().equals(ClientSpocType.DORTAVIK_BUSINESS)
          && (clientSpoc.getServiceType().equals(serviceType)
              || clientSpoc.getServiceType().equals(ServiceType.COMMON_FOR_ALL))) {
        pocCount++;
      }
    }
    if (pocCount < MIN_DORTAVIK_BUSINESS_FINANCE_SPOC_COUNT) {
      throw new CMSException(
          "Business POCs are less than "
              + MIN_DORTAVIK_BUSINESS_FINANCE_SPOC_COUNT
              + ". Please add Business POCs for this service or COMMON FOR ALL in clients module."
      );
    }
  }

  @Override
  @Transactional
  public void assertServicePOCsExists(final String clientCode, final ServiceType serviceType) {
    // Same pooling for SERVICE_POC with a minimum of 2; for example, one ZOOM_AIR-tagged spoc
    // alone fails, and adding one COMMON_FOR_ALL passes.
    Client client = getClient(clientCode, true);
    int pocCount = 0;
    for (ClientSpoc clientSpoc : client.getClientSpocs()) {
      if (clientSpoc.getType().equals(ClientSpocType.SERVICE_POC)
          && (clientSpoc.getServiceType().equals(serviceType)
              || clientSpoc.getServiceType().equals(ServiceType.COMMON_FOR_ALL))) {
        pocCount++;
      }
    }
    if (pocCount < MIN_SERVICE_SPOC_COUNT) {
      throw new CMSException(
          "Service POCs are less than "
              + MIN_SERVICE_SPOC_COUNT
              + ". Please add Business POCs for this service or COMMON FOR ALL in clients module."
      );
    }
  }

  @Transactional
  @Override
  public void publishAll() {
    // A random task id ties the start and finish log lines of one run together.
    String taskId = UUID.randomUUID().toString();

    // Only active contracts of these four service types are republished; ZOOM_ECOMMERCE is not
    // among them.
    List<ClientContract> contracts = clientContractService.getClientContractByStatusAndServiceType(
        ContractStatus.ACTIVE,
        Arrays.asList(ServiceType.ZOOM_CORPORATE, ServiceType.DORTAVIK_AIR, ServiceType.ZOOM_RETAIL,
            ServiceType.ZOOM_FRANCHISE)
    );
    if (contracts.size() == 0) {
      return;
    }

    log.info("{} Started publishing client updates for {} active contracts to zoom...",
        taskId, contracts.size());

    // Each contract that passes the predicate is published together with its client. The logged
    // count is of all fetched contracts, before filtering.
    contracts.stream()
        .filter(ClientContractPredicates.isApplicableForClientCreateUpdateEvent())
        .forEach(c -> clientUpdatePublisher.publishClientContractChange(c.getClient(), c));

    log.info("{} Finished publishing client updates for {} active contracts to zoom...",
        taskId, contracts.size());
  }

  @Transactional
  @Override
  public void publishAllToZoombook(List<String> clientCodes) {
    log.info("Request to regenerate Zoombook Events for clientCodes: {}", clientCodes);
    List<ClientContract> contracts = new ArrayList<>();

    // An empty or null code list republishes every active ZOOM_FRANCHISE contract; otherwise only
    // the given clients' active franchise contracts.
    if(CollectionUtils.isEmpty(clientCodes)) {
      contracts = clientContractService.getClientContractByStatusAndServiceType(
              ContractStatus.ACTIVE,
              Arrays.asList(ServiceType.ZOOM_FRANCHISE)
      );
    } else {
      contracts = clientContractService.getByClientCodesAndStatusesAndServiceTypes(
              clientCodes,
              Arrays.asList(ContractStatus.ACTIVE),
              Arrays.asList(ServiceType.ZOOM_FRANCHISE)
      );
    }

    if (contracts.size() == 0) {
      return;
    }

    // The codes sent are rebuilt from the contracts, so requested clients without an active
    // franchise contract drop out, and a client with several such contracts appears once per
    // contract.
    clientCodes = contracts
            .stream()
            .map(ClientContract::getClient)
            .map(Client::getCode)
            .collect(Collectors.toList());

    clientUpdatePublisher.publishCompassToZoombookEvents(clientCodes);
  }

  @Override
  @Transactional
  public Map<String, String> validateClientCodes(final List<String> clientCodes) {
    // Codes the DAO reports valid become a code-to-name map; each requested code missing from it
    // is collected as invalid.
    Map<String, String> validClientCodes = clientDao.findValidClientCodes(clientCodes)
                                               .stream()
                                               .collect(Collectors.toMap(
                                                   ClientNameMappingDTO::getCode,
                                                   ClientNameMappingDTO::getName
                                               ));
    List<String> invalidClientCodes = new ArrayList<>();

    for (String clientCode : clientCodes) {
      if (!validClientCodes.containsKey(clientCode)) {
        invalidClientCodes.add(clientCode);
      }
    }

    // Any invalid code fails the whole call. For ["A", "B", "C"] with only "A" and "C" valid, the
    // message lists [B].
    if (!invalidClientCodes.isEmpty()) {
      throw new CMSException("Client codes [" + invalidClientCodes + "] are invalid/inactive.");
    }

    return validClientCodes;
  }

  @Override
  @Transactional
  public Map<String, String> getClientCodesVsName(final List<String> clientCodes) {
    // Maps code to name for every client found with no active filter; codes not found are absent
    // from the map.
    return clientRepository.findByCodeIn(clientCodes)
        .stream()
        .collect(Collectors.toMap(Client::getCode, Client::getName));
  }

  @Override
  public List<ClientSquadDTO> getAllClientSquads() {
    return clientSquadRepository.findAll().stream().map(this::clientSquadToDTO)
                                         .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public Page<ClientSpocLiteDTO> getClientSpocDetails(
      final ClientSpocDetailsRequestDTO requestDTO) {
    // At least one client code is required. Paging values are corrected in place on the request
    // before it reaches the DAO.
    if (CollectionUtils.isEmpty(requestDTO.getClientCodes())) {
      throw new CMSException(" client codes cannot be empty");
    }
    if (requestDTO.getPage() == null || requestDTO.getPage() < 1) {
      requestDTO.setPage(1);
    }
    // A null, negative or over-100 size becomes 100, so -1 and 150 both give 100, while 0 passes
    // through.
    if (requestDTO.getSize() == null || requestDTO.getSize() > 100 || requestDTO.getSize() < 0) {
      requestDTO.setSize(100);
    }
    Integer count = clientDao.getCountForRequest(requestDTO);
    // A zero count returns an empty page without running the detail query.
    if (count == 0) {
      return new PaginatedResponse<>(new ArrayList<>(),
          count, requestDTO.getPage(), requestDTO.getSize());
    }
    List<ClientSpocLiteDTO> content = clientDao.getClientSpocDetails(requestDTO);
    return new PaginatedResponse<>(content,
        count,
        requestDTO.getPage(), requestDTO.getSize());
  }

  private ClientDTO convertToClientDTO(
      final Client client, final List<ClientAddress> clientAddresses, final List<ClientSpoc> clientSpocs) {
    // Builds the DTO from preloaded address and spoc lists rather than the entity's own
    // collections. Spocs are filtered to active ones, while every address is kept.
    ClientDTO clientDTO = new ClientDTO();
    clientDTO.setCode(client.getCode());
    clientDTO.setParentCode(client.getParentCode());
    clientDTO.setName(client.getName());
    clientDTO.setLegalEntityName(client.getLegalEntityName());
    clientDTO.setTan(client.getTan());
    clientDTO.setDortavikVendorCode(client.getDortavikVendorCode());
    clientDTO.setClientStatus(ClientStatus.valueOf(client.getState().getCode()));
    clientDTO.setIndustryType(client.getIndustryType());
    clientDTO.setAddresses(Lists.newArrayList(
        clientAddressConverter.convertListFrom(clientAddresses)));
    clientDTO.setContacts(Lists.newArrayList(clientSpocConverter.convertListFrom(
        clientSpocs.stream().filter(BaseEntity::getIsActive).collect(Collectors.toList()))));
    return clientDTO;
  }

  @Override
  public List<ClientDTO> readClientDTOByCodes(final List<String> clientCodes) {
    if (CollectionUtils.isEmpty(clientCodes)) {
      return Collections.emptyList();
    }

    // The 500 limit counts the raw input, blank codes included, before they are filtered out.
    if (clientCodes.size() > 500) {
      throw new CMSException(400, "Maximum allowed limit exceeded");
    }
    List<Client> clientList =  clientRepository.readByCodeIn(
        clientCodes.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList()));
    // Addresses and spocs for all clients are read in one query each and grouped by client id. A
    // client with none gets an empty list through getOrDefault.
    Map<Long, List<ClientAddress>> clientAddressMap =
        clientAddressRepository.readByClientIn(clientList).stream()
            .collect(Collectors.groupingBy(clientAddress -> clientAddress.getClient().getId()));

    Map<Long, List<ClientSpoc>> clientSpocMap =
        clientSpocRepository.readByClientIn(clientList).stream()
            .collect(Collectors.groupingBy(clientSpoc -> clientSpoc.getClient().getId()));

    // Output order follows the client list returned by the repository, not the order of the input
    // codes.
    return Lists.newArrayList(clientList.stream().map(
        client -> convertToClientDTO(
            client, clientAddressMap.getOrDefault(client.getId(), new ArrayList<>()),
        clientSpocMap.getOrDefault(client.getId(), new ArrayList<>())))
        .collect(Collectors.toList()));
  }

  @Override
  @Transactional
  public void publishToZoomForClient(String clientCode){
    // Only active contracts of the four zoom-facing service types that pass the create/update
    // predicate are published, one event per contract.
    List<ClientContract> contracts = clientContractService.getByClientCodeAndStatusAndServiceTypes(
        clientCode,
        ContractStatus.ACTIVE,
        Arrays.asList(ServiceType.ZOOM_CORPORATE, ServiceType.DORTAVIK_AIR, ServiceType.ZOOM_RETAIL,
            ServiceType.ZOOM_FRANCHISE)
    )
        .stream()
        .filter(ClientContractPredicates.isApplicableForClientCreateUpdateEvent())
        .collect(Collectors.toList());
    if (contracts.size() == 0) {
      log.info("No Active Contracts found for client {}", clientCode);
      return;
    }
    contracts.forEach(c -> {
      log.info("Sending sync to zoom for {} service type {}", c.getCode(), c.getServiceType());
      clientUpdatePublisher.publishClientContractChange(c.getClient(), c);
    });
  }

  @Override
  public List<ClientListDTO> getClientSiblings(final List<String> clientCodes) {
    // Sibling clients are listed in the same form as getPaginated rows, including services availed
    // and parent details.
    return toClientListDTOs(clientDao.getClientSiblings(clientCodes));
  }

  @Override
  public ClientSpocResponseDTO getClientSpocs(
      final ClientSpocRequestDTO clientSpocRequestDTO) {
    Map<Long, String> clientIdToCode = clientDao.readClientIdToCode(
        clientSpocRequestDTO.getClientCodes());
    // The query selects spocs whose service type, spoc type and level each appear anywhere in the
    // request. This can over-select: asking for (ZOOM_RETAIL, DORTAVIK_BUSINESS, 1) and (ZOOM_AIR,
    // SERVICE_POC, 2) also fetches (ZOOM_RETAIL, SERVICE_POC, 2).
    List<ClientSpoc> clientSpocs = fetchAllSpocs(clientIdToCode.keySet(),
        clientSpocRequestDTO);
    ClientSpocResponseDTO clientSpocResponseDTO = new ClientSpocResponseDTO();
    // No matching spocs gives a response with no client list set.
    if (CollectionUtils.isEmpty(clientSpocs)) {
      return clientSpocResponseDTO;
    }
    // Exact requested triples are hashed so the over-selected rows can be dropped below.
    Set<String> requiredSpocHashes = clientSpocRequestDTO
        .getSpocDetails()
        .stream()
        .map(this::buildHash)
        .collect(Collectors.toSet());

    // Each spoc is mapped to its client id, and then through clientIdToCode to the client code
    // used for grouping.
    Map<Long, Long> spocIdToClientId = clientDao.readSpocIdToClientId(
        clientSpocs.stream().map(BaseEntity::getId).collect(Collectors.toSet()));

    Map<String, ClientSpocResponseDTO.ClientSpocsDTO> spocsDTOMap = new HashMap<>();
    clientSpocs.stream()
        .filter(spoc -> requiredSpocHashes.contains(buildHash(spoc)))
        .forEach(spoc -> {
          Long clientId = spocIdToClientId.get(spoc.getId());
          String clientCode = clientIdToCode.get(clientId);
          SpocDTO spocDTO = convert(spoc);
          // Spocs are grouped into one ClientSpocsDTO per client code; the first spoc for a code
          // creates the group.
          if (spocsDTOMap.containsKey(clientCode)) {
            spocsDTOMap.get(clientCode).getSpocDTOs().add(spocDTO);
          } else {
            ClientSpocResponseDTO.ClientSpocsDTO clientSpocsDTO
                = new ClientSpocResponseDTO.ClientSpocsDTO();
            clientSpocsDTO.setClientCode(clientCode);
            clientSpocsDTO.setSpocDTOs(Lists.newArrayList(spocDTO));
            spocsDTOMap.put(clientCode, clientSpocsDTO);
          }
        });

    clientSpocResponseDTO.setClientSpocsDTOs(Lists.newArrayList(spocsDTOMap.values()));
    return clientSpocResponseDTO;
  }

  private String buildHash(final ClientSpoc spoc) {
    // Both buildHash overloads pass service type, spoc type and level in the same order, so an
    // entity and a requested SpocDTO with the same triple produce the same key.
    return CommonUtils.concat(",", spoc.getServiceType(),
        spoc.getType(), spoc.getLevel());
  }

  private String buildHash(final SpocDTO spoc) {
    return CommonUtils.concat(",", spoc.getServiceType(),
        spoc.getSpocType(), spoc.getLevel());
  }

  private List<ClientSpoc> fetchAllSpocs(
      final Set<Long> clientIds, final ClientSpocRequestDTO clientSpocRequestDTO) {
    // Each field of the requested triples is gathered into its own set for the repository query.
    // Only active spocs of the given clients are returned.
    Set<ServiceType> serviceTypes = new HashSet<>();
    Set<ClientSpocType> spocTypes = new HashSet<>();
    Set<Integer> levels = new HashSet<>();
    clientSpocRequestDTO
        .getSpocDetails()
        .forEach(spocDetail -> {
          serviceTypes.add(spocDetail.getServiceType());
          spocTypes.add(spocDetail.getSpocType());
          levels.add(spocDetail.getLevel());
        });
    return clientSpocRepository.readByClientIdInAndServiceTypeInAndTypeInAndLevelInAndIsActiveIsTrue(
        clientIds, serviceTypes, spocTypes, levels);
  }

  private SpocDTO convert(final ClientSpoc clientSpoc) {
    // Copies only the spoc type, level, service type and contact fields. The client is added by
    // the caller through grouping.
    SpocDTO spocDTO = new SpocDTO();
    spocDTO.setSpocType(clientSpoc.getType());
    spocDTO.setLevel(clientSpoc.getLevel());
    spocDTO.setServiceType(clientSpoc.getServiceType());
    spocDTO.setName(clientSpoc.getName());
    spocDTO.setPhoneNumber(clientSpoc.getPhoneNumber());
    spocDTO.setEmail(clientSpoc.getEmail());

    return spocDTO;
  }

  private ClientSquadDTO clientSquadToDTO(final ClientSquad clientSquad) {
    // Exposes only the name and email of each squad entry.
    return ClientSquadDTO.builder().name(clientSquad.getName()).email(clientSquad.getEmail())
                                         .build();
  }

  private String buildAddressHash(final String clientCode, final Long addressId) {
    // Address hash format is "clientCode:addressId"; client "C1" with id 42 gives "C1:42".
    // extractAddressId reads it back.
    return Strings.concat(clientCode, ":", addressId.toString());
  }

  private Long extractAddressId(final String addressHash) {
    // Takes the second ":"-separated part as the id, so "C1:42" yields 42. A hash without ":"
    // throws ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
    return Long.parseLong(addressHash.split(":")[1]);
  }
}
