// Stand-in for the maker's finance library: runs an export: builds the CSV, stores it through IS3Service, mails the link, tracks the ExportJob.
package com.dortavik.finance.service.exports.impl;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.repository.mongo.ExportJobRepository;
import com.dortavik.finance.service.abstracts.EmailService;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.enums.ResponseStatusEnum;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The job goes CREATED -> IN_PROGRESS -> COMPLETED (file stored, mail sent) or FAILED (with the
 * error). The CSV is stored as exports/<job id>.csv in the finance bucket and mailed to the job's
 * recipients as a link and as an attachment. Runs on the calling thread.
 */
public abstract class AbstractExportService implements ExportService {

  private static final Logger log = LoggerFactory.getLogger(AbstractExportService.class);

  @Autowired
  private ExportJobRepository exportJobRepository;

  @Autowired
  private IS3Service exportStore;

  @Autowired
  private EmailService emailService;

  @Value("${finance.aws.bucket:cms-finance}")
  private String bucket;

  @Value("${notifications.from.email:no-reply@cms.local}")
  private String fromEmail;

  @Override
  public void executeExport(List<?> rows, ExportJob exportJob) {
    if (exportJob.getStatus() == null) {
      exportJob.setStatus(ExportStatus.CREATED);
    }
    ExportJob job = exportJobRepository.save(exportJob);
    try {
      job.setStatus(ExportStatus.IN_PROGRESS);
      job = exportJobRepository.save(job);
      StringBuilder csv = new StringBuilder(addHeaderLine()).append('\n');
      for (Object row : rows) {
        csv.append(handleRow(row, null, Collections.emptyMap())).append('\n');
      }
      byte[] content = csv.toString().getBytes(StandardCharsets.UTF_8);
      String key = "exports/" + job.getId() + ".csv";
      URL url = exportStore.uploadFile(bucket, new ByteArrayInputStream(content), key);
      if (url == null) {
        throw new IllegalStateException("Could not store the export file");
      }
      URL link = exportStore.generatePresignedUrl(bucket, key, DateTime.now().plusDays(7).toDate());
      job.setRowCount(rows.size());
      job.setFileKey(key);
      job.setFileUrl(url.toString());
      mail(job, content, link != null ? link : url);
      job.setStatus(ExportStatus.COMPLETED);
      job.setCompletedTimestamp(System.currentTimeMillis());
      log.info("Export {} done: {} rows", job.getId(), rows.size());
    } catch (Exception e) {
      log.error("Export {} failed", job.getId(), e);
      job.setStatus(ExportStatus.FAILED);
      job.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
    }
    exportJobRepository.save(job);
  }

  private void mail(ExportJob job, byte[] content, URL link) {
    if (job.getRecipients() == null || job.getRecipients().trim().isEmpty()) {
      return;
    }
    AttachmentDto attachment = new AttachmentDto();
    attachment.setName("export-" + job.getId() + ".csv");
    attachment.setType("text/csv");
    attachment.setData(content);
    attachment.setUrl(link.toString());
    SendEmailRequest request = new SendEmailRequest();
    request.setFrom(fromEmail);
    request.setTo(Arrays.stream(job.getRecipients().split(",")).map(String::trim).filter(s -> !s.isEmpty())
        .collect(Collectors.toList()));
    request.setSubject("Your export " + job.getId() + " is ready");
    request.setBody(String.format("The export you asked for (%d rows) is ready: <a href='%s'>%s</a>",
        job.getRowCount(), link, link));
    request.setAttachmentList(Collections.singletonList(attachment));
    SendEmailResponse response = emailService.send(request);
    if (response == null || !ResponseStatusEnum.SUCCESS.getCode().equals(response.getCode())) {
      throw new IllegalStateException("Export mail not sent: " + response);
    }
  }
}
