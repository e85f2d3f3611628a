// Stand-in for the maker's finance library: BaseEntity plus who created and last changed the row.
package com.dortavik.finance.entity.mysql.base;

import com.dortavik.finance.context.UserContext;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * createdBy / lastUpdatedBy hold the CMS user id of the current UserContext.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@MappedSuperclass
public abstract class BaseAuditableEntity extends BaseEntity {

  @Column(name = "created_by")
  private Long createdBy;

  @Column(name = "last_updated_by")
  private Long lastUpdatedBy;

  @Column(name = "record_version_number")
  private Integer recordVersionNumber;

  /** An explicitly set creator is kept. */
  @Override
  public void onCreate() {
    super.onCreate();
    if (createdBy == null) {
      createdBy = UserContext.current().getUserId();
    }
    if (lastUpdatedBy == null) {
      lastUpdatedBy = createdBy;
    }
    if (recordVersionNumber == null) {
      recordVersionNumber = 0;
    }
  }

  @Override
  public void onUpdate() {
    super.onUpdate();
    Long userId = UserContext.current().getUserId();
    if (userId != null) {
      lastUpdatedBy = userId;
    }
    recordVersionNumber = recordVersionNumber == null ? 1 : recordVersionNumber + 1;
  }
}
