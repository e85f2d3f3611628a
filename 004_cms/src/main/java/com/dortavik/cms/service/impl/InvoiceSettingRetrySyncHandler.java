/*
 * Scheduled-task handler, registered as bean "invoiceSettingRetrySyncHandler", that runs the
 * invoice-settings sync for an active contract. It reads the "payload" attribute from the current
 * UserContext and passes the raw string to ClientContractService. Exceptions from the sync
 * propagate out of call, and success returns an empty Response.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.service.ClientContractService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("invoiceSettingRetrySyncHandler")
public class InvoiceSettingRetrySyncHandler implements ScheduleTaskHandler<Response> {

  @Autowired private ClientContractService clientContractService;

  @Override
  public Response call() throws Exception {
    UserContext context = UserContext.current();
    Map<String, String> attributes = context.getAttributes();
    clientContractService.syncInvoiceSettingsForActiveContract(attributes.get("payload"));
    return new Response();
  }
}
