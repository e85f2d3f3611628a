/*
 * Defines the lookup contract for users and their emails by user type, and for users under a
 * sub-department.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.enums.UserType;

import java.util.List;
import java.util.Set;

public interface IUserManagementClient {
  Set<UserDTO> getUserListByType(UserType type);

  /**
   * Returns a Set, so an email address that occurs more than once appears a single time.
   */
  Set<String> getUserEmailsByType(UserType type);

  List<UserDTO> getDortavikFinanceUsers(String subDepartment);
}
