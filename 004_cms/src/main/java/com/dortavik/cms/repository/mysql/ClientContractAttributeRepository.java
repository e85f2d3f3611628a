/*
 * Spring Data repository for contract attributes, with lookups of one active attribute by contract
 * id and name, and of several active attributes of one contract.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ClientContractAttributeRepository extends CrudRepository<ClientContractAttribute, Long> {

    /**
     * Native SQL treats is_active = 1 as active. With a single-row return, no match gives null,
     * and two active rows with the same name make the call fail.
     */
    @Query(value = "select * from client_contract_attribute where client_contract_id = :clientContractId and name = :name and is_active = 1", nativeQuery = true)
    ClientContractAttribute findByContractIdAndName(@Param("clientContractId") Long clientContractId, @Param("name") String name);

    /**
     * Same SQL as the find method above, run in a read-only transaction.
     */
    @Transactional(readOnly = true)
    @Query(value = "select * from client_contract_attribute where client_contract_id = :clientContractId and name = :name and is_active = 1", nativeQuery = true)
    ClientContractAttribute readByContractIdAndName(@Param("clientContractId") Long clientContractId, @Param("name") String name);


    /**
     * Derived query matching the contract entity, any of the given names and isActive true; names
     * with no active row are simply absent.
     */
    List<ClientContractAttribute> findByContractAndNameInAndIsActiveIsTrue(ClientContract contract, List<String> names);

}
