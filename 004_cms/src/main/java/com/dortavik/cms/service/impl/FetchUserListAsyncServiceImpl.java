/*
 * Fetches a user list asynchronously: the method runs on Spring's async executor when called
 * through the bean proxy, performs a GET through the injected REST client, unwraps the list from a
 * Response envelope, and hands it back as a completed Future.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.client.ICMSRestClient;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.service.FetchUserListAsyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

@Service
public class FetchUserListAsyncServiceImpl implements FetchUserListAsyncService {

	
	private static final Logger log = LoggerFactory.getLogger(FetchUserListAsyncServiceImpl.class);
	
	@Autowired
	private ICMSRestClient cmsRestClient;
	
	@Async
	@Override
    public Future<List<UserDTO>> getUserListByCallingUserManagement(String url, HttpHeaders headers) {
		log.info("Executing url : {} for fetching users",url);
		ParameterizedTypeReference<Response<List<UserDTO>>> responseType =
	            new ParameterizedTypeReference<Response<List<UserDTO>>>() {};
	        ResponseEntity<Response<List<UserDTO>>> response =
	            cmsRestClient.executeGet(url, headers, responseType, false);

	    List<UserDTO> userList = new ArrayList<>(response.getBody().getResponse());
		return new AsyncResult<List<UserDTO>>(userList);
    }
	
	
	/**
	 * Generic wrapper the GET response is deserialized into; here T is List<UserDTO>, and status
	 * and errorMessage are carried but not read.
	 */
	@Getter @Setter @NoArgsConstructor @AllArgsConstructor @ToString
	public static class Response<T> {
		private T response;
		private String status;
		private String errorMessage;
	}
	
}
