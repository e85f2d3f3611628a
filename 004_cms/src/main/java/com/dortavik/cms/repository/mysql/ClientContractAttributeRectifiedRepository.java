/*
 * Spring Data JPA repository for ClientContractAttributeRectified rows, with a derived lookup of
 * every row tied to one contract id.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.ClientContractAttributeRectified;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientContractAttributeRectifiedRepository extends JpaRepository<ClientContractAttributeRectified, Long> {
    List<ClientContractAttributeRectified> findByClientContractId(Long clientContractId);
}
