/*
 * Declares downloads of corporate lanes and of franchise negotiated lanes, each keyed by client
 * code and the requesting user, plus a check for existing download requests by client code and
 * service type. Only the two download methods declare IOException.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ServiceType;

import java.io.IOException;

public interface AsyncOUService {

  void downloadCorporateLanes(
      String clientCode,
      String username,
      ServiceType serviceType)
      throws IOException;

  void downloadFranchiseNegotiatedLanes(
      String clientCode,
      String userName)
      throws IOException;

  void checkForExistingDownloadRequests(String clientCode, ServiceType serviceType);
}
