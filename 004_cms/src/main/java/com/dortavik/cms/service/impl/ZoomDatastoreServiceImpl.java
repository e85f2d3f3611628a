/*
 * Fetches external serviceability details from the zoom datastore in one POST that carries the
 * whole request list, and returns the payload map keyed by request DTO. buildHeaders attaches the
 * SSO token from the cache factory on every call. The response envelope is unwrapped only when it
 * is present and not marked FAILURE. Any failure, including those two checks, reaches the caller
 * as one generic CMSException, with the details only in the error log.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomDatastoreService;
import com.dortavik.zoom.datastore.client.dto.request.ExternalServiceabilityRequestDto;
import com.dortavik.zoom.datastore.client.dto.response.ExternalServiceabilityResponseDto;
import com.dortavik.zoom.datastore.enums.DatastoreRetryRestRequest;
import com.dortavik.zoom.util.rest.dto.Response;
import com.dortavik.zoom.util.rest.enums.ResponseStatus;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Lombok generates a constructor that injects the final fields; the non-final base URL is filled
 * separately by field injection from the property.
 */
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ZoomDatastoreServiceImpl implements ZoomDatastoreService {

    private static final Logger log = LoggerFactory.getLogger(ZoomDatastoreServiceImpl.class);

    @Value("${zoom.datastore.base.url}")
    private String zoomDatastoreBaseUrl;

    private final RestTemplate restTemplate;

    private final ICacheFactory cacheFactory;

    @Override
    public Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto> getExternalServiceability (List<ExternalServiceabilityRequestDto> externalServiceabilityRequestDto) {

        // The property supplies the base and the enum supplies the path; they are joined with no
        // separator added.
        String apiUrl = zoomDatastoreBaseUrl + DatastoreRetryRestRequest.GET_EXTERNAL_SERVICEABILITY.getEndpoint();
        log.info("Requesting to datastore with request {} ", externalServiceabilityRequestDto);
        HttpEntity<List<ExternalServiceabilityRequestDto>> httpEntity = new HttpEntity<>(externalServiceabilityRequestDto, buildHeaders());

        try {
            // The type token keeps the generic Response and Map types, so the JSON body is mapped
            // into the envelope and typed DTOs rather than raw maps.
            ResponseEntity<Response<Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto>>> responseEntity = restTemplate.exchange(apiUrl, HttpMethod.POST, httpEntity, new ParameterizedTypeReference<Response<Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto>>>() {});

            Response<Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto>> response = responseEntity.getBody();

            log.info("Response for request with body {} is {} ", externalServiceabilityRequestDto, response);
            if (Objects.isNull(response)) {
                throw new CMSException("No Response from Datastore.");
            }

            // These CMSExceptions are thrown inside the try, so the catch below replaces their
            // messages with the generic one.
            if (response.getStatus() == ResponseStatus.FAILURE) {
                throw new CMSException(response.getErrorMessage());
            }
            return response.getPayload();

        } catch (Exception exception) {

            log.error("Unable to fetch details from zoom datastore. Exception: {}", ExceptionUtils.getFullStackTrace(exception));
            throw new CMSException("Exception occurred while fetching serviceability details from zoom datastore.");
        }
    }

    private HttpHeaders buildHeaders() {
        // The token is read on each call, so whatever the cache holds at call time is sent,
        // unchanged, as the Authorization value.
        String authBearerToken = cacheFactory.getSsoToken();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.AUTHORIZATION, authBearerToken);
        httpHeaders.set("Content-type", MediaType.APPLICATION_JSON_VALUE);
        return httpHeaders;
    }
}
