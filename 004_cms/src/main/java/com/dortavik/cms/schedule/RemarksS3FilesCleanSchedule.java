package com.dortavik.cms.schedule;

import com.dortavik.cms.service.RemarkService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler for deletion of remark files stored in S3
 */
@Component
public class RemarksS3FilesCleanSchedule {

    private static final Logger log = LoggerFactory.getLogger(RemarksS3FilesCleanSchedule.class);
    @Autowired RemarkService remarkService;

    /**
     * runs first 2 hours after startup,
     * then runs once every 15 days
     * Deletes orphan remarks
     */
    @Scheduled(fixedDelay = 1296000000, initialDelay = 7200000)
    public void cleanS3DanglingRemarkFiles() {
        // 1296000000 ms is 15 days. It still fits in an int, which tops out at 2147483647.
        log.info("Scheduler for cleaning remarks text and S3 files started");
        try {
            // A failure is only logged, and the next attempt waits the full 15 days.
            remarkService.deleteOrphanRemarks();
        } catch (Exception ex) {
            log.error("Failed to delete unused S3 Files {}", ex);
        }
        // This is logged even when deletion failed.
        log.info("Scheduler job of deleting unused S3 files completed");
    }
}
