/*
 * Declares CmsUser lookup by email or id, id lookup by email, and persisting the session user's
 * details.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.entity.mysql.CmsUser;

public interface UserProfileService {

  CmsUser persistSessionUserDetails();

  CmsUser getCmsUserByEmail(String email);

  CmsUser getCmsUserById(Long id);

  Long getCmsUserIsByEmail(String email);

  Long getCurrentCmsUserId();
}
