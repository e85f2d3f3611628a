/*
 * Declares a single operation that synchronizes one invoice setting and returns no result.
 */
package com.dortavik.cms.client;

import com.dortavik.invoicing.dtos.InvoiceSettingSyncDTO;

public interface IInvoicingClient {

  void syncInvoiceSettings(final InvoiceSettingSyncDTO invoiceSetting);

}
