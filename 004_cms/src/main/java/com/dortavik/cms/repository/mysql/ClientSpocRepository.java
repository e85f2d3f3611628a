/*
 * Reads client SPOC rows through Spring Data, either by derived queries or by native SQL that
 * first resolves the active client with a given code and then filters that client's active SPOCs.
 * Native methods take type and service type as strings, while the batch read takes enum sets.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientSpoc;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ClientSpocRepository extends CrudRepository<ClientSpoc, Long> {

	List<ClientSpoc> findByIsActiveIsTrue();

	/**
	 * Lowest level wins because rows are sorted by level ascending and cut to one, so ties on
	 * level give no fixed choice. If no active client has the code, the subquery yields NULL and
	 * null is returned.
	 */
	@Query(value = "select * from client_spoc where client_id = (select id from client where code = :clientCode and is_active = 1) and type = :spocType and service_type = :serviceType and is_active = 1 order by level asc limit 1", nativeQuery = true)
	ClientSpoc fetchFirstSpocByService(@Param("clientCode") String clientCode, @Param("serviceType") String serviceType, @Param("spocType") String spocType);
	
	/**
	 * Same lookup as above without the service type filter.
	 */
	@Query(value = "select * from client_spoc where client_id = (select id from client where code = :clientCode and is_active = 1) and type = :spocType and is_active = 1 order by level asc limit 1", nativeQuery = true)
	ClientSpoc fetchFirstSpoc(@Param("clientCode") String clientCode, @Param("spocType") String spocType);

	@Transactional(readOnly = true)
	List<ClientSpoc> readByClientIn(List<Client> client);

	/**
	 * There is no limit here, so more than one matching row makes Spring Data throw instead of
	 * returning one.
	 */
	@Query(value = "select * from client_spoc where client_id = (select id from client where code = :clientCode and is_active = 1) and type = :spocType and service_type = :serviceType and level = :level and is_active = 1", nativeQuery = true)
	ClientSpoc fetchSpocByClientCodeAndTypeAndServiceTypeAndLevel(@Param("clientCode") String clientCode, @Param("spocType") String type, @Param("serviceType") String serviceType, @Param("level") Integer level);

	@Transactional(readOnly = true)
	List<ClientSpoc> readByClientIdInAndServiceTypeInAndTypeInAndLevelInAndIsActiveIsTrue(Set<Long> clientIds, Set<ServiceType> types, Set<ClientSpocType> requestedType, Set<Integer> levels);
}
