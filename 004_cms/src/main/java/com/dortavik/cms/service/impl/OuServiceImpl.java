/*
 * Starts a lane download for an OU on behalf of the current user, after checking that user's
 * existing download requests. The service type decides which AsyncOUService download routine runs.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.service.AsyncOUService;
import com.dortavik.cms.service.OuService;
import com.dortavik.finance.context.UserContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OuServiceImpl implements OuService {

  private static final Logger log = LoggerFactory.getLogger(OuServiceImpl.class);

  @Value("${finance.aws.bucket}")
  private String s3BucketName;

  @Autowired AsyncOUService asyncOUService;

  @Override
  public void downloadLanes(String ou, ServiceType serviceType) throws IOException {
    // The existing-request check runs for every service type, including types that start no
    // download.
    asyncOUService.checkForExistingDownloadRequests(UserContext.current().getEmail(), serviceType);
    // Corporate, air and e-commerce share one routine that receives the service type. Franchise
    // uses the negotiated-lane routine, which does not receive it. Any other type only gets the
    // check.
    switch (serviceType) {
      case ZOOM_CORPORATE:
      case DORTAVIK_AIR:
      case ZOOM_ECOMMERCE:
        asyncOUService.downloadCorporateLanes(
            ou, UserContext.current().getEmail(), serviceType);
        break;
      case ZOOM_FRANCHISE:
        asyncOUService.downloadFranchiseNegotiatedLanes(
            ou, UserContext.current().getEmail());
      default:
        break;
    }
  }
}
