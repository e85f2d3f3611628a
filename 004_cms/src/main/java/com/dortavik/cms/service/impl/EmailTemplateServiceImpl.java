/*
 * Looks up an email template by code in the MySQL repository and converts it to an
 * EmailTemplateDTO, returning null when no template matches. The sender address comes from
 * configuration rather than from the stored template, so every template returned shares one
 * from-address.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.entity.mysql.EmailTemplate;
import com.dortavik.cms.repository.mysql.EmailTemplateRepository;
import com.dortavik.cms.service.EmailTemplateService;
import com.dortavik.finance.dto.EmailTemplateDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EmailTemplateServiceImpl implements EmailTemplateService{

  private static final Logger log = LoggerFactory.getLogger(EmailTemplateServiceImpl.class);

  @Value("${notifications.from.email}")
  private String notificationFromEmail;

  @Autowired
  private EmailTemplateRepository emailTemplateRepository;

  @Override
  public EmailTemplateDTO getByCode(String code) {
    return convertTo(emailTemplateRepository.findByCode(code));
  }

  private EmailTemplateDTO convertTo(EmailTemplate source) {
    if (source != null) {
      // Body, subject, reply-to list and code come from the stored row, while fromEmail is the
      // configured notification address.
      return EmailTemplateDTO.builder()
          .body(source.getBody())
          .fromEmail(notificationFromEmail)
          .subject(source.getSubject())
          .replyToEmailList(source.getReplyToEmailList())
          .templateCode(source.getCode())
          .build();
    } else {
      return null;
    }
  }

}
