package com.dortavik.cms.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientDTO.ClientAddressDTO;
import com.dortavik.cms.dtos.ClientDTO.ClientSpocDTO;
import com.dortavik.cms.enums.CreditVerificationMedium;
import com.dortavik.cms.enums.CreditVerificationStatus;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Where;

/**
 * Client master record; only active addresses and spocs are loaded, because of the is_active
 * filters below.
 */
@Getter
@Setter
@Entity
@Table(name = "client")
public class Client extends BaseAuditableEntity {

  @Column(name = "code", nullable = false, length = 32)
  private String code;

  // Parent code can be empty
  @Column(name = "parent_code")
  private String parentCode;

  // Client Legal Name
  @Column(name = "name", nullable = false, length = 128)
  private String name;

  // Client Legal Entity Name
  @Column(name = "legal_entity_name", nullable = false, length = 128)
  private String legalEntityName;

  // Client TAN Number
  @Column(name = "tan", nullable = true, length = 32)
  private String tan;

  // Dortavik vendor code for the client
  @Column(name = "dortavik_vendor_code", nullable = true, length = 128)
  private String dortavikVendorCode;

  // Client PAN Number
  @Column(name = "pan", nullable = true, length = 32)
  private String pan;

  @Column(name = "industry_type")
  private String industryType;

  // GST applicability status
  @Column(name = "gst_applicable")
  @Enumerated(EnumType.STRING)
  private GSTStatus gstApplicable;

  // GST Exemption status
  @Column(name = "gst_exemption_type")
  @Enumerated(EnumType.STRING)
  private GSTExemptionType gstExemptionType;

  // Credit Verification Status
  @Column(name = "credit_verification_status")
  @Enumerated(EnumType.STRING)
  private CreditVerificationStatus creditVerificationStatus = CreditVerificationStatus.YET_TO_START;

  // Credit Verification Medium
  @Column(name = "credit_verification_medium")
  @Enumerated(EnumType.STRING)
  private CreditVerificationMedium creditVerificationMedium = CreditVerificationMedium.YET_TO_START;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "state_id", nullable = false)
  private State state;

  /**
   * orphanRemoval deletes addresses dropped from this list, so removals in updateAddress only set
   * the inactive flag and keep the rows.
   */
  @JsonIgnore
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      mappedBy = "client", orphanRemoval = true)
  @Where(clause = "is_active = 1")
  private List<ClientAddress> clientAddresses = new ArrayList<>(0);

  /**
   * Database order by level applies when the list is loaded; setClientSpocs keeps the same order
   * for lists set in code.
   */
  @JsonIgnore
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      mappedBy = "client", orphanRemoval = true)
  @Where(clause = "is_active = 1")
  @OrderBy(clause = "level")
  private List<ClientSpoc> clientSpocs = new ArrayList<>(0);

  // Keeps the spocs ordered by level
  public void setClientSpocs(List<ClientSpoc> clientSpocs) {
    // Sorts the given list in place, so it must be mutable and every level non-null, or the sort
    // throws.
    clientSpocs.sort(Comparator.comparing(ClientSpoc::getLevel));
    this.clientSpocs = clientSpocs;
  }

  @Override
  public String toString() {
    return "Client{" +
        "id=" + this.getId() +
        ", code='" + code + '\'' +
        ", parentCode='" + parentCode + '\'' +
        ", name='" + name + '\'' +
        ", legalEntityName='" + legalEntityName + '\'' +
        ", pan='" + pan + '\'' +
        ", industryType='" + industryType + '\'' +
        ", state=" + state +
        '}';
  }

  /**
   * Equality needs a non-null id, so calling it on an unsaved client throws NullPointerException.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Client client = (Client) o;

    if (!getId().equals(client.getId())) return false;
    return code.equals(client.code);
  }

  /**
   * Uses the same id and code as equals, so the hash also throws before the entity gets an id.
   */
  @Override
  public int hashCode() {
    int result = getId().hashCode();
    result = 31 * result + code.hashCode();
    return result;
  }

  /**
   * Copies changed fields from the DTO and returns true if anything changed. name and
   * legalEntityName must be non-null on this entity, or the comparison throws.
   */
  public boolean update(ClientDTO clientDTO) {
    boolean updated = false;

    if (!StringUtils.equals(industryType, clientDTO.getIndustryType())) {
      industryType = clientDTO.getIndustryType();
      updated = true;
    }

    if (!name.equals(clientDTO.getName())) {
      name = clientDTO.getName();
      updated = true;
    }

    // A DTO parent code that differs only in case still counts as a change, because the stored
    // value is upper-cased.
    if (!StringUtils.equals(parentCode, clientDTO.getParentCode())) {
      parentCode = StringUtils.upperCase(clientDTO.getParentCode());
      updated = true;
    }

    if (!legalEntityName.equals(clientDTO.getLegalEntityName())) {
      legalEntityName = clientDTO.getLegalEntityName();
      updated = true;
    }

    // Update tan if there is changes
    if (!StringUtils.equals(clientDTO.getTan(), tan)) {
      tan = clientDTO.getTan();
      updated = true;
    }

    // Update dortavik vendor code if there is change
    if(!StringUtils.equals(clientDTO.getDortavikVendorCode(), dortavikVendorCode)) {
      dortavikVendorCode = clientDTO.getDortavikVendorCode();
      updated = true;
    }

    // Update Client Address
    if (clientDTO.getAddresses() != null) {
      updated |= updateAddress(clientDTO.getAddresses());
    }

    // Update Client SPOC details
    if (clientDTO.getContacts() != null) {
      updated |= updateSpocs(clientDTO.getContacts());
    }

    return updated;
  }

  /**
   * Addresses whose ids are missing from the DTO list are deactivated, not deleted. DTOs without
   * an id become new active addresses. With duplicate ids, the last DTO wins.
   */
  private boolean updateAddress(List<ClientAddressDTO> clientAddressDTOs) {
    boolean updated = false;
    boolean newAddressAdded = false;
    List<ClientAddress> newClientAddresses = new ArrayList<>();

    // Map to check if any of the incoming address change
    Map<Long, ClientAddressDTO> clientAddressIdToDTOMap = new HashMap<>();

    // Iterate to find new address
    for (ClientAddressDTO eachClientAddressDTO : clientAddressDTOs) {
      // Existing address update
      if (eachClientAddressDTO.getId() != null) {
        clientAddressIdToDTOMap.put(eachClientAddressDTO.getId(), eachClientAddressDTO);
      } else { // new address added
        ClientAddress newAddress = new ClientAddress();
        newAddress.update(eachClientAddressDTO);
        newAddress.setClient(this);
        newAddress.setIsActive(true);
        newClientAddresses.add(newAddress);
        newAddressAdded = true;
      }
    }

    // Iterate over existing addresses to find changes and deactivate removed ones
    for (ClientAddress eachClientAddress : clientAddresses) {
      // New addresses are added only after this loop, so they are never marked inactive here.
      if (clientAddressIdToDTOMap.containsKey(eachClientAddress.getId())) {
        // update addresses
        updated |= eachClientAddress.update(clientAddressIdToDTOMap.get(eachClientAddress.getId()));
      } else { // removed address
        eachClientAddress.setIsActive(Constants.IN_ACTIVE);
        updated = true;
      }
    }

    // Add new address to the client
    clientAddresses.addAll(newClientAddresses);
    return updated || newAddressAdded;
  }

  // Update the client spoc details
  private boolean updateSpocs(List<ClientSpocDTO> clientSpocDTOs) {
    boolean updated = false;
    boolean newSpocAdded = false;
    List<ClientSpoc> newClientSpocs = new ArrayList<>();

    // Map to check if any of the incoming spoc changes
    Map<Long, ClientSpocDTO> clientSpocIdToDTOMap = new HashMap<>();

    // Iterate and check if new client spoc to be added
    for (ClientSpocDTO eachClientSpocDTO : clientSpocDTOs) {
      // Spoc update
      if (eachClientSpocDTO.getId() != null) {
        clientSpocIdToDTOMap.put(eachClientSpocDTO.getId(), eachClientSpocDTO);
      } else { // new spoc added
        ClientSpoc newSpoc = new ClientSpoc();
        newSpoc.update(eachClientSpocDTO);

        // SSO user not created yet
        newSpoc.setSsoUserCreated(false);

        // Set the client
        newSpoc.setClient(this);

        // Mark as active
        newSpoc.setIsActive(true);

        newClientSpocs.add(newSpoc);
        newSpocAdded = true;
      }
    }

    // Iterate over Client SPOCs to find the change and make inactive if removed
    for (ClientSpoc eachClientSpoc : clientSpocs) {
      if (clientSpocIdToDTOMap.containsKey(eachClientSpoc.getId())) {
        // update spocs
        ClientSpocDTO dto = clientSpocIdToDTOMap.get(eachClientSpoc.getId());
        updated |= eachClientSpoc.update(dto);
      } else { // removed spoc
        // Deactivating a spoc counts as a change.
        eachClientSpoc.setIsActive(false);
        updated = true;
      }
    }

    // Add new Client spoc to the client
    getClientSpocs().addAll(newClientSpocs);
    return updated || newSpocAdded;
  }
}
