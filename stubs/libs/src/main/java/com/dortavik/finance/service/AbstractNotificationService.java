// Stand-in for the maker's finance library: renders a mail template with its parameters and sends it through the notification client.
package com.dortavik.finance.service;

import com.dortavik.finance.dto.EmailTemplateDTO;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.notification.client.service.NotificationService;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.enums.ResponseStatusEnum;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Placeholders in subject and body are ${expression}: a Spring expression over the parameter map,
 * e.g. ${contract.code}, ${createdBy.email}, ${statusLabelMap[contract.status.name()]},
 * ${client?.name}. A placeholder whose value is null becomes empty; one that cannot be evaluated
 * stays as written.
 */
public abstract class AbstractNotificationService {

  private static final Logger log = LoggerFactory.getLogger(AbstractNotificationService.class);
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
  private static final SpelExpressionParser PARSER = new SpelExpressionParser();

  private final NotificationService notificationService;

  public AbstractNotificationService(NotificationService notificationService) {
    this.notificationService = notificationService;
  }

  public SendEmailResponse sendEmail(EmailTemplateDTO emailTemplate, Map<String, Object> params, List<String> to,
      List<String> cc, List<String> bcc, List<AttachmentDto> attachments) {
    SendEmailRequest request = new SendEmailRequest();
    request.setClientCode("CMS");
    request.setFrom(emailTemplate.getFromEmail());
    request.setSubject(render(emailTemplate.getSubject(), params));
    request.setBody(render(emailTemplate.getBody(), params));
    request.setTo(to);
    request.setCc(cc);
    request.setBcc(bcc);
    if (emailTemplate.getReplyToEmailList() != null && !emailTemplate.getReplyToEmailList().trim().isEmpty()) {
      request.setReplyTo(Arrays.stream(emailTemplate.getReplyToEmailList().split(",")).map(String::trim)
          .filter(address -> !address.isEmpty()).collect(Collectors.toList()));
    }
    request.setAttachmentList(attachments);
    SendEmailResponse response = notificationService.send(request);
    if (response == null || response.getCode() == null
        || !ResponseStatusEnum.SUCCESS.getCode().equals(response.getCode())) {
      throw new FinanceException(String.format("Mail %s to %s not sent: %s", emailTemplate.getTemplateCode(), to,
          response));
    }
    log.info("Mail {} sent to {}", emailTemplate.getTemplateCode(), to);
    return response;
  }

  protected String render(String template, Map<String, Object> params) {
    if (template == null) {
      return null;
    }
    StandardEvaluationContext context = new StandardEvaluationContext(params);
    context.addPropertyAccessor(new MapAccessor());
    Matcher matcher = PLACEHOLDER.matcher(template);
    StringBuffer rendered = new StringBuffer();
    while (matcher.find()) {
      String value;
      try {
        Expression expression = PARSER.parseExpression(matcher.group(1).trim());
        Object result = expression.getValue(context);
        value = result == null ? "" : result.toString();
      } catch (RuntimeException e) {
        log.warn("Mail placeholder {} not rendered: {}", matcher.group(), e.getMessage());
        value = matcher.group();
      }
      matcher.appendReplacement(rendered, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(rendered);
    return rendered.toString();
  }
}
