// Stand-in for the maker's finance library: sends a prepared mail through the notification client.
package com.dortavik.finance.service.abstracts;

import com.dortavik.notification.client.service.NotificationService;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailService {

  private static final Logger log = LoggerFactory.getLogger(EmailService.class);
  private static final String CLIENT_CODE = "CMS";

  @Autowired
  private NotificationService notificationService;

  public SendEmailResponse send(SendEmailRequest request) {
    if (request.getClientCode() == null) {
      request.setClientCode(CLIENT_CODE);
    }
    SendEmailResponse response = notificationService.send(request);
    log.info("Mail '{}' to {}: {}", request.getSubject(), request.getTo(), response);
    return response;
  }
}
