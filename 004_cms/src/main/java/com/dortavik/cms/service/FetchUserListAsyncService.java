/*
 * Declares an asynchronous user lookup that takes a query and HTTP headers and returns a Future
 * holding user DTOs.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.UserDTO;

import java.util.List;
import java.util.concurrent.Future;

import org.springframework.http.HttpHeaders;

public interface FetchUserListAsyncService {

  Future<List<UserDTO>> getUserListByCallingUserManagement(String query, HttpHeaders headers);
}
