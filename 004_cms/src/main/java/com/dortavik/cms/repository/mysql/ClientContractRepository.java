/*
 * Spring Data repository for ClientContract, used to find a client's contracts by code, status,
 * service type, reference, attribute and time window. Derived methods build their filters from the
 * method names. @Query methods use JPQL over entity fields or native SQL over client_contract,
 * joined where needed to client_contract_attribute, entity_action_ledger or mm_contract_relation.
 * Native queries bind service type and status as plain strings and times as Long values, while
 * derived and JPQL methods take the ServiceType and ContractStatus enums and Joda DateTime.
 * Single-result methods return null when nothing matches, and several of them pick the newest row
 * by created_timestamp.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.ClientContract;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ClientContractRepository extends JpaRepository<ClientContract, Long> {

    /**
     * Returns null when the id is absent or the row is inactive, unlike the inherited findById,
     * which does not look at isActive.
     */
    ClientContract findByIdAndIsActiveIsTrue(Long id);

    /**
     * Same filter as findByCodeAndIsActiveIsTrue below, but run in a read-only transaction. If two
     * active rows share a code, the single-result call fails rather than picking one.
     */
    @Transactional(readOnly = true)
    ClientContract readByCodeAndIsActiveIsTrue(String contractCode);

    /**
     * Writable-transaction twin of the read method above.
     */
    ClientContract findByCodeAndIsActiveIsTrue(String contractCode);

    /**
     * Codes with no active contract are simply missing, so the result can be shorter than the
     * input list.
     */
    List<ClientContract> findByCodeInAndIsActiveIsTrue(List<String> clientCodes);

    /**
     * Returns all active contracts of one client, whatever their status or service type.
     */
    List<ClientContract> findByClientCodeAndIsActiveIsTrue(String clientCode);

    /**
     * The three lists act as IN filters joined by AND, so a contract must match a listed client, a
     * listed status and a listed service type.
     */
    List<ClientContract> findByClientCodeInAndStatusInAndServiceTypeInAndIsActiveIsTrue(List<String> clientCodes,
                                                                                        List<ContractStatus> statuses,
                                                                                        List<ServiceType> serviceTypes);

    /**
     * Counts every contract of the client, including inactive rows and every status.
     */
    int countByClientCode(String clientCode);

    /**
     * Between is inclusive at both ends. With a window from 09:00 to 10:00, a contract updated at
     * exactly 10:00 is included.
     */
    List<ClientContract> findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue(List<ContractStatus> statuses, DateTime dateTimeFrom, DateTime dateTimeTo);

    /**
     * Returns active contracts in one status whose expiry falls inside the inclusive window.
     */
    List<ClientContract> findByStatusAndExpiryTimestampBetweenAndIsActiveIsTrue(ContractStatus contractStatus, DateTime dateTimeFrom, DateTime dateTimeTo);

    /**
     * Applies no time filter. It returns every active contract in the status for any of the listed
     * service types.
     */
    List<ClientContract> findByStatusAndServiceTypeInAndIsActiveIsTrue(ContractStatus contractStatus, List<ServiceType> serviceTypes);


    /**
     * Both comparisons are strict. If the same instant t is passed twice, the query selects
     * contracts activated before t and expiring after t, so a contract activated exactly at t is
     * left out.
     */
    List<ClientContract> findByStatusAndActivationTimestampIsBeforeAndExpiryTimestampIsAfterAndIsActiveIsTrue
            (ContractStatus contractStatus, DateTime activationTimestamp, DateTime expiryTimestamp);

    /**
     * Before is strict. When given now, a contract expiring at exactly now is not returned.
     */
    List<ClientContract> findByStatusInAndExpiryTimestampIsBeforeAndIsActiveIsTrue(List<ContractStatus> statuses, DateTime expiryTimestamp);

    /**
     * A contract overlaps the window when it starts inside it, ends inside it, or spans it. With
     * from 10 and to 20: 12–30 matches the first test, 5–15 the second, 5–25 the third, and 1–9
     * none. BETWEEN is inclusive, so a contract ending exactly at from still counts.
     */
    @Query(value = "SELECT cc FROM ClientContract AS cc WHERE " +
            "cc.status IN ( :statuses ) AND cc.clientCode = :clientCode AND cc.serviceType = :serviceType AND " +
            "cc.isActive = true AND " +
            "( cc.activationTimestamp BETWEEN :from AND :to OR " +
            "cc.expiryTimestamp BETWEEN :from AND :to OR " +
            "(cc.expiryTimestamp >= :to AND cc.activationTimestamp <= :from))")
    List<ClientContract> findByStatusInAndExpiryTimestampBetweenOrActivationTimestampBetween(@Param("clientCode") String clientCode,
                                                                                             @Param("serviceType") ServiceType serviceType,
                                                                                             @Param("statuses") List<ContractStatus> statuses,
                                                                                             @Param("from") DateTime from,
                                                                                             @Param("to") DateTime to);

    /**
     * DISTINCT gives each client code once, however many active contracts it holds across the
     * service types.
     */
    @Query(value = "SELECT DISTINCT (cc.clientCode) FROM ClientContract cc WHERE " +
            "cc.serviceType IN (:serviceTypes) AND cc.isActive = true")
    List<String> getClientsAvailingServices(@Param("serviceTypes") List<ServiceType> serviceTypes);

    /**
     * Each Object[] holds the client code at index 0 and the service type at index 1. There is one
     * array per matching contract row, so a client with two ACTIVE contracts of one service type
     * appears twice. Status is fixed to ACTIVE and APPROVED.
     */
    @Query(value = "SELECT client_code AS clientCode, service_type AS serviceType FROM client_contract WHERE " +
            "client_code in (:clientCodes) AND status in ('ACTIVE','APPROVED')", nativeQuery = true)
    List<Object[]> getServicesAvailedByClients(@Param("clientCodes") List<String> clientCodes);

    /**
     * Keeps active rows in ACTIVE or APPROVED status and returns service type names as strings,
     * not ServiceType values.
     */
    @Query(value = "SELECT DISTINCT(service_type) FROM client_contract WHERE " +
            "client_code = :clientCode and is_active = 1 and status in ('ACTIVE','APPROVED')", nativeQuery = true)
    List<String> getServicesAvailedByClient(@Param("clientCode") final String clientCode);

    /**
     * Adds EXPIRED to the statuses, so a service whose only contracts have expired still appears
     * in the set.
     */
    @Query(value = "SELECT DISTINCT(service_type) FROM client_contract WHERE " +
            "client_code = :clientCode and is_active = 1 and status in ('ACTIVE','APPROVED','EXPIRED')", nativeQuery = true)
    Set<String> getServicesAvailedByClientIncludingPast(@Param("clientCode") final String clientCode);

    /**
     * Substring match on the code: codePattern is wrapped in % on both sides. Any % or _ inside
     * the pattern also acts as a LIKE wildcard.
     */
    @Query("SELECT cc.code FROM ClientContract AS cc WHERE cc.code like CONCAT('%',:codePattern,'%') AND cc.serviceType = :serviceType AND " +
            "cc.isActive = true")
    List<String> findByCodePatternAndServiceType(@Param("codePattern") String codePattern,
                                                 @Param("serviceType") ServiceType serviceType);

    /**
     * Selects the contract in force at the timestamp, meaning activated at or before it and
     * expiring at or after it, with status ACTIVE or EXPIRED. When several qualify, the newest by
     * created_timestamp wins; when none do, the result is null.
     */
    @Query(nativeQuery = true, value = "SELECT client_contract.* from client_contract WHERE client_contract.client_code = :clientCode " +
            "AND client_contract.service_type = :serviceType AND client_contract.status in ('ACTIVE', 'EXPIRED')" +
            "AND client_contract.activation_timestamp <= :timestamp AND client_contract.expiry_timestamp >= :timestamp ORDER BY client_contract.created_timestamp DESC LIMIT 1")
    ClientContract findRecentActiveContractCode(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType
            , @Param("timestamp") Long timestamp);

    /**
     * Returns every active contract for the client, service type and single status, in no set
     * order.
     */
    List<ClientContract> readByClientCodeAndServiceTypeAndStatusAndIsActiveIsTrue
            (String clientCode, ServiceType serviceType, ContractStatus status);

    /**
     * Leaves out the contract whose code is passed, returning the client's other active contracts
     * of that service type and status.
     */
    List<ClientContract> findByClientCodeAndServiceTypeAndCodeNotAndStatusAndIsActiveIsTrue(String clientCode,
                                                                                            ServiceType serviceType, String contractCode,
                                                                                            ContractStatus status);

    /**
     * Only the activation bound is checked. The newest ACTIVE or EXPIRED contract activated by the
     * timestamp is returned even if it expired before then.
     */
    @Query(nativeQuery = true, value = "SELECT client_contract.* from client_contract WHERE client_contract.client_code = :clientCode " +
            "AND client_contract.service_type = :serviceType AND client_contract.status in ('ACTIVE', 'EXPIRED') " +
            "AND client_contract.activation_timestamp <= :timestamp ORDER BY client_contract.created_timestamp DESC LIMIT 1")
    ClientContract findLastActiveContractBeforeTimestamp(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType
            , @Param("timestamp") Long timestamp);


	/**
	 * Newest ACTIVE or EXPIRED contract in force at the timestamp whose active CN_MOVEMENT_TYPE attribute matches.
	 */
	@Transactional(readOnly = true)
	@Query(nativeQuery = true, value = "SELECT * from client_contract cc left join client_contract_attribute cca on cc.id = cca.client_contract_id " +
			"WHERE cc.client_code = :clientCode " +
			"AND cc.service_type = :serviceType AND cc.status in ('ACTIVE', 'EXPIRED')" +
			"AND cc.activation_timestamp <= :timestamp AND cc.expiry_timestamp >= :timestamp " +
			"AND cca.name='CN_MOVEMENT_TYPE' and cca.value=:cnMovementType and cca.is_active=1 " +
			"ORDER BY cc.created_timestamp DESC LIMIT 1")
	ClientContract readRecentActiveCorporateContract(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType,
	                                                 @Param("cnMovementType") String cnMovementType, @Param("timestamp") Long timestamp);

	/**
	 * ACTIVE or EXPIRED contracts in force at the timestamp whose active RETAIL_TYPE attribute matches, newest first.
	 */
	@Transactional(readOnly = true)
	@Query(nativeQuery = true, value = "SELECT * from client_contract cc left join client_contract_attribute cca on cc.id = cca.client_contract_id " +
			"WHERE cc.client_code = :clientCode " +
			"AND cc.service_type = :serviceType AND cc.status in ('ACTIVE', 'EXPIRED')" +
			"AND cc.activation_timestamp <= :timestamp AND cc.expiry_timestamp >= :timestamp " +
			"AND cca.name='RETAIL_TYPE' and cca.value=:retailType and cca.is_active=1 " +
			"ORDER BY cc.created_timestamp DESC")
	List<ClientContract> readRecentActiveRetailContract(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType,
	                                                    @Param("retailType") String retailType, @Param("timestamp") Long timestamp);


	/**
	 * Ties each contract to the ledger rows where it moved to ACTIVE and sorts by when that
	 * happened, so the most recently activated contract comes first. The WHERE filters on eal make
	 * the left join act as an inner join. Contracts with no such ledger row are left out, and a
	 * contract with several such rows appears once per row.
	 */
	@Query(nativeQuery = true, value = "SELECT cc.* from client_contract cc " +
			"left join entity_action_ledger eal on cc.code = eal.entity_code " +
			"WHERE cc.status in ('ACTIVE','EXPIRED') AND cc.client_code = :clientCode AND cc.service_type = :serviceType AND cc.is_active = true " +
			"AND eal.entity_type = 'CONTRACT' AND eal.to_state_code = 'ACTIVE' " +
			"ORDER BY eal.created_timestamp DESC")
	List<ClientContract> findLatestActiveContractCode(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType);

	/**
	 * ACTIVE or EXPIRED contracts with an activation ledger entry whose active CN_MOVEMENT_TYPE attribute matches.
	 */
	@Query(nativeQuery = true, value = "SELECT cc.* from client_contract cc " +
			"left join entity_action_ledger eal on cc.code = eal.entity_code " +
			"left join client_contract_attribute cca on cc.id = cca.client_contract_id " +
			"WHERE cc.status in ('ACTIVE','EXPIRED') AND cc.client_code = :clientCode AND cc.service_type = :serviceType AND cc.is_active = true " +
			"AND eal.entity_type = 'CONTRACT' AND eal.to_state_code = 'ACTIVE' " +
			"AND cca.name='CN_MOVEMENT_TYPE' AND cca.value=:cnMovementType AND cca.is_active=1 " +
			"ORDER BY eal.created_timestamp DESC")
	List<ClientContract> findLatestActiveCorporateContractCode(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType,
	                                                           @Param("cnMovementType") String cnMovementType);

	/**
	 * ACTIVE or EXPIRED contracts with an activation ledger entry whose active RETAIL_TYPE attribute matches.
	 */
	@Query(nativeQuery = true, value = "SELECT cc.* from client_contract cc " +
			"left join entity_action_ledger eal on cc.code = eal.entity_code " +
			"left join client_contract_attribute cca on cc.id = cca.client_contract_id " +
			"WHERE cc.status in ('ACTIVE','EXPIRED') AND cc.client_code = :clientCode AND cc.service_type = :serviceType AND cc.is_active = true " +
			"AND eal.entity_type = 'CONTRACT' AND eal.to_state_code = 'ACTIVE' " +
			"AND cca.name='RETAIL_TYPE' AND cca.value=:retailType AND cca.is_active=1 " +
			"ORDER BY eal.created_timestamp DESC")
	List<ClientContract> findLatestActiveRetailContractCode(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType, @Param("retailType") String retailType);


    /**
     * Status is fixed to one value. A client missing from the result has no active contract of
     * that service type and status.
     */
    List<ClientContract> findByClientCodeInAndServiceTypeAndStatusAndIsActiveIsTrue(List<String> clients, ServiceType serviceType,
                                                                                    ContractStatus status);

    /**
     * The single string argument is matched against clientCode, and the list gives the allowed
     * statuses.
     */
    List<ClientContract> findByClientCodeAndServiceTypeAndStatusInAndIsActiveIsTrue(String fecilityCodes, ServiceType serviceType, List<ContractStatus> FTL_stauses);

    /**
     * Neither this method nor the list variant below filters on isActive, so inactive contracts in
     * the statuses are returned too.
     */
    List<ClientContract> findByClientCodeAndStatusIn(String clientCode, List<ContractStatus> asList);

    List<ClientContract> findByClientCodeInAndStatusIn(List<String> clientCode, List<ContractStatus> asList);

    /**
     * Ids that are absent or inactive are dropped, so the size and order of the result need not
     * match the input.
     */
    List<ClientContract> findByIdInAndIsActiveIsTrue(List<Long> ids);

    /**
     * Returns codes across all clients and applies no isActive filter.
     */
    @Query(value = "SELECT cc.code FROM ClientContract AS cc WHERE cc.status in :statuses AND cc.serviceType = :serviceType")
    List<String> findActiveCodesByStatusInAndServiceType(@Param("statuses") List<ContractStatus> statuses,
                                                         @Param("serviceType") ServiceType serviceType);

    /** Returns the IDs of a client's active contracts with the given statuses and service type */
    @Query(value = "SELECT cc.id FROM ClientContract AS cc WHERE cc.status in :statuses AND cc.serviceType = :serviceType AND " +
            "cc.clientCode = :clientCode AND isActive is true")
    List<BigInteger> findIdByClientCodeAndStatusInAndServiceTypeAndIsActiveIsTrue(@Param("clientCode") String clientCode,
                                                                                  @Param("statuses") List<ContractStatus> statuses,
                                                                                  @Param("serviceType") ServiceType serviceType);




    /**
     * Same selection as findRecentActiveContractCode, run in a read-only transaction.
     */
    @Transactional(readOnly = true)
    @Query(nativeQuery = true, value = "SELECT client_contract.* from client_contract WHERE client_contract.client_code = :clientCode " +
            "AND client_contract.service_type = :serviceType " +
            "AND client_contract.activation_timestamp <= :timestamp AND client_contract.expiry_timestamp >= :timestamp " +
            "AND client_contract.status in ('ACTIVE','EXPIRED')" +
            "ORDER BY client_contract.created_timestamp DESC LIMIT 1")
    ClientContract readRecentActiveContractCodeV2(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType
            , @Param("timestamp") Long timestamp);

    /**
     * Derived query applying IN filters on all three lists, with no isActive check.
     */
    List<ClientContract> findByClientCodeInAndServiceTypeInAndStatusIn(
            @Param("clientCodes") List<String> clientCode,
            @Param("serviceTypes") List<ServiceType> serviceTypes,
            @Param("statuses") List<ContractStatus> statuses
    );

    /**
     * Uses the same overlap test as the JPQL overlap finder, with the window given as Long values.
     * It also requires an active RETAIL_TYPE attribute equal to retailType, and because that
     * filter sits in WHERE, contracts lacking the attribute are dropped.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM client_contract cc " +
            "LEFT JOIN client_contract_attribute cca ON cc.id = cca.client_contract_id " +
            "WHERE cc.status IN ( :statuses ) AND cc.client_code = :clientCode AND cc.service_type = :serviceType AND " +
            "cc.is_active = true AND " +
            "( cc.activation_timestamp BETWEEN :from AND :to OR " +
            "cc.expiry_timestamp BETWEEN :from AND :to OR " +
            "(cc.expiry_timestamp >= :to AND cc.activation_timestamp <= :from)) " +
            "AND cca.name='RETAIL_TYPE' and cca.value=:retailType and cca.is_active=1")
    List<ClientContract> findRetailOverlappingContracts(@Param("clientCode") String clientCode,
                                                        @Param("serviceType") String serviceType,
                                                        @Param("statuses") List<String> statuses,
                                                        @Param("from") Long from,
                                                        @Param("to") Long to,
                                                        @Param("retailType") String retailType);

    /**
     * Corporate counterpart of the retail overlap query, matching the active CN_MOVEMENT_TYPE
     * attribute instead.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM client_contract cc " +
            "LEFT JOIN client_contract_attribute cca ON cc.id = cca.client_contract_id " +
            "WHERE cc.status IN ( :statuses ) AND cc.client_code = :clientCode AND cc.service_type = :serviceType AND " +
            "cc.is_active = true AND " +
            "( cc.activation_timestamp BETWEEN :from AND :to OR " +
            "cc.expiry_timestamp BETWEEN :from AND :to OR " +
            "(cc.expiry_timestamp >= :to AND cc.activation_timestamp <= :from)) " +
            "AND cca.name='CN_MOVEMENT_TYPE' and cca.value=:cnMovementType and cca.is_active=1")
    List<ClientContract> findCorporateOverlappingContracts(@Param("clientCode") String clientCode,
                                                           @Param("serviceType") String serviceType,
                                                           @Param("statuses") List<String> statuses,
                                                           @Param("from") Long from,
                                                           @Param("to") Long to,
                                                           @Param("cnMovementType") String cnMovementType);

    /**
     * Pages through contracts of one service type regardless of isActive. The Pageable sets the
     * page size and any sort.
     */
    List<ClientContract> findByServiceType(ServiceType localPu, Pageable pageable);


    /**
     * Returns the newest active contract matching all four values, or null. The First keyword
     * limits the result to one row.
     */
    @Transactional(readOnly = true)
    ClientContract readFirstByClientCodeAndServiceTypeAndStatusAndServiceReferenceAndIsActiveIsTrueOrderByCreatedTimestampDesc(String clientCode, ServiceType packageService, ContractStatus activeOrApproved, String serviceReference);

    /**
     * Requires an active mm_contract_relation row for the contract code with the given zoomMmCode.
     * No time bound applies, and the newest match by created_timestamp is returned.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM client_contract cc " +
            "LEFT JOIN mm_contract_relation mcr ON cc.code = mcr.contract_code " +
            "WHERE cc.client_code = :clientCode AND cc.service_type = :serviceType " +
            "AND cc.status = :status AND cc.reference = :reference " +
            "AND cc.is_active = true " +
            "AND mcr.zoom_mm_code = :zoomMmCode AND mcr.is_active = 1 " +
            "ORDER BY cc.created_timestamp DESC LIMIT 1")
    ClientContract readContractWithReferenceAndStatusAndMicromarket(@Param("clientCode") String clientCode,
                                                             @Param("serviceType") String serviceType,
                                                             @Param("status") String status,
                                                             @Param("reference") String reference,
                                                             @Param("zoomMmCode") String zoomMmCode);

    /**
     * Works like the in-force lookup but also matches on reference, accepts any of several
     * statuses, and requires is_active.
     */
    @Transactional(readOnly = true)
    @Query(nativeQuery = true, value = "SELECT * "
            + "from client_contract cc "
            + " WHERE cc.client_code = :clientCode AND cc.service_type = :serviceType "
            + "AND cc.reference = :reference "
            + "AND cc.status in (:statuses)"
            + " AND cc.activation_timestamp <= :timestamp AND cc.expiry_timestamp >= :timestamp "
            + "AND cc.is_active = true "
            + "ORDER BY cc.created_timestamp DESC LIMIT 1")
    ClientContract readByClientCodeAndServiceTypeAndStatusAndReferenceAndActiveAt(
            @Param("clientCode") String clientCode, @Param("serviceType") String serviceType,
            @Param("statuses") List<String> statuses, @Param("reference") String reference,
            @Param("timestamp") Long timestamp);

    /**
     * ExpiryTimestampGreaterThanEqual keeps contracts not yet expired at the timestamp, including
     * ones not yet activated. Results come newest first.
     */
    @Transactional(readOnly = true)
    List<ClientContract> readByClientCodeAndServiceTypeAndStatusInAndServiceReferenceInAndExpiryTimestampGreaterThanEqualOrderByCreatedTimestampDesc(
            String clientCode, ServiceType serviceType, Collection<ContractStatus> statusCollection,
            Collection<String> references, DateTime timestamp);

    /**
     * Combines the in-force time check with the micromarket relation check and returns at most the
     * newest match.
     */
    @Transactional(readOnly = true)
    @Query(nativeQuery = true, value = "SELECT * "
            + "from client_contract cc "
            + "LEFT JOIN mm_contract_relation mcr ON cc.code = mcr.contract_code "
            + "WHERE cc.client_code = :clientCode AND cc.service_type = :serviceType "
            + "AND cc.reference = :reference "
            + "AND cc.status in (:statuses)"
            + " AND cc.activation_timestamp <= :timestamp AND cc.expiry_timestamp >= :timestamp "
            + "AND cc.is_active = true "
            + "AND mcr.zoom_mm_code = :zoomMmCode AND mcr.is_active = 1 "
            + "ORDER BY cc.created_timestamp DESC LIMIT 1")
    ClientContract readRetailContractWithReferenceAndStatusAndMicromarket(@Param("clientCode") String clientCode,
                                                                           @Param("serviceType") String serviceType,
                                                                           @Param("statuses") List<String> statuses,
                                                                           @Param("reference") String reference,
                                                                           @Param("zoomMmCode") String zoomMmCode,
                                                                           @Param("timestamp") Long timestamp);

    /**
     * Bulk form for several references. Only expiry is bounded, so contracts starting after the
     * timestamp also match, and every hit is returned newest first instead of one.
     */
    @Transactional(readOnly = true)
    @Query(nativeQuery = true, value = "SELECT * "
            + "FROM client_contract cc "
            + "LEFT JOIN mm_contract_relation mcr ON cc.code = mcr.contract_code "
            + "WHERE cc.client_code = :clientCode AND cc.service_type = :serviceType "
            + "AND cc.reference in (:references) "
            + "AND cc.status in (:statuses)"
            + " AND cc.expiry_timestamp >= :timestamp "
            + "AND cc.is_active = true "
            + "AND mcr.zoom_mm_code = :zoomMmCode AND mcr.is_active = 1 "
            + "ORDER BY cc.created_timestamp DESC")
    List<ClientContract> readBulkRetailContractsWithReferenceInAndStatusAndMicromarket(@Param("clientCode") String clientCode,
                                                                                       @Param("serviceType") String serviceType,
                                                                                       @Param("statuses") Collection<String> statuses,
                                                                                       @Param("references") Collection<String> references,
                                                                                       @Param("zoomMmCode") String zoomMmCode,
                                                                                       @Param("timestamp") Long timestamp);

	/**
	 * Ordering by id gives each page a fixed slice while the data is unchanged, so callers can
	 * walk all active contracts page by page.
	 */
	List<ClientContract> findByIsActiveIsTrueOrderByIdAsc(Pageable pageable);

	/**
	 * Returns active contracts of one client in one status for any of the listed service types.
	 */
	List<ClientContract> findByClientCodeAndStatusAndServiceTypeInAndIsActiveIsTrue(String clientCode, ContractStatus status, List<ServiceType> serviceTypes);

	/**
	 * Same selection as the readFirst method above, without the read-only transaction.
	 */
	ClientContract findFirstByClientCodeAndServiceTypeAndStatusAndServiceReferenceAndIsActiveIsTrueOrderByCreatedTimestampDesc(String clientCode, ServiceType localPu, ContractStatus active, String serviceReference);
}
