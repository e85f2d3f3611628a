/*
 * Declares how a super token is fetched, how LDAP users are searched by pattern, and how the user
 * session is reset.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.UserDTO;

import java.util.List;

public interface SSOSuperTokenFetcherService {

  String getSuperToken();

  List<UserDTO> getLdapUsers(String pattern);

  void resetUserSession();
}
