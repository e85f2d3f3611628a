/*
 * Declares one lookup of email addresses for an SSOPermissionGroup role.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.SSOPermissionGroup;

import java.util.List;

public interface SSOWrapperService {
  List<String> fetchEmailsByRole(SSOPermissionGroup role);
}
