/*
 * Serializable carrier for one imported row and the context needed to process it: the import id,
 * service type, import template, the initiating user's id and username, and one free-form extra
 * string. It is a plain mutable bean, built either empty and filled through setters or in one step
 * through the all-arguments constructor. Its equals, hashCode and toString all cover every one of
 * the seven fields, so two instances are equal only when all fields match.
 */
package com.dortavik.cms.pojo;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.service.document.impl.Row;

import java.beans.ConstructorProperties;
import java.io.Serializable;

public class ZoomLaneEventData implements Serializable {
  /**
   * The single data row this event carries; it takes part in equality, so Row's own equals decides
   * whether two events match.
   */
  private Row row;
  /**
   * Free-form extra text; nothing here gives it a format.
   */
  private String additionalParam;
  private String importId;
  private ServiceType serviceType;
  /**
   * Boxed, so it may be null; equals and hashCode handle null explicitly.
   */
  private Long initiatedByUserId;
  private String initiatedByUsername;
  private ImportTemplate importTemplate;

    public Row getRow() {
        return this.row;
    }

    public String getAdditionalParam() {
        return this.additionalParam;
    }

    public String getImportId() {
        return this.importId;
    }

    public ServiceType getServiceType() {
        return this.serviceType;
    }

    public Long getInitiatedByUserId() {
        return this.initiatedByUserId;
    }

    public String getInitiatedByUsername() {
        return this.initiatedByUsername;
    }

    public ImportTemplate getImportTemplate() {
        return this.importTemplate;
    }

    public void setRow(final Row row) {
        this.row = row;
    }

    public void setAdditionalParam(final String additionalParam) {
        this.additionalParam = additionalParam;
    }

    public void setImportId(final String importId) {
        this.importId = importId;
    }

    public void setServiceType(final ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setInitiatedByUserId(final Long initiatedByUserId) {
        this.initiatedByUserId = initiatedByUserId;
    }

    public void setInitiatedByUsername(final String initiatedByUsername) {
        this.initiatedByUsername = initiatedByUsername;
    }

    public void setImportTemplate(final ImportTemplate importTemplate) {
        this.importTemplate = importTemplate;
    }

    /**
     * Compares fields in declaration order and returns false at the first mismatch; a null field
     * matches only another null, and non-null fields use their own equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ZoomLaneEventData)) return false;
        final ZoomLaneEventData other = (ZoomLaneEventData) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // is not judged equal to a plain instance in either direction, which keeps equals
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$row = this.getRow();
        final Object other$row = other.getRow();
        if (this$row == null ? other$row != null : !this$row.equals(other$row)) return false;
        final Object this$additionalParam = this.getAdditionalParam();
        final Object other$additionalParam = other.getAdditionalParam();
        if (this$additionalParam == null ? other$additionalParam != null : !this$additionalParam.equals(other$additionalParam))
            return false;
        final Object this$importId = this.getImportId();
        final Object other$importId = other.getImportId();
        if (this$importId == null ? other$importId != null : !this$importId.equals(other$importId)) return false;
        final Object this$serviceType = this.getServiceType();
        final Object other$serviceType = other.getServiceType();
        if (this$serviceType == null ? other$serviceType != null : !this$serviceType.equals(other$serviceType))
            return false;
        final Object this$initiatedByUserId = this.getInitiatedByUserId();
        final Object other$initiatedByUserId = other.getInitiatedByUserId();
        if (this$initiatedByUserId == null ? other$initiatedByUserId != null : !this$initiatedByUserId.equals(other$initiatedByUserId))
            return false;
        final Object this$initiatedByUsername = this.getInitiatedByUsername();
        final Object other$initiatedByUsername = other.getInitiatedByUsername();
        if (this$initiatedByUsername == null ? other$initiatedByUsername != null : !this$initiatedByUsername.equals(other$initiatedByUsername))
            return false;
        final Object this$importTemplate = this.getImportTemplate();
        final Object other$importTemplate = other.getImportTemplate();
        if (this$importTemplate == null ? other$importTemplate != null : !this$importTemplate.equals(other$importTemplate))
            return false;
        return true;
    }

    /**
     * Hook for subclasses: one that adds fields should override this to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ZoomLaneEventData;
    }

    /**
     * Folds each field's hash into a running total with multiplier 59, using 43 for null fields,
     * so it agrees with equals. With all fields null it starts at 1, then 1*59+43=102, then
     * 102*59+43=6061, and so on; int arithmetic wraps silently on overflow.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $row = this.getRow();
        result = result * PRIME + ($row == null ? 43 : $row.hashCode());
        final Object $additionalParam = this.getAdditionalParam();
        result = result * PRIME + ($additionalParam == null ? 43 : $additionalParam.hashCode());
        final Object $importId = this.getImportId();
        result = result * PRIME + ($importId == null ? 43 : $importId.hashCode());
        final Object $serviceType = this.getServiceType();
        result = result * PRIME + ($serviceType == null ? 43 : $serviceType.hashCode());
        final Object $initiatedByUserId = this.getInitiatedByUserId();
        result = result * PRIME + ($initiatedByUserId == null ? 43 : $initiatedByUserId.hashCode());
        final Object $initiatedByUsername = this.getInitiatedByUsername();
        result = result * PRIME + ($initiatedByUsername == null ? 43 : $initiatedByUsername.hashCode());
        final Object $importTemplate = this.getImportTemplate();
        result = result * PRIME + ($importTemplate == null ? 43 : $importTemplate.hashCode());
        return result;
    }

    /**
     * Prints all seven fields through their getters and relies on each field's own toString,
     * including the row and the template.
     */
    @Override
    public String toString() {
        return "ZoomLaneEventData(row=" + this.getRow() + ", additionalParam=" + this.getAdditionalParam() + ", importId=" + this.getImportId() + ", serviceType=" + this.getServiceType() + ", initiatedByUserId=" + this.getInitiatedByUserId() + ", initiatedByUsername=" + this.getInitiatedByUsername() + ", importTemplate=" + this.getImportTemplate() + ")";
    }

    /**
     * Empty instance for frameworks and setter-based filling; every field starts null.
     */
    public ZoomLaneEventData() {
    }

    /**
     * Lists the parameter names in order so bean tools that read this annotation can map
     * properties onto constructor arguments; the names must stay in step with the parameter order.
     */
    @ConstructorProperties({"row", "additionalParam", "importId", "serviceType", "initiatedByUserId", "initiatedByUsername", "importTemplate"})
    public ZoomLaneEventData(final Row row, final String additionalParam, final String importId, final ServiceType serviceType, final Long initiatedByUserId, final String initiatedByUsername, final ImportTemplate importTemplate) {
        this.row = row;
        this.additionalParam = additionalParam;
        this.importId = importId;
        this.serviceType = serviceType;
        this.initiatedByUserId = initiatedByUserId;
        this.initiatedByUsername = initiatedByUsername;
        this.importTemplate = importTemplate;
    }
}
