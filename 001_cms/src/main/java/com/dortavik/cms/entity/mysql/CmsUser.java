package com.dortavik.cms.entity.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user who signed in to the service, kept to find names and mail addresses by id.
 */
@Getter
@Setter
@Entity
@Table(name = "cms_user")
public class CmsUser {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "first_name")
  private String firstName;

  @Column(name = "last_name")
  private String lastName;

  @Column(name = "contact_number")
  private String contactNumber;

  @Column(name = "email")
  private String email;
}
