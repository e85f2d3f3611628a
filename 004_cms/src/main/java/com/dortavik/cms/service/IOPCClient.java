/*
 * Declares a single notification call that takes a created Client entity.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.entity.mysql.Client;

public interface IOPCClient {

  void notifyClientCreation(final Client client);

}
