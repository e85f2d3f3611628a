/*
 * Once a day, asks the client notification service to send pending-action reminders for two
 * turnaround thresholds, TAT1 then TAT2, both measured against one timestamp taken at the start of
 * the run.
 */
package com.dortavik.cms.schedule;

import com.dortavik.cms.service.notification.ClientNotificationService;
import com.dortavik.cms.utils.Constants;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClientTaskSchedule {

  private static final Logger log = LoggerFactory.getLogger(ClientTaskSchedule.class);

  @Autowired
  private ClientNotificationService clientNotificationService;

  /**
   * fixedRate counts 86400000 ms, 24 hours, from the start of each run rather than from its end.
   */
  @Scheduled(fixedRate = 86400000)
  public void sendEscalationEmail() {
    DateTime currentTimestamp = DateTime.now();
    log.info("Entering sendFirstEscalationEmail(Client) scheduler at {}", currentTimestamp);
    clientNotificationService.notifyClientActionPending(Constants.TAT1, currentTimestamp);
    clientNotificationService.notifyClientActionPending(Constants.TAT2, currentTimestamp);
  }
}
