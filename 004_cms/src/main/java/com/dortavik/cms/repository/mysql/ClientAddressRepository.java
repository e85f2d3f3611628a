/*
 * Spring Data JPA repository for ClientAddress rows, with one read-only query that loads the
 * addresses of several clients at once.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ClientAddressRepository extends JpaRepository<ClientAddress, Long> {

	@Transactional(readOnly = true)
	List<ClientAddress> readByClientIn(List<Client> clients);
}
