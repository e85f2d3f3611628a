/*
 * Maps one row of client_address, a postal and tax address tied to a Client through client_id, and
 * merges incoming ClientAddressDTO values into it. update compares each DTO field with the stored
 * value, copies those that differ, and returns whether any compared field changed. Required
 * columns are overwritten only by non-null DTO values, while the optional ones follow the DTO
 * exactly, so a null clears them. City, state, PAN, CIN and GSTIN are written upper-cased. equals
 * and hashCode rely only on the inherited id.
 */
package com.dortavik.cms.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.enums.AddressType;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.CascadeType;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "client_address")
public class ClientAddress extends BaseAuditableEntity {

  private static final Logger log = LoggerFactory.getLogger(ClientAddress.class);

  /**
   * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable as
   * that value.
   */
  @Column(name = "address_type", length = 128)
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private AddressType addressType;

  @Column(name = "billing_legal_entity_name", length = 128)
  @Getter
  @Setter
  private String billingLegalEntityName;

  @Column(name = "address_line1", nullable = false, length = 128)
  @Getter
  @Setter
  private String addressLine1;

  @Column(name = "address_line2", nullable = true, length = 256)
  @Getter
  @Setter
  private String addressLine2;

  @Column(name = "header", length = 128)
  @Getter
  @Setter
  private String header;

  @Column(name = "attention", length = 128)
  @Getter
  @Setter
  private String attention;

  @Column(name = "landmark", nullable = true, length = 256)
  @Getter
  @Setter
  private String landmark;

  /**
   * update always writes city and state upper-cased, and the comparison expects that form.
   */
  @Column(name = "city", nullable = false, length = 64)
  @Getter
  @Setter
  private String city;

  @Column(name = "state", nullable = false, length = 64)
  @Getter
  @Setter
  private String state;

  @Column(name = "pincode", nullable = false, length = 10)
  @Getter
  @Setter
  private String pincode;

  /**
   * Holds at most 10 characters, and update stores it upper-cased.
   */
  @Column(name = "pan", nullable = true, length = 10)
  @Getter
  @Setter
  private String pan;

  @Column(name = "cin", nullable = true, length = 21)
  @Getter
  @Setter
  private String cin;

  @Column(name = "gst_applicable")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private GSTStatus gstApplicable;

  @Column(name = "gst_exemption_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private GSTExemptionType gstExemptionType;

  @Column(name = "gst_percentage")
  @Getter
  @Setter
  private BigDecimal gstPercentage;

  @Column(name = "email", nullable = true, length = 128)
  @Getter
  @Setter
  private String email;

  @Column(name = "contact", length = 20)
  @Getter
  @Setter
  private String contact;

  @Column(name = "footer", length = 100)
  @Getter
  @Setter
  private String footer;

  /**
   * Persist, merge, refresh and detach on an address also apply to its client; remove does not.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "client_id", nullable = false)
  @Getter
  @Setter
  private Client client;

  /**
   * Starts as false, so an address is non-primary unless the flag is set; the column does not
   * accept null.
   */
  @Column(name = "is_primary", nullable = false)
  @Getter
  @Setter
  private Boolean primary = false;

  @Column(name = "gstin")
  @Getter
  @Setter
  private String gstin;

  /**
   * Mutates this entity in place and may also change the DTO's gstin. The result is true only when
   * at least one compared field changed.
   */
  public boolean update(ClientDTO.ClientAddressDTO clientAddressDTO) {
    boolean updated = false;
    if (updateOptionalField(clientAddressDTO.getBillingLegalEntityName(), this.billingLegalEntityName)) {
      this.billingLegalEntityName = clientAddressDTO.getBillingLegalEntityName();
      updated = true;
    }
    // Address type is assigned on every call, with BILLING when the DTO gives none, but it never
    // sets updated. A call that changes only the type therefore returns false.
    if (clientAddressDTO.getAddressType() == null) {
      this.addressType = AddressType.BILLING;
    } else {
      this.addressType = clientAddressDTO.getAddressType();
    }
    // Non-null columns keep their stored value when the DTO omits them, so a null here means leave
    // unchanged, not clear.
    if (clientAddressDTO.getAddressLine1() != null && !clientAddressDTO.getAddressLine1().equals(this.addressLine1)) {
      this.addressLine1 = clientAddressDTO.getAddressLine1();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getAddressLine2(), this.addressLine2)) {
      this.addressLine2 = clientAddressDTO.getAddressLine2();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getLandmark(), this.landmark)) {
      this.landmark = clientAddressDTO.getLandmark();
      updated = true;
    }
    // The DTO value is upper-cased before comparing, since the stored value is already upper case.
    if (clientAddressDTO.getCity() != null && !clientAddressDTO.getCity().toUpperCase().equals(this.city)) {
      this.city = clientAddressDTO.getCity().toUpperCase();
      updated = true;
    }
    if (clientAddressDTO.getState() != null && !clientAddressDTO.getState().toUpperCase().equals(this.state)) {
      this.state = clientAddressDTO.getState().toUpperCase();
      updated = true;
    }
    if (clientAddressDTO.getPincode() != null && !clientAddressDTO.getPincode().equals(this.pincode)) {
      this.pincode = clientAddressDTO.getPincode();
      updated = true;
    }
    // Upper-casing before the comparison means a DTO value of abcde12345 matches a stored
    // ABCDE12345 and causes no update.
    if (clientAddressDTO.getPan() != null && !clientAddressDTO.getPan().toUpperCase().equals(this.pan)) {
      this.pan = clientAddressDTO.getPan().toUpperCase();
      updated = true;
    }
    // Unlike PAN, the raw DTO value is compared, so a lower-case CIN that only differs in case
    // still counts as a change and is stored upper-cased. A null DTO value clears the stored CIN.
    if (!Objects.equals(clientAddressDTO.getCin(), this.cin)) {
      if (clientAddressDTO.getCin() != null) {
        this.cin = clientAddressDTO.getCin().toUpperCase();
      } else {
        this.cin = null;
      }
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getGstApplicable(), this.gstApplicable)) {
      this.gstApplicable = clientAddressDTO.getGstApplicable();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getGstExemptionType(), this.gstExemptionType)) {
      this.gstExemptionType = clientAddressDTO.getGstExemptionType();
      updated = true;
    }
    // BigDecimal.equals also compares scale, so a DTO value of 18.00 against a stored 18.0 counts
    // as a change and replaces the value.
    if (updateOptionalField(clientAddressDTO.getGstPercentage(), this.gstPercentage)) {
      this.gstPercentage = clientAddressDTO.getGstPercentage();
      updated = true;
    }
    // The upper-cased GSTIN is written back into the DTO before it is copied, so the caller sees
    // the normalised value afterwards. An empty string is kept as it is, and a null clears the
    // field.
    if (updateOptionalField(clientAddressDTO.getGstin(), this.gstin)) {
      if (!StringUtils.isEmpty(clientAddressDTO.getGstin())) {
        clientAddressDTO.setGstin(clientAddressDTO.getGstin().toUpperCase());
      }
      this.gstin = clientAddressDTO.getGstin();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getEmail(), this.email)) {
      this.email = clientAddressDTO.getEmail();
      updated = true;
    }
    // A null flag in the DTO keeps the current primary setting.
    if (clientAddressDTO.getPrimary() != null && !clientAddressDTO.getPrimary().equals(this.primary)) {
      this.primary = clientAddressDTO.getPrimary();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getHeader(), this.header)) {
      this.header = clientAddressDTO.getHeader();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getAttention(), this.attention)) {
      this.attention = clientAddressDTO.getAttention();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getContact(), this.contact)) {
      this.contact = clientAddressDTO.getContact();
      updated = true;
    }
    if (updateOptionalField(clientAddressDTO.getFooter(), this.footer)) {
      this.footer = clientAddressDTO.getFooter();
      updated = true;
    }

    return updated;
  }

  // True when the two values differ, with null counted as a value of its own.
  private boolean updateOptionalField(Object dtoParam, Object dbParam) {
    // Worked example: a DTO landmark of null against a stored value of Near park returns true, so
    // update clears landmark. Two nulls return false.
    if (dtoParam != null || dbParam != null) {
      if (dtoParam == null || dbParam == null) {
        return true;
      } else if (!dbParam.equals(dtoParam)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // Prints only a few address fields and leaves out client, so calling it does not touch the
    // lazy association.
    return "ClientAddress{"
        + "billingLegalEntityName='"
        + billingLegalEntityName
        + '\''
        + "addressLine1='"
        + addressLine1
        + '\''
        + ", addressLine2='"
        + addressLine2
        + '\''
        + ", email='"
        + email
        + '\''
        + ", pincode='"
        + pincode
        + '\''
        + '}';
  }

  /**
   * Two distinct instances are equal only when both have a non-null id and the ids match. Any
   * unsaved instance equals only itself.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ClientAddress that = (ClientAddress) o;

    if (this.getId() != null && that.getId() != null) {
      return this.getId().equals(that.getId());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // An unsaved instance hashes to 0, and its hash changes once an id is assigned. Adding one to
    // a hash-based collection before it is persisted can therefore make it unreachable there
    // afterwards.
    return this.getId() != null ? this.getId().hashCode() : 0;
  }
}
