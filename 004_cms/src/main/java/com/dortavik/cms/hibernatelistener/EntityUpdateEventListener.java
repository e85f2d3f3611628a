/*
 * Hibernate post-update listener that records changes to entities whose class carries the
 * Auditable annotation. For each such update it gathers the old and new property values, the dirty
 * property indexes and the property names. It adds the entity id, updated timestamp and current
 * username, then writes the record as JSON to the AUDIT_LOG Kafka topic. When a Spring transaction
 * is active, sending waits for it to commit; otherwise it happens at once.
 */
package com.dortavik.cms.hibernatelistener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.dtos.AuditLogRequestDTO;
import com.dortavik.cms.service.Auditable;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service("entityUpdateEventListener")
public class EntityUpdateEventListener implements PostUpdateEventListener {

  private static final Logger log = LoggerFactory.getLogger(EntityUpdateEventListener.class);
  private final KafkaTemplate kafkaTemplate;
  private final ObjectMapper objectMapper;

  @Autowired
  public EntityUpdateEventListener(KafkaTemplate kafkaTemplate, ObjectMapper objectMapper) {
    this.kafkaTemplate = kafkaTemplate;
    this.objectMapper = objectMapper;
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {

    log.info("Entity changed, checking if audit required.");
    // Only the entity's runtime class is checked, so the annotation must be on the concrete class;
    // other entities skip straight to the final log line.
    if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {

      Object oldState[] = event.getOldState();
      Object[] state = event.getState();
      int[] dirtyProps = event.getDirtyProperties();
      String[] propertynames = event.getPersister().getPropertyNames();

      Class clazz = event.getEntity().getClass();
      // Every Auditable entity must extend BaseAuditableEntity, or this cast throws
      // ClassCastException out of the listener.
      BaseAuditableEntity auditableEntity = (BaseAuditableEntity) event.getEntity();
      String createdBy = UserContext.current().getUsername();

      log.info("Entity {} has been updated, creating audit log requst.", clazz.toString());
      AuditLogRequestDTO auditLogRequestDTO = AuditLogRequestDTO.builder()
          .appId("CMS")
          .assetClass(clazz.toString())
          .assetId(String.valueOf(auditableEntity.getId()))
          .assetDirtyProperties(dirtyProps)
          .assetNewState(state)
          .assetOldState(oldState)
          .assetPropertyNames(propertynames)
          .createdAt(auditableEntity.getUpdatedTimestamp().withZone(DateTimeZone.UTC).getMillis())
          .createdBy(createdBy)
          .build();

      // Errors while serialising or sending are logged here rather than propagated into the entity
      // update.
      Runnable publish = () -> {
      try {
        String auditLog = objectMapper.writeValueAsString(auditLogRequestDTO);
        log.debug("Pushing auditlog to Kafka : {}", auditLog);
        kafkaTemplate.send("AUDIT_LOG", auditLog);
      } catch (Exception e) {
        log.error("Exception while pushing audit log for client", e);
      }
      };
      // When a transaction is active, the audit record is only published once it has committed.
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        // afterCommit runs only after a successful commit, so a rolled-back update publishes no
        // audit record.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCommit() {
            publish.run();
          }
        });
      } else {
        publish.run();
      }
    }
      log.info("Audit request completed.");
  }


  @Override
  public boolean requiresPostCommitHanding(EntityPersister entityPersister) {
    // Returning false tells Hibernate that this listener needs no post-commit handling; the commit
    // timing is handled through the Spring synchronization above.
    return false;
  }
}
