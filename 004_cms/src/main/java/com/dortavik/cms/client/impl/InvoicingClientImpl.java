/*
 * Pushes invoice setting changes to the invoicing service by POSTing the DTO to a sync path under
 * the configured invoicing base URI through CMSRestClient.
 */
package com.dortavik.cms.client.impl;

import com.dortavik.cms.client.IInvoicingClient;
import com.dortavik.invoicing.dtos.InvoiceSettingSyncDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class InvoicingClientImpl implements IInvoicingClient {

  private final static Logger log = LoggerFactory.getLogger(InvoicingClientImpl.class);

  @Autowired
  private CMSRestClient client;

  /**
   * The path is appended directly, so a base URI with a trailing slash produces a double slash.
   */
  @Value("${invoicing.uri}")
  private String uri;

  /**
   * The final false disables the Authorization header, while failFast stays true, so any failure
   * throws CMSException. The String response body is discarded.
   */
  @Override
  public void syncInvoiceSettings(InvoiceSettingSyncDTO invoiceSettingSyncDTO) {
    log.info("Executing invoicing api to sync invoice settings...");

    // sync invoice setting api
    client.executePutPost(uri + "/master/invoice/setting/sync", HttpMethod.POST, null,
        invoiceSettingSyncDTO, String.class, false);

    log.info("Executed invoicing api.");
  }

}
