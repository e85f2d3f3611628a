/*
 * JPA repository for CMS users, looked up by email or by id, each lookup returning one user or
 * null.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.CmsUser;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CmsUserRepository extends JpaRepository<CmsUser, Long> {

  CmsUser findByEmail(String email);

  CmsUser findDistinctById(Long id);
}
