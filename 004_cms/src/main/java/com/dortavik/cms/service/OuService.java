/*
 * Declares a lane download for one OU code and ServiceType, which may throw IOException.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ServiceType;

import java.io.IOException;

public interface OuService {

  void downloadLanes(String ou, ServiceType serviceType) throws IOException;
}
