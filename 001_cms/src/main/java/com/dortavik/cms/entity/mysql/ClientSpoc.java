/*
 * JPA entity in client_spoc for one contact of a Client, where spoc type, service type and level
 * are all required columns. update copies a ClientSpocDTO onto the entity and reports whether
 * anything changed. It leaves client and isSsoUserCreated as they were.
 */
package com.dortavik.cms.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientDTO.ClientSpocDTO;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A contact of a client for one service type, spoc type and level. The client is left out of
 * toString, so printing a spoc does not touch the lazy association.
 */
@Getter
@Setter
@Entity
@Table(name = "client_spoc")
public class ClientSpoc extends BaseAuditableEntity {

  /**
   * JsonIgnore keeps the lazily loaded client out of JSON output.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "client_id", nullable = false)
  private Client client;

  @Column(name = "type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ClientSpocType type;

  @Column(name = "service_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ServiceType serviceType;

  @Column(name = "level", nullable = false)
  private Integer level;

  @Column(name = "name")
  private String name;

  @Column(name = "email")
  private String email;

  @Column(name = "phone_number")
  private String phoneNumber;

  /**
   * Primitive boolean, so a new spoc starts as false.
   */
  @Column(name = "is_sso_user_created")
  private boolean isSsoUserCreated;

  /**
   * Copies the contact fields from the DTO and returns true if any of them changed.
   */
  public boolean update(ClientSpocDTO clientSpocDTO) {
    // The comparison has to run before the assignments below; once they run, every field equals
    // the DTO and the result would always be false. Objects.equals treats two nulls as equal, so a
    // phone number that is null on both sides counts as no change, while null against "" counts as
    // a change.
    boolean updated = !Objects.equals(type, clientSpocDTO.getType())
        || !Objects.equals(serviceType, clientSpocDTO.getServiceType())
        || !Objects.equals(level, clientSpocDTO.getLevel())
        || !Objects.equals(name, clientSpocDTO.getName())
        || !Objects.equals(email, clientSpocDTO.getEmail())
        || !Objects.equals(phoneNumber, clientSpocDTO.getPhoneNumber());
    // Every field is overwritten even when nothing differs, including with nulls from the DTO.
    type = clientSpocDTO.getType();
    serviceType = clientSpocDTO.getServiceType();
    level = clientSpocDTO.getLevel();
    name = clientSpocDTO.getName();
    email = clientSpocDTO.getEmail();
    phoneNumber = clientSpocDTO.getPhoneNumber();
    return updated;
  }

  @Override
  public String toString() {
    // email is printed, but phoneNumber and the client are left out.
    return "ClientSpoc{" +
        "id=" + getId() +
        ", type=" + type +
        ", serviceType=" + serviceType +
        ", level=" + level +
        ", name='" + name + '\'' +
        ", email='" + email + '\'' +
        '}';
  }
}
