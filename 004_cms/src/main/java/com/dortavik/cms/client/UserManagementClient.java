/*
 * Declares a Feign client for the user-management service. Seven methods call the same GET
 * endpoint, users-under-sd, with the same four query parameters. Since the HTTP request depends
 * only on the arguments, the method names alone do not choose which users come back. Every result
 * uses the Response type nested in UserManagementClientImpl, so this interface depends on that
 * class.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.cms.client.impl.UserManagementClientImpl;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base address comes from the user.management.feign.url property.
 */
@Component
@FeignClient(
    name = "usermanagement",
    url = "#{'${user.management.feign.url}'}",
    fallback = FeignClientFallback.class,
    configuration = AuthorizationFeignClientConfig.class)
public interface UserManagementClient {
  /**
   * Sends business unit, department, sub-department and specific department as query parameters.
   * The caller's values decide which users the service returns.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getBD1Users(
      @RequestParam("businessUnit") String businessUnit,
      @RequestParam("department") String department,
      @RequestParam("subDepartment") String subDepartment,
      @RequestParam("specificDepartment") String specificDepartment);

  /**
   * This request is the same as getBD1Users, so only the arguments the caller passes make its
   * result differ.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getBD2Users(
      @RequestParam("businessUnit") String businessUnit,
      @RequestParam("department") String department,
      @RequestParam("subDepartment") String subDepartment,
      @RequestParam("specificDepartment") String specificDepartment);

  /**
   * Hits the same endpoint with the same four parameters as the other lookups.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getBD3Users(
      @RequestParam("businessUnit") String businessUnit,
      @RequestParam("department") String department,
      @RequestParam("subDepartment") String subDepartment,
      @RequestParam("specificDepartment") String specificDepartment);

  /**
   * The call is identical to the other lookups apart from the arguments the caller passes.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getBD4Users(
      @RequestParam("businessUnit") String businessUnit,
      @RequestParam("department") String department,
      @RequestParam("subDepartment") String subDepartment,
      @RequestParam("specificDepartment") String specificDepartment);

  /**
   * Uses the same users-under-sd endpoint, and the four caller-supplied values select the group.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getCFOUsers(
          @RequestParam("businessUnit") String businessUnit,
          @RequestParam("department") String department,
          @RequestParam("subDepartment") String subDepartment,
          @RequestParam("specificDepartment") String specificDepartment);

  /**
   * Sends the same four query parameters to the same path as every other method in this interface.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getFinanceVPUsers(
      @RequestParam("businessUnit") String businessUnit,
      @RequestParam("department") String department,
      @RequestParam("subDepartment") String subDepartment,
      @RequestParam("specificDepartment") String specificDepartment);

  /**
   * Uses the same endpoint and parameters as the other lookups, and the filter values come
   * entirely from the caller.
   */
  @RequestMapping(value = "/api/v1/users-under-sd", method = RequestMethod.GET)
  UserManagementClientImpl.Response<List<UserDTO>> getFinanceManagerUsers(
      @RequestParam("businessUnit") String businessUnit,
      @RequestParam("department") String department,
      @RequestParam("subDepartment") String subDepartment,
      @RequestParam("specificDepartment") String specificDepartment);
}
