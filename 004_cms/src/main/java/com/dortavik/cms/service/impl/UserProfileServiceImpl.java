/*
 * Ties the session user from UserContext to a CmsUser record, looked up by email and created on
 * first sight.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.entity.mysql.CmsUser;
import com.dortavik.cms.repository.mysql.CmsUserRepository;
import com.dortavik.cms.service.UserProfileService;
import com.dortavik.finance.context.UserContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserProfileServiceImpl implements UserProfileService {

  @Autowired
  private CmsUserRepository cmsUserRepository;

  /**
   * An existing record is returned as stored. Changed names or contact number in the context are
   * not written back. Only an unknown email leads to a save.
   */
  @Override
  public CmsUser persistSessionUserDetails() {
    CmsUser cmsUser = getCmsUserByEmail(UserContext.current().getEmail());
    if (null == cmsUser) {
      cmsUser = new CmsUser();
      cmsUser.setEmail(UserContext.current().getEmail());
      cmsUser.setFirstName(UserContext.current().getFirstName());
      cmsUser.setLastName(UserContext.current().getLastName());
      cmsUser.setContactNumber(UserContext.current().getContactNumber());
      return cmsUserRepository.save(cmsUser);
    } else
      return cmsUser;
  }

  @Override
  public CmsUser getCmsUserByEmail(String email) {
    return cmsUserRepository.findByEmail(email);
  }

  @Override
  public CmsUser getCmsUserById(Long id) {
    return cmsUserRepository.findDistinctById(id);
  }

  /**
   * Returns null when no user has that email.
   */
  @Override
  public Long getCmsUserIsByEmail(String email) {
    CmsUser cmsUser = getCmsUserByEmail(email);
    return null != cmsUser ? cmsUser.getId() : null;
  }

  /**
   * Can insert a user record as a side effect, because it goes through persistSessionUserDetails.
   */
  @Override
  public Long getCurrentCmsUserId() {
    CmsUser currentCmsUser = persistSessionUserDetails();
    return null != currentCmsUser ? currentCmsUser.getId() : null;
  }
}
