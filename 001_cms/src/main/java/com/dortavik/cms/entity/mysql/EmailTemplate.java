package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Mail template looked up by code; the body is the mail text with its placeholders.
 */
@Getter
@Setter
@Entity
@Table(name = "email_template")
public class EmailTemplate extends BaseEntity {

  @Column(name = "code", nullable = false)
  private String code;

  @Column(name = "subject")
  private String subject;

  @Column(name = "body")
  private String body;

  @Column(name = "reply_to_email_list")
  private String replyToEmailList;

  @Column(name = "from_email")
  private String fromEmail;
}
