// Stand-in for the maker's finance library: decides state changes of entities by role and keeps their ledger (table entity_action_ledger).
package com.dortavik.finance.service.entityApproval;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mysql.EntityActionLedger;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.Data;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The rules are plain data in classpath:finance/entity-approval-rules.json: for each entity type,
 * the allowed from-states -> to-state moves and the roles of the current UserContext that may make
 * them. An accepted move is written to the ledger at once; refused ones leave no trace.
 */
@Service
public class EntityApprovalService {

  private static final Logger log = LoggerFactory.getLogger(EntityApprovalService.class);
  private static final String RULES = "finance/entity-approval-rules.json";
  private static final String SYSTEM = "SYSTEM";

  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private PlatformTransactionManager transactionManager;

  private Rules rules;

  @PostConstruct
  public void loadRules() throws IOException {
    try (InputStream in = new ClassPathResource(RULES).getInputStream()) {
      rules = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .readValue(in, Rules.class);
    }
    log.info("Loaded {} entity state transitions from {}", rules.getTransitions().size(), RULES);
  }

  /** The `state` rows of the entity types kept there, added when missing. */
  @EventListener(ApplicationReadyEvent.class)
  public void ensureStates() {
    try {
      new TransactionTemplate(transactionManager).execute(status -> {
        for (String type : rules.getStateTable()) {
          rules.getStates().getOrDefault(type, Collections.emptyMap()).forEach((code, name) -> {
            Long count = entityManager.createQuery(
                "select count(s) from State s where s.code = :code and s.type = :type", Long.class)
                .setParameter("code", code).setParameter("type", EntityType.valueOf(type)).getSingleResult();
            if (count == 0) {
              State state = new State();
              state.setCode(code);
              state.setDescription(name);
              state.setType(EntityType.valueOf(type));
              entityManager.persist(state);
              log.info("Added state {} of {}", code, type);
            }
          });
        }
        return null;
      });
    } catch (RuntimeException e) {
      log.error("Could not check the state table", e);
    }
  }

  /** SUCCESS (and a ledger row), INVALID_STATE when the move is not allowed at all, NOT_AUTHORISED when the user lacks the role. */
  @Transactional
  public StateTransitionResponseCode getEntityApproval(EntityAction entityAction) {
    String type = entityAction.getEntityType() == null ? null : entityAction.getEntityType().name();
    Transition transition = rules.getTransitions().stream()
        .filter(t -> t.getEntityType().equals(type) && t.getTo().equals(entityAction.getToStateCode())
            && t.getFrom().contains(entityAction.getFromStateCode()))
        .findFirst().orElse(null);
    if (transition == null) {
      log.info("State change {} -> {} is not defined for {} {}", entityAction.getFromStateCode(),
          entityAction.getToStateCode(), type, entityAction.getEntityCode());
      return StateTransitionResponseCode.INVALID_STATE;
    }
    Set<String> roles = UserContext.current().getAccessRoleSet();
    boolean allowed = roles != null && roles.stream()
        .anyMatch(role -> rules.getSystemRoles().contains(role) || transition.getRoles().contains(role));
    if (!allowed) {
      log.info("User {} with roles {} may not change {} {} from {} to {}", UserContext.current().getUsername(),
          roles, type, entityAction.getEntityCode(), entityAction.getFromStateCode(), entityAction.getToStateCode());
      return StateTransitionResponseCode.NOT_AUTHORISED;
    }
    recordTransition(entityAction);
    return StateTransitionResponseCode.SUCCESS;
  }

  /** Writes the ledger row without checking the move (creation, or moves decided elsewhere). */
  @Transactional
  public void recordTransition(EntityAction entityAction) {
    EntityActionLedger ledger = new EntityActionLedger();
    String type = entityAction.getEntityType().name();
    ledger.setEntityCode(entityAction.getEntityCode());
    ledger.setEntityType(type);
    ledger.setFromStateCode(entityAction.getFromStateCode());
    ledger.setFromStateName(stateName(type, entityAction.getFromStateCode()));
    ledger.setToStateCode(entityAction.getToStateCode());
    ledger.setToStateName(stateName(type, entityAction.getToStateCode()));
    ledger.setCreatedBy(actor());
    ledger.setCreatedTimestamp(DateTime.now());
    ledger.setRemarks(entityAction.getRemarks());
    ledger.setNotificationSent(Boolean.FALSE);
    entityManager.persist(ledger);
  }

  @Transactional
  public void recordTransitions(List<EntityAction> entityActions) {
    entityActions.forEach(this::recordTransition);
  }

  /** Oldest first. */
  @Transactional(readOnly = true)
  public List<EntityActionLedgerDTO> getEntityLedger(String entityCode, String entityType) {
    return entityManager.createQuery("select l from EntityActionLedger l where l.entityCode = :code "
        + "and l.entityType = :type order by l.createdTimestamp, l.id", EntityActionLedger.class)
        .setParameter("code", entityCode).setParameter("type", entityType)
        .getResultList().stream().map(EntityApprovalService::toDTO).collect(Collectors.toList());
  }

  /** Entity code -> its ledger, oldest first; codes without ledger rows are left out. */
  @Transactional(readOnly = true)
  public Map<String, List<EntityActionLedgerDTO>> getEntityLedgers(List<String> entityCodes, String entityType) {
    if (entityCodes == null || entityCodes.isEmpty()) {
      return new LinkedHashMap<>();
    }
    return entityManager.createQuery("select l from EntityActionLedger l where l.entityCode in :codes "
        + "and l.entityType = :type order by l.createdTimestamp, l.id", EntityActionLedger.class)
        .setParameter("codes", entityCodes).setParameter("type", entityType)
        .getResultList().stream().map(EntityApprovalService::toDTO)
        .collect(Collectors.groupingBy(EntityActionLedgerDTO::getEntityCode, LinkedHashMap::new,
            Collectors.toList()));
  }

  @Transactional(readOnly = true)
  public List<EntityActionLedgerDTO> getEntityLedgersWithToState(List<String> entityCodes, String entityType,
      String toStateCode) {
    if (entityCodes == null || entityCodes.isEmpty()) {
      return Collections.emptyList();
    }
    return entityManager.createQuery("select l from EntityActionLedger l where l.entityCode in :codes "
        + "and l.entityType = :type and l.toStateCode = :toState order by l.createdTimestamp, l.id",
        EntityActionLedger.class)
        .setParameter("codes", entityCodes).setParameter("type", entityType).setParameter("toState", toStateCode)
        .getResultList().stream().map(EntityApprovalService::toDTO).collect(Collectors.toList());
  }

  private String stateName(String type, String code) {
    if (code == null) {
      return null;
    }
    return rules.getStates().getOrDefault(type, Collections.emptyMap()).getOrDefault(code, code);
  }

  /** Email of the acting user; SYSTEM for system actions. */
  private static String actor() {
    UserContext context = UserContext.current();
    if (SYSTEM.equals(context.getUsername())) {
      return SYSTEM;
    }
    if (context.getEmail() != null && !context.getEmail().isEmpty()) {
      return context.getEmail();
    }
    return context.getUsername() != null ? context.getUsername() : SYSTEM;
  }

  private static EntityActionLedgerDTO toDTO(EntityActionLedger ledger) {
    EntityActionLedgerDTO dto = new EntityActionLedgerDTO();
    dto.setId(ledger.getId());
    dto.setEntityCode(ledger.getEntityCode());
    dto.setEntityType(ledger.getEntityType());
    dto.setFromStateCode(ledger.getFromStateCode());
    dto.setFromStateName(ledger.getFromStateName());
    dto.setToStateCode(ledger.getToStateCode());
    dto.setToStateName(ledger.getToStateName());
    dto.setCreatedBy(ledger.getCreatedBy());
    dto.setCreatedTimestamp(ledger.getCreatedTimestamp() == null ? null : ledger.getCreatedTimestamp().getMillis());
    dto.setRemarks(ledger.getRemarks());
    return dto;
  }

  @Data
  static class Rules {
    private List<String> systemRoles = Collections.emptyList();
    private List<String> stateTable = Collections.emptyList();
    private Map<String, Map<String, String>> states = Collections.emptyMap();
    private List<Transition> transitions = Collections.emptyList();
  }

  @Data
  static class Transition {
    private String entityType;
    private List<String> from = Collections.emptyList();
    private String to;
    private List<String> roles = Collections.emptyList();
  }
}
