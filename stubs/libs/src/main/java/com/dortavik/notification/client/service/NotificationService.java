// Stand-in for the notification library: client that hands mails to the notification service over HTTP.
package com.dortavik.notification.client.service;

import com.dortavik.notification.common.enums.ResponseStatusEnum;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * POSTs each mail as JSON to ${notification.url}/api/v1/email/send (the path of the service's own
 * NotificationClient, header X-User-Agent "CMS") and returns the SendEmailResponse it answers with.
 */
@Service
public class NotificationService {

  private final RestTemplate restTemplate = new RestTemplate();

  @Value("${notification.url}")
  private String notificationUrl;

  public SendEmailResponse send(SendEmailRequest request) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set("X-User-Agent", "CMS");
    try {
      ResponseEntity<JsonNode> answer = restTemplate.postForEntity(
          notificationUrl + "/api/v1/email/send", new HttpEntity<>(request, headers), JsonNode.class);
      JsonNode body = answer.getBody();
      JsonNode response = body == null ? null : body.has("response") ? body.get("response") : body;
      if (response == null || !response.hasNonNull("code")) {
        String error = body == null ? null : body.path("errorMessage").asText(null);
        return new SendEmailResponse(answer.getStatusCodeValue(), error);
      }
      return new SendEmailResponse(response.get("code").asInt(),
          response.path("message").asText(null));
    } catch (HttpStatusCodeException e) {
      return new SendEmailResponse(e.getRawStatusCode(), e.getResponseBodyAsString());
    } catch (RuntimeException e) {
      return new SendEmailResponse(ResponseStatusEnum.FAILURE.getCode(), e.getMessage());
    }
  }
}
