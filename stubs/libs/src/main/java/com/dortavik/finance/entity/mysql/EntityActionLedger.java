// Stand-in for the maker's finance library: one recorded state change of an entity (table `entity_action_ledger`).
package com.dortavik.finance.entity.mysql;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.joda.time.DateTime;

@Data
@Entity
@Table(name = "entity_action_ledger")
public class EntityActionLedger implements Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "entity_code", nullable = false)
  private String entityCode;

  @Column(name = "entity_type", nullable = false)
  private String entityType;

  @Column(name = "from_state_code")
  private String fromStateCode;

  @Column(name = "from_state_name")
  private String fromStateName;

  @Column(name = "to_state_code", nullable = false)
  private String toStateCode;

  @Column(name = "to_state_name")
  private String toStateName;

  /** Email of the acting user, or SYSTEM. */
  @Column(name = "created_by")
  private String createdBy;

  @Column(name = "created_timestamp", nullable = false)
  private DateTime createdTimestamp;

  @Column(name = "remarks")
  private String remarks;

  @Column(name = "notification_sent")
  private Boolean notificationSent;
}
