/*
 * Spring Data JPA repository for Client rows, with derived lookups by code, by state and creation
 * window, and by active flag.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.finance.entity.mysql.State;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ClientRepository extends JpaRepository<Client, Long> {

    /**
     * Between is inclusive on both ends, and only active clients in the given state are returned.
     */
    List<Client> findByStateAndCreatedTimestampBetweenAndIsActiveIsTrue(State approvalPending, DateTime dateTimeFrom, DateTime dateTimeTo);

    List<Client> findByCodeInAndIsActiveIsTrue(List<String> clientCodes);

    /**
     * Ignores isActive and returns null when no client has the code.
     */
    Client findByCode(String clientCode);

    List<Client> findByCodeIn(List<String> clientCodes);

    /**
     * Same filter as findByCodeIn above, run in a read-only transaction.
     */
    @Transactional(readOnly = true)
    List<Client> readByCodeIn(List<String> clientCodes);

    List<Client> findByIsActiveIsTrue();
}
