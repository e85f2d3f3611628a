/*
 * Maps one row of the zoom_lane_successor table as a JPA entity holding a lane's contract code,
 * route cities, rate, validity window, approval data and audit user ids. Instances come from a
 * ZoomLane copy, the Lombok builder, or the empty constructor used when rows are loaded. The
 * @PrePersist and @PreUpdate callbacks fill user ids from UserContext, timestamps, and the overlap
 * hash from LaneUtils before a row is written. batchValueQuery renders the same data as a literal
 * SQL value tuple and computes the user id, timestamps and hash itself, because native SQL inserts
 * do not run the JPA callbacks. Both paths need a current UserContext when they run.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.utils.LaneUtils;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Builder;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

@Entity
@Table(name = "zoom_lane_successor")
public class ZoomLaneSuccessor extends BaseEntity {

  @Column(name = "code")
  private String code;

  @Column(name = "client_contract_code")
  private String clientContractCode;

  @Column(name = "parent_standard_lane_code")
  private String parentStandardLaneCode;

  /**
   * Stored as the enum constant's name, so renaming a ZoomLaneStatus constant leaves existing rows
   * unreadable by this mapping.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private ZoomLaneStatus status;

  @Column(name = "cft")
  private Double cft;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "standard_rate_snapshot_id")
  private String standardRateSnapshotId;

  @Column(name = "origin_city")
  private String originCity;

  @Column(name = "destination_city")
  private String destinationCity;

  /**
   * Written as epoch milliseconds by batchValueQuery, which calls getMillis on it directly, so it
   * must be non-null there.
   */
  @Column(name = "effective_date")
  private DateTime effectiveDate;

  /**
   * May be null; batchValueQuery then writes SQL NULL for it.
   */
  @Column(name = "expiry_date")
  private DateTime expiryDate;

  @Column(name = "is_express")
  private Boolean isExpress;

  /**
   * Filled in by onCreate only when not already set, and used on insert as the value for
   * lastUpdatedBy.
   */
  @Column(name = "created_by")
  private Long createdBy;

  @Column(name = "approved_by")
  private String approvedBy;

  @Column(name = "approved_at")
  private Long approvedAt;

  @Column(name = "lane_reference")
  private String laneReference;

  /**
   * Stored by enum name; batchValueQuery calls name() on it, so it must be non-null when building
   * a batch row.
   */
  @Column(name = "lane_rate_basis") @Enumerated(EnumType.STRING)
  private LaneRateBasis laneRateBasis;

  /**
   * Derived in onCreate from originCity, destinationCity, laneReference and clientContractCode via
   * LaneUtils.getHash; onUpdate does not recompute it, so edits to those four fields after insert
   * leave this value unchanged.
   */
  @Column(name = "overlap_hash")
  private String overlapHash;

  @Column(name = "last_updated_by")
  private Long lastUpdatedBy;

  @Override
  @PrePersist
  public void onCreate() {
    // Keeps a creator that is already set, for example one copied from a ZoomLane, and asks
    // UserContext only when it is null.
    this.createdBy = this.createdBy != null ? this.createdBy : UserContext.current().getUserId();
    // Reads createdBy as just resolved, so any preset lastUpdatedBy is replaced on insert and the
    // context is consulted again only if the resolved id is still null.
    this.lastUpdatedBy = this.createdBy != null ? this.createdBy : UserContext.current()
        .getUserId();
    setCreatedTimestamp(getCreatedTimestamp() == null ? DateTime.now() : getCreatedTimestamp());
    // The created timestamp is non-null after the previous step, so the updated timestamp is set
    // to it: a lane copied with created 10:00 and updated 11:00 is inserted with both at 10:00.
    setUpdatedTimestamp(getCreatedTimestamp() == null ? DateTime.now() : getCreatedTimestamp());
    // Computed on every insert, overwriting any overlapHash given to the builder or setter.
    this.overlapHash = LaneUtils.getHash(originCity, destinationCity, laneReference,
        clientContractCode);
  }

  /**
   * Runs before each update is flushed: lastUpdatedBy becomes the current user and the updated
   * timestamp becomes now, while creator, created time and overlapHash stay as they were.
   */
  @PreUpdate
  public void onUpdate() {
    this.lastUpdatedBy = UserContext.current().getUserId();
    setUpdatedTimestamp(DateTime.now());
  }

  @Override
  public String toString() {
    // Prints a subset of fields under the label ZoomLane; id, cft, audit users and the hash are
    // left out.
    return "ZoomLane{" +
        "code='" + code + '\'' +
        ", clientContractCode='" + clientContractCode + '\'' +
        ", status=" + status +
        ", rate=" + rate +
        ", originCity='" + originCity + '\'' +
        ", destinationCity='" + destinationCity + '\'' +
        ", effectiveDate=" + effectiveDate +
        ", expiryDate=" + expiryDate +
        ", laneRateBasis=" + laneRateBasis +
        '}';
  }

  // Builds one parenthesized row of values for a batch insert statement.
  public String batchValueQuery() {
    // Values are positional, so moving one shifts every later column. Strings go through
    // quoteSqlString, parent code and snapshot id may become SQL NULL, and rate, cft and isExpress
    // are appended raw, so null prints as bare null. status and laneRateBasis are wrapped in
    // quotes without escaping. The literal true and 0, the current user id (twice) and two
    // separate now() readings are included, and the hash is recomputed rather than read from
    // overlapHash. Example: rate 12.50 with no expiry gives ...,12.50,...,null,...
    return "(" +
        quoteSqlString(code) + "," +
        quoteSqlString(clientContractCode) + "," +
        quoteSqlStringOrNull(parentStandardLaneCode) + "," +
        rate + "," +
        quoteSqlStringOrNull(standardRateSnapshotId) + "," +
        "\"" + status + "\"" + "," +
        "\"" + laneRateBasis.name() + "\"" + "," +
        quoteSqlString(originCity) + "," +
        quoteSqlString(destinationCity) + "," +
        effectiveDate.getMillis() + "," +
        Optional.ofNullable(expiryDate).map(BaseDateTime::getMillis).orElse(null) + "," +
        cft + "," +
        isExpress + "," +
        true + "," +
        UserContext.current().getUserId() + "," +
        DateTime.now().getMillis() + "," +
        DateTime.now().getMillis() + "," +
        0 + "," +
        quoteSqlString(laneReference) + "," +
        quoteSqlString(
            LaneUtils.getHash(originCity, destinationCity, laneReference, clientContractCode))
        + "," +
        UserContext.current().getUserId() + ")";
  }

  /**
   * Returns the bare keyword null for a null input so the column receives SQL NULL; quoteSqlString
   * alone would turn null into the quoted text "null".
   */
  private static String quoteSqlStringOrNull(String value) {
    return value == null ? "null" : quoteSqlString(value);
  }

  /**
   * Wraps String.valueOf(value) in double quotes and backslash-escapes the characters MySQL treats
   * specially inside string literals, so a"b becomes "a\"b" and a line break becomes \n.
   */
  private static String quoteSqlString(Object value) {
    String text = String.valueOf(value);
    // Capacity covers the text plus its two delimiters; each escape adds one more character, and
    // the builder grows as needed.
    StringBuilder sb = new StringBuilder(text.length() + 2);
    sb.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\0':
          sb.append("\\0");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\u001a':
          sb.append("\\Z");
          break;
        default:
          sb.append(c);
      }
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Copies a ZoomLane field by field, including its id, audit users and timestamps, so a later
   * persist keeps the original creator and creation time through onCreate.
   */
  public ZoomLaneSuccessor(ZoomLane zoomLane) {
    // A null source yields an entity with every field null instead of an exception.
    if (zoomLane == null) {
      return;
    }
    setId(zoomLane.getId());
    this.code = zoomLane.getCode();
    this.clientContractCode = zoomLane.getClientContractCode();
    // Left null, so the hash computed on insert uses a null lane reference; approvedBy, approvedAt
    // and overlapHash are not copied either.
    this.laneReference = null;
    this.cft = zoomLane.getCft();
    this.originCity = zoomLane.getOriginCity();
    this.destinationCity = zoomLane.getDestinationCity();
    this.effectiveDate = zoomLane.getEffectiveDate();
    this.expiryDate = zoomLane.getExpiryDate();
    this.rate = zoomLane.getRate();
    this.isExpress = zoomLane.getIsExpress();
    this.laneRateBasis = zoomLane.getLaneRateBasis();
    this.parentStandardLaneCode = zoomLane.getParentStandardLaneCode();
    this.standardRateSnapshotId = zoomLane.getStandardRateSnapshotId();
    this.status = zoomLane.getStatus();
    this.createdBy = zoomLane.getCreatedBy();
    this.lastUpdatedBy = zoomLane.getLastUpdatedBy();
    setCreatedTimestamp(zoomLane.getCreatedTimestamp());
    setUpdatedTimestamp(zoomLane.getUpdatedTimestamp());
  }

  @Builder
  @ConstructorProperties({"code", "clientContractCode", "parentStandardLaneCode", "status", "cft", "rate", "standardRateSnapshotId", "originCity", "destinationCity", "effectiveDate", "expiryDate", "isExpress", "createdBy", "approvedBy", "approvedAt", "laneReference", "laneRateBasis", "overlapHash", "lastUpdatedBy"})
  public ZoomLaneSuccessor(final String code, final String clientContractCode, final String parentStandardLaneCode, final ZoomLaneStatus status, final Double cft, final BigDecimal rate, final String standardRateSnapshotId, final String originCity, final String destinationCity, final DateTime effectiveDate, final DateTime expiryDate, final Boolean isExpress, final Long createdBy, final String approvedBy, final Long approvedAt, final String laneReference, final LaneRateBasis laneRateBasis, final String overlapHash, final Long lastUpdatedBy) {
    this.code = code;
    this.clientContractCode = clientContractCode;
    this.parentStandardLaneCode = parentStandardLaneCode;
    this.status = status;
    this.cft = cft;
    this.rate = rate;
    this.standardRateSnapshotId = standardRateSnapshotId;
    this.originCity = originCity;
    this.destinationCity = destinationCity;
    this.effectiveDate = effectiveDate;
    this.expiryDate = expiryDate;
    this.isExpress = isExpress;
    this.createdBy = createdBy;
    this.approvedBy = approvedBy;
    this.approvedAt = approvedAt;
    this.laneReference = laneReference;
    this.laneRateBasis = laneRateBasis;
    this.overlapHash = overlapHash;
    this.lastUpdatedBy = lastUpdatedBy;
  }

  /**
   * No-argument constructor that JPA needs in order to create instances when loading rows.
   */
  public ZoomLaneSuccessor() {
  }

  public String getCode() {
    return this.code;
  }

  public String getClientContractCode() {
    return this.clientContractCode;
  }

  public String getParentStandardLaneCode() {
    return this.parentStandardLaneCode;
  }

  public ZoomLaneStatus getStatus() {
    return this.status;
  }

  public Double getCft() {
    return this.cft;
  }

  public BigDecimal getRate() {
    return this.rate;
  }

  public String getStandardRateSnapshotId() {
    return this.standardRateSnapshotId;
  }

  public String getOriginCity() {
    return this.originCity;
  }

  public String getDestinationCity() {
    return this.destinationCity;
  }

  public DateTime getEffectiveDate() {
    return this.effectiveDate;
  }

  public DateTime getExpiryDate() {
    return this.expiryDate;
  }

  public Boolean getIsExpress() {
    return this.isExpress;
  }

  public Long getCreatedBy() {
    return this.createdBy;
  }

  public String getApprovedBy() {
    return this.approvedBy;
  }

  public Long getApprovedAt() {
    return this.approvedAt;
  }

  public String getLaneReference() {
    return this.laneReference;
  }

  public LaneRateBasis getLaneRateBasis() {
    return this.laneRateBasis;
  }

  public String getOverlapHash() {
    return this.overlapHash;
  }

  public Long getLastUpdatedBy() {
    return this.lastUpdatedBy;
  }

  public void setCode(final String code) {
    this.code = code;
  }

  public void setClientContractCode(final String clientContractCode) {
    this.clientContractCode = clientContractCode;
  }

  public void setParentStandardLaneCode(final String parentStandardLaneCode) {
    this.parentStandardLaneCode = parentStandardLaneCode;
  }

  public void setStatus(final ZoomLaneStatus status) {
    this.status = status;
  }

  public void setCft(final Double cft) {
    this.cft = cft;
  }

  public void setRate(final BigDecimal rate) {
    this.rate = rate;
  }

  public void setStandardRateSnapshotId(final String standardRateSnapshotId) {
    this.standardRateSnapshotId = standardRateSnapshotId;
  }

  public void setOriginCity(final String originCity) {
    this.originCity = originCity;
  }

  public void setDestinationCity(final String destinationCity) {
    this.destinationCity = destinationCity;
  }

  public void setEffectiveDate(final DateTime effectiveDate) {
    this.effectiveDate = effectiveDate;
  }

  public void setExpiryDate(final DateTime expiryDate) {
    this.expiryDate = expiryDate;
  }

  public void setIsExpress(final Boolean isExpress) {
    this.isExpress = isExpress;
  }

  public void setCreatedBy(final Long createdBy) {
    this.createdBy = createdBy;
  }

  public void setApprovedBy(final String approvedBy) {
    this.approvedBy = approvedBy;
  }

  public void setApprovedAt(final Long approvedAt) {
    this.approvedAt = approvedAt;
  }

  /**
   * Part of the overlap hash input; changing it after insert does not update overlapHash.
   */
  public void setLaneReference(final String laneReference) {
    this.laneReference = laneReference;
  }

  public void setLaneRateBasis(final LaneRateBasis laneRateBasis) {
    this.laneRateBasis = laneRateBasis;
  }

  /**
   * Any value set here is replaced when the entity is first persisted.
   */
  public void setOverlapHash(final String overlapHash) {
    this.overlapHash = overlapHash;
  }

  /**
   * Replaced on insert by createdBy and on every update by the current user id.
   */
  public void setLastUpdatedBy(final Long lastUpdatedBy) {
    this.lastUpdatedBy = lastUpdatedBy;
  }
}
