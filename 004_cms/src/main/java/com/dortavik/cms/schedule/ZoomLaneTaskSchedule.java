/*
 * Every 12 hours, with the first run one hour after startup, activates due zoom lanes and then
 * runs the global lite auto expire/discard, logging the total time in whole seconds.
 */
package com.dortavik.cms.schedule;

import com.dortavik.cms.service.ZoomLaneService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ZoomLaneTaskSchedule {

    private static final Logger log = LoggerFactory.getLogger(ZoomLaneTaskSchedule.class);
    private static final int PAGE_SIZE = 5000;

    @Autowired
    private ZoomLaneService zoomLaneService;

    /**
     * autoActivateOrExpire lite lanes after every 12 hours starting after 1 hour from startup
     */
    @Scheduled(fixedDelay = 43200000, initialDelay = 3600000)
    public void autoActivateOrExpireZoomLaneLite() {
        log.info("Entering autoActivateOrExpireZoomLane lite scheduler at {}", DateTime.now());
        // Taken with System.currentTimeMillis, so the logged duration is wall-clock time.
        Long globalTime = System.currentTimeMillis();
        zoomLaneService.globalActivateZoomLanesLite();
        // Activation runs before expiry and discard; an exception from activation skips this call
        // for that run.
        zoomLaneService.globalAutoExpireDiscardLiteV2();
        log.info("Exiting autoActivateOrExpireZoomLane lite scheduler in {} sec",
                (System.currentTimeMillis() - globalTime) / 1000);
    }

}
