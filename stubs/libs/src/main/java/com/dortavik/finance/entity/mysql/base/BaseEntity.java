// Stand-in for the maker's finance library: id, active flag and timestamps shared by the MySQL entities.
package com.dortavik.finance.entity.mysql.base;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * Timestamps are Joda DateTime, stored as BIGINT epoch milliseconds (JodaDateTimeConverter).
 */
@Data
@MappedSuperclass
public abstract class BaseEntity implements Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "is_active")
  private Boolean isActive = Boolean.TRUE;

  @Column(name = "created_timestamp")
  private DateTime createdTimestamp;

  @Column(name = "updated_timestamp")
  private DateTime updatedTimestamp;

  /** New rows are active unless told otherwise; both timestamps start at the creation time. */
  @PrePersist
  public void onCreate() {
    if (isActive == null) {
      isActive = Boolean.TRUE;
    }
    if (createdTimestamp == null) {
      createdTimestamp = DateTime.now();
    }
    if (updatedTimestamp == null) {
      updatedTimestamp = createdTimestamp;
    }
  }

  @PreUpdate
  public void onUpdate() {
    updatedTimestamp = DateTime.now();
  }
}
