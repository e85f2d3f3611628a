/*
 * Declares a Feign client that sends one email through the notification service. It names no
 * fallback class and no configuration class, so the caller supplies the credential on each call.
 */
package com.dortavik.cms.client;

import com.dortavik.finance.response.Response;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * Uses a plain ${notification.url} placeholder, which resolves to the same property value as the
 * SpEL-wrapped form used elsewhere.
 */
@Component
@FeignClient(name = "notification", url = "${notification.url}")
public interface NotificationClient {
  /**
   * The caller's token is sent in the X-User-Agent header, not in Authorization. The
   * SendEmailRequest is serialized as the POST body.
   */
  @PostMapping("/api/v1/email/send")
  Response<SendEmailResponse> sendEmail(
      @RequestHeader("X-User-Agent") String authenticationToken, @RequestBody SendEmailRequest request);
}
