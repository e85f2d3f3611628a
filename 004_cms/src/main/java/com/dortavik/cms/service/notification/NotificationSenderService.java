/*
 * Two notifyAsync overloads take an email template, its parameter map, recipient addresses, a
 * subject and a class; the second also takes a CC address list.
 */
package com.dortavik.cms.service.notification;

import com.dortavik.finance.dto.EmailTemplateDTO;

import java.util.Map;

public interface NotificationSenderService {
	public void notifyAsync(EmailTemplateDTO emailTemplateDTO, Map<String, Object> paramMap, Iterable<String> toList,
							String subject, Class clazz);
	void notifyAsync(EmailTemplateDTO emailTemplateDTO, Map<String, Object> paramMap, Iterable<String> toList,
					 Iterable<String> ccList, String subject, Class clazz);
}
