/*
 * Declares a single lookup that returns an EmailTemplateDTO for a code string.
 */
package com.dortavik.cms.service;

import com.dortavik.finance.dto.EmailTemplateDTO;

public interface EmailTemplateService {

  EmailTemplateDTO getByCode(String type);
}
