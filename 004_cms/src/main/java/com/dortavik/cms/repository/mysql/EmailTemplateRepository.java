/*
 * JPA repository for email templates, with a single lookup by template code that returns null when
 * none matches.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.EmailTemplate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmailTemplateRepository extends JpaRepository<EmailTemplate, Long> {

  EmailTemplate findByCode(String code);
}
