/*
 * Filters outgoing emails and queues them for sending. notifyAsync applies property-driven
 * switches (a global on/off, redirecting to the dev team, adding BCC), drops To and CC addresses
 * that fail a pattern, and submits a NotificationSender task to an executor picked by the caller's
 * class name. The task calls the inherited sendEmail on the worker thread, so a delivery failure
 * is only logged and never reaches the caller.
 */
package com.dortavik.cms.service.notification.impl;

import com.dortavik.cms.service.notification.NotificationSenderService;
import com.dortavik.finance.concurrent.ContextAwareExecutorFactory;
import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.service.AbstractNotificationService;
import com.dortavik.notification.client.service.NotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class NotificationSenderServiceImpl extends AbstractNotificationService
  implements NotificationSenderService {

  /**
   * Supplies executors by name, so each calling class gets the executor registered under its class
   * name.
   */
  @Autowired
  private ContextAwareExecutorFactory executorFactory;
  /**
   * When true, both the To and CC lists are replaced by the dev team addresses.
   */
  @Value("${dev.team.notifications.enabled}")
  private boolean devTeamNotificationsEnabled;
  @Value("${bcc.emails.enabled}")
  private boolean bccEmailsEnabled;
  /**
   * Master switch: when false, notifyAsync does nothing at all.
   */
  @Value("${email.notifications.enabled}")
  private boolean emailNotificationsEnabled;
  /**
   * Comma-separated lists, split without trimming.
   */
  @Value("${dev.team.emails}")
  private String devTeamListString;
  @Value("${bcc.emails}")
  private String bccEmailListString;

  /**
   * The NotificationService goes to AbstractNotificationService, whose sendEmail the queued task
   * calls.
   */
  public NotificationSenderServiceImpl(final NotificationService notificationService) {
    super(notificationService);
  }

  /**
   * Same as the six-argument form with no CC list.
   */
  @Override
  public void notifyAsync(final EmailTemplateDTO emailTemplateDTO, final Map<String, Object> paramMap, final Iterable<String> sendToUserList,
                          final String remarksStr, final Class clazz) {
    this.notifyAsync(emailTemplateDTO, paramMap, sendToUserList, null, remarksStr, clazz);

  }

  @Override
  public void notifyAsync(final EmailTemplateDTO emailTemplateDTO, final Map<String, Object> paramMap, final Iterable<String> sendToUserList,
                          final Iterable<String> sendCCUserList, final String remarksStr,
                          final Class clazz) {

    if (emailNotificationsEnabled) {

      List<String> finalSendToUserList = new ArrayList<>();
      List<String> bccUserList = new ArrayList<>();

      // With the redirect flag on, the caller's recipients are ignored rather than extended.
      if (devTeamNotificationsEnabled) {
        finalSendToUserList.addAll(Arrays.asList(devTeamListString.split(",")));
      } else {
        sendToUserList.forEach(finalSendToUserList::add);
      }

      List<String> finalSendCCUserList = new ArrayList<>();
      if (devTeamNotificationsEnabled) {
        finalSendCCUserList.addAll(Arrays.asList(devTeamListString.split(",")));
      } else if (sendCCUserList != null) {
        sendCCUserList.forEach(finalSendCCUserList::add);
      }

      if (bccEmailsEnabled) {
        bccUserList.addAll(Arrays.asList(bccEmailListString.split(",")));
      }

      finalSendToUserList =
        finalSendToUserList
          .stream()
          .filter(email ->
            email.matches("^[a-zA-Z0-9\\.\\-_]+@[a-zA-Z0-9-]{1,61}[\\.][a-zA-Z0-9-]{1,61}(?:\\.[a-zA-Z0-9]+|)+$"))
          .collect(Collectors.toList());

      finalSendCCUserList =
        finalSendCCUserList
          .stream()
          .filter(email ->
            email.matches("^[a-zA-Z0-9\\.\\-_]+@[a-zA-Z0-9-]{1,61}[\\.][a-zA-Z0-9-]{1,61}(?:\\.[a-zA-Z0-9]+|)+$"))
          .collect(Collectors.toList());
      // A failure to submit is logged under remarksStr and swallowed, so the caller continues as
      // if queued.
      try {
        executorFactory
          .getExecutor(clazz.getName())
          .submit(
            new NotificationSender(
              this,
              emailTemplateDTO,
              paramMap,
              finalSendToUserList,
              finalSendCCUserList,
              bccUserList,
              remarksStr));
      } catch (Exception e) {
        log.info("Notification sending failed for {}", remarksStr);
        log.info("Error: {}", e);
      }
    }

  }

  /**
   * Carries everything needed to send on another thread; the lists are built fresh for each call,
   * but paramMap is the caller's own map.
   */
  @AllArgsConstructor
  public static class NotificationSender implements Runnable {

    private NotificationSenderServiceImpl notificationSenderService;
    private EmailTemplateDTO emailTemplateDTO;
    private Map<String, Object> paramMap;
    private List<String> sendToUserList;
    private List<String> sendCCUserList;
    private List<String> bccUserList;
    private String remarksStr;

    @Override
    public void run() {
      try {
        // Any exception from sending is logged under remarksStr, which names the micro market code
        // for these callers.
        notificationSenderService.sendEmail(emailTemplateDTO, paramMap, sendToUserList, sendCCUserList, bccUserList, null);
      } catch (Exception e) {
        log.info("Send Notification failed for {}", remarksStr);
        log.info("Error: {}", e);
      }
    }
  }
}
