package com.dortavik.cms.controller;

import com.dortavik.cms.client.IUserManagementClient;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.enums.UserType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.SSOSuperTokenFetcherService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/cms")
public class UserProfileController {

  private static final Logger log = LoggerFactory.getLogger(UserProfileController.class);
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private IUserManagementClient userManagementClient;

  @Autowired
  private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;

  /**
   * This Api for get user context of logged in user
   *
   * @return UserContext Response with the user details for particular user .
   */
  @RequestMapping(value = "/user", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<UserContext> getUserContext() {
    UserContext userContext = UserContext.current();
    return new Response<>(userContext);
  }

  /**
   * @param pattern pattern to search in ldap
   * @return {@link Response<List>}
   */

  @RequestMapping(value = "/dortavik-users", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<UserDTO>> getDortavikUsers(@RequestParam(name = "pattern") String pattern) {
    if (pattern.length() < 5) {
      throw new CMSException("Please enter 5 or more characters");
    }


    return new Response<>(ssoSuperTokenFetcherService.getLdapUsers(pattern));
  }

  /**
   * @param pattern pattern to search finance users
   * @return {@link Response<List>}
   */

  @RequestMapping(value = "/dortavik-finance-users", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<UserDTO>> getDortavikFinanceUsers(
      @RequestParam(name = "pattern") String pattern) {
    if (pattern.length() < 3) {
      throw new CMSException("Please enter 3 or more characters");
    }
    return new Response<>(userManagementClient.getDortavikFinanceUsers(pattern));
  }


  /**
   * This Api for get list of BD users
   *
   * @return Response with the set of BD users.
   */
  @Deprecated
  @RequestMapping(value = "/bd-list", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<Set<UserDTO>> getBDUserList() {
    return new Response<>(userManagementClient.getUserListByType(UserType.BD));
  }

  /**
   * This Api for get list of finance manager users
   *
   * @return Response with the set of finance manager users.
   */
  @RequestMapping(value = "/test", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<Set<UserDTO>> test() {
    return new Response<>(userManagementClient.getUserListByType(UserType.FINANCE_MANAGER));
  }

}
