/*
 * Imports lane rates for a client contract from an uploaded spreadsheet, along one of two paths
 * chosen per client and service type. On the compressed path, `createLaneTask` validates every row
 * and schedules a task whose payload is the import log id; `createZoomLanesInBatches` later
 * downloads the stored file, compresses the rows and creates lanes in batches of 10000. On the
 * event path, rows are validated and each row is published to an internal Kafka topic;
 * `consumeInternalEvent` and `updateImportCount` handle each event, storing failures per
 * partition. A scheduled job then emails failed rows as a CSV attachment.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.NotificationClient;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dto.ZoomLaneImportDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mongo.DynamicProperty;
import com.dortavik.cms.entity.mongo.LaneImportStatus;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.DynamicPropertyType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.exceptions.LaneImportException;
import com.dortavik.cms.pojo.ZoomLaneEventData;
import com.dortavik.cms.repository.mongo.LaneImportStatusRepository;
import com.dortavik.cms.service.ClientContractLaneMappingService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.DynamicPropertyService;
import com.dortavik.cms.service.LaneImportCompressorService;
import com.dortavik.cms.service.LaneImportService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.cms.utils.StringConstants;
import com.dortavik.cms.utils.ZoomLaneImportUtils;
import com.dortavik.cms.utils.ZoomLaneUtil;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.finance.service.s3.impl.S3ServiceImpl;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.finance.utils.DocumentUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.request.SendEmailRequest;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.assertj.core.util.Files;
import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service with constructor injection of every final field; the three lane handlers receive
 * per-row work by service type, and the repository of per-partition import statuses is shared by
 * the consumer and the email job.
 */
@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class LaneImportServiceImpl implements LaneImportService {

  /**
   * Only contracts in one of these two statuses may import lanes; both validation paths check
   * membership before looking at any row.
   */
  private static Set<ContractStatus> ALLOWED_CONTRACT_STATUSES = Sets
      .newHashSet(ContractStatus.ACTIVE, ContractStatus.APPROVED);
  private final ObjectMapper objectMapper;
  private final ImportJobService importJobService;
  private final ClientContractService clientContractService;
  private final LaneImportCompressorService laneImportCompressorService;
  private final ClientContractLaneMappingService clientContractLaneMappingService;
  private final ZoomLaneService zoomLaneService;
  private final ScheduleTaskService scheduleTaskService;
  private final SequenceService sequenceService;
  private final DynamicPropertyService dynamicPropertyService;
  private final ZoomFranchiseLaneImportHandler zoomFranchiseLaneImportHandler;
  private final ZoomRetailConsignorLaneImportHandler zoomRetailConsignorLaneImportHandler;
  private final ZoomCorporateLaneImportHandler zoomCorporateLaneImportHandler;
  private final KafkaTemplate kafkaTemplate;
  private final LaneImportStatusRepository laneImportStatusRepository;
  private final NotificationClient notificationClient;
  private final S3ServiceImpl s3Service;
  private final ICacheFactory cacheFactory;

  /**
   * Topic that `exportToKafka` publishes row events to.
   */
  @Value("${lane.import.internal.topic}")
  private String zoomLaneImportInternalTopic;

  /**
   * Bucket used for both the uploaded error log files and the failure CSVs attached to emails.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  /**
   * Despite the name, this value is used as a key prefix inside `FINANCE_BUCKET`, not as a bucket.
   */
  @Value("${import-log-file.bucket-name}")
  private String importLogFileBucketName;

  private static String toUri(final URL url) {
    return url.getProtocol() + "://" + url.getHost() + url.getPath();
  }

  /**
   * Picks the path from the LANE_COMPRESSION_ACTIVE property for the client code in
   * `additionalParam` and the service type. A missing property or any value other than "true"
   * (case-insensitive) falls back to the per-row Kafka path.
   */
  @Override
  public ImportLog handleLaneImport(MultipartFile multipartFile,
      ImportType importType,
      ServiceType serviceType,
      String additionalParam) throws JsonProcessingException {
    DynamicProperty activeDP = dynamicPropertyService.getProperty(
        DynamicPropertyType.LANE_COMPRESSION_ACTIVE,
        ZoomLaneImportUtils.getClientCodeFromAdditionalParam(additionalParam),
        serviceType.name());
    if(activeDP != null && Boolean.parseBoolean(activeDP.getValue())) {
      return createLaneTask(multipartFile, importType, serviceType, additionalParam);
    }
    return sendInternalEvents(multipartFile, importType, serviceType, additionalParam);
  }

  /**
   * Expects `additionalParam` as "contractCode,effectiveDateMillis"; a value without a comma makes
   * pair[1] throw before the contract is loaded. The import log is registered first, so a
   * validation failure still leaves a FAILED log with the message.
   */
  @Override
  public ImportLog createLaneTask(MultipartFile file,
      ImportType importType,
      ServiceType serviceType,
      String additionalParam) {
    ImportLog importLog = importJobService.registerImport(file, importType, additionalParam);
    file = importJobService.convertExcelToCsv(file);

    final ImportTemplate template = importJobService.getImportTemplate(importType);

    // Splits only to read the two leading fields; any extra fields are ignored.
    String[] pair = additionalParam.split(",");

    final String contractCode = pair[0];
    final Long effectiveDate = Long.valueOf(pair[1]);

    DelimitedFileParser.RowIterator handlerIterator = getRowIterator(file);

    ClientContract clientContract = clientContractService.getClientContract(contractCode);

    try {
      // Validation consumes this iterator completely; the rows are read again later from the
      // stored copy of the file by `parseSuccessor`, not from this upload.
      validateImportData(handlerIterator, template, clientContract, effectiveDate);
    } catch (final Exception e) {
      log.error("Import Data Validation Failed for {}. Error -", importLog.getId(), e);
      importLog.setErrorMessage(e.getMessage());
      importLog.setStatus(ImportStatus.FAILED);
      importJobService.saveImportLog(importLog);
      throw new CMSException(e.getMessage());
    }

    // The task carries only the import log id, so everything the batch step needs (file key,
    // contract code, effective date) is reread from the log.
    ScheduleTask task = new ScheduleTask();
    task.setTaskType(TaskType.LANE_IMPORT);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    task.setHandlerClass("laneImportHandler");
    // Runs the task in isolation so that it is not run alongside other isolated tasks.
    task.setRunInIsolation(true);
    task.setPayload(importLog.getId());
    scheduleTaskService.create(task);
    return importLog;
  }

  /**
   * The whole lane creation runs in one transaction. A LaneImportException is recorded on the log
   * and swallowed, so the task ends normally. Any other exception marks the log FAILED and is
   * rethrown; this includes the CMSException thrown when the file download returns no body.
   */
  @Override
  @Transactional
  public void createZoomLanesInBatches(String importLogId) {
    final ImportLog importLog = importJobService.getImportLog(importLogId);
    try {
      // The import log id is passed as the task id, so it becomes the lane reference UUID and the
      // contract mapping key.
      parseSuccessor(importLog.getImportedFileS3Key(), importLog.getAdditionalParam(),
          importLogId);
      importJobService.markComplete(importLog);
    } catch (LaneImportException laneImportException) {
      log.error("Exception executing lane import for {}. Error {}",
          importLog.getId(), laneImportException.getAppErrorMessage());
      failImportWithError(importLog, laneImportException.getAppErrorMessage());
    } catch (Exception e) {
      log.error("Unknown Exception executing lane import for {}. Error {}",
          importLog.getId(), e);
      importLog.setStatus(ImportStatus.FAILED);
      importJobService.saveImportLog(importLog);
      throw e;
    }
  }

  /**
   * Mark the import as failed & write error in the log file.
   *
   * @param importLog           status of the import.
   * @param exceptionMessage error message.
   */
  private void failImportWithError(ImportLog importLog, String exceptionMessage) {
    File logFile = new File(composeLogFileName(importLog.getId()));
    try (BufferedWriter logFileWriter = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8))) {
      // A leading newline precedes the message; the file holds only this one error.
      logFileWriter.append('\n').append(exceptionMessage);
      logFileWriter.flush();
      // Upload happens before deletion, and an upload failure is caught inside the upload method,
      // so deletion still runs.
      uploadLogFileAndUpdateImportLog(logFile, importLog);
      deleteLogFile(logFile);
    } catch (IOException e) {
      log.error("Could not write error file for import {}. Error - ", importLog.getId(), e);
    }
    importLog.setStatus(ImportStatus.FAILED);
    importLog.setErrorMessage(exceptionMessage);
    importJobService.saveImportLog(importLog);
  }

  private void deleteLogFile(File logFile) {
    log.info("Deleting import log file {}", logFile.getName());
    Files.delete(logFile);
  }

  private String composeLogFileName(String importLogId) {
    // One file per import id under /tmp, e.g. /tmp/abc-log.txt; a second failure for the same id
    // overwrites it.
    return String.format("/tmp/%s-log.txt", importLogId);
  }

  /**
   * Upload errors are logged and swallowed, leaving the URL and name unset. The same instance is
   * returned, so callers may ignore the return value.
   */
  private ImportLog uploadLogFileAndUpdateImportLog(final File file,
      final ImportLog importLog) {
    String importLogFileS3Key = composeImportLogFileS3Key(file.getName(),
        importLog.getImportType());
    try {
      URL url = s3Service.uploadFile(FINANCE_BUCKET, file, importLogFileS3Key);
      importLog.setLogFileUrl(LaneImportServiceImpl.toUri(url));
      importLog.setLogFileName(importLogFileS3Key);
      log.info("Uploaded import log file {}", importLogFileS3Key);
    } catch (Exception e) {
      log.error("Error in uploading log file. Error - ", e);
    }
    return importLog;
  }

  private String composeImportLogFileS3Key(String importLogFileName, ImportType importType) {
    // With prefix p, type T and file abc-log.txt the key is "p/T-abc-log.txt".
    return String.format("%s/%s-%s", importLogFileBucketName, importType, importLogFileName);
  }

  /**
   * The log is marked complete with zero counts before any row is checked or published. Counts
   * then grow through `updateImportCount` as events are consumed, and a validation failure later
   * overwrites the status with FAILED.
   */
  private ImportLog sendInternalEvents(
      MultipartFile file,
      ImportType importType,
      ServiceType serviceType,
      String additionalParam) {

    ImportLog importLog = importJobService.registerImport(file, importType, additionalParam);
    file = importJobService.convertExcelToCsv(file);

    final ImportTemplate template = importJobService.getImportTemplate(importType);

    importLog.setFailedRowCount(0);
    importLog.setSuccessRowCount(0);
    importJobService.markComplete(importLog);

    parse(file, importLog, template, serviceType);
    return importLog;
  }

  /**
   * Builds a fresh status for one import and one Kafka partition; errors from one import may be
   * split across several such documents.
   */
  private LaneImportStatus buildLaneImportStatus(String importId, ServiceType serviceType,
      ImportTemplate importTemplate, int partition, String createdBy) {
    LaneImportStatus laneImportStatus = new LaneImportStatus();
    laneImportStatus.setImportId(importId);
    laneImportStatus.setServiceType(serviceType);
    laneImportStatus.setInitiatedBy(createdBy);
    laneImportStatus.setPartition(partition);
    laneImportStatus.setErrors(Lists.newArrayList());
    laneImportStatus.setHeaderRow(buildHeaderRow(importTemplate.getColumns()));
    return laneImportStatus;
  }

  /**
   * Joins escaped column names with commas and appends an Error column. Columns Origin and
   * Destination give "Origin,Destination,Error", matching the error rows built in `writeError`.
   */
  private String buildHeaderRow(List<ImportTemplate.ImportColumn> columns) {
    StringBuilder header = new StringBuilder();
    columns.forEach(col -> header.append(StringUtils.escapeCsv(col.getName())).append(","));
    header.append("Error");
    return header.toString();
  }

  /**
   * The upload is opened twice because the first iterator is used up by validation; publishing
   * starts only after the validated rows pass.
   */
  private void parse(final MultipartFile file,
      ImportLog importLog,
      ImportTemplate template,
      ServiceType serviceType) {

    DelimitedFileParser.RowIterator handlerIterator = getRowIterator(file);

    // Throws on the first bad or duplicate row, so nothing is published for a file that fails
    // here.
    validateRows(handlerIterator, importLog, template);

    handlerIterator = getRowIterator(file);

    handleRows(handlerIterator, importLog, template, serviceType);
  }

  /**
   * Unlike the compressed path, the whole `additionalParam` is used as the contract code here,
   * with no splitting.
   */
  private void validateRows(DelimitedFileParser.RowIterator iterator, ImportLog importLog,
      ImportTemplate template) {

    ClientContract clientContract = clientContractService
        .getClientContract(importLog.getAdditionalParam());
    if (clientContract == null) {
      throw new CMSException(String.format("No contract found with code %s",
          importLog.getAdditionalParam()));
    }

    if (!ALLOWED_CONTRACT_STATUSES.contains(clientContract.getStatus())) {
      throw new CMSException(String.format("Lane import not allowed for contract with status %s",
          clientContract.getStatus().getStr()));
    }

    // With count starting at 1 and the loop requiring count below 1000, at most 999 rows are
    // validated; later rows are published unchecked.
    int maxValidations = 1000;

    // Collects the origin–destination key returned for each row so that a repeated pair among the
    // validated rows is rejected with its row number.
    Set<String> odPairKeys = Sets.newHashSet();

    for (int count = 1; iterator.hasNext() && count < maxValidations; count++) {
      try {
        String odPairKey = ZoomLaneImportUtils
            .validateRowImport(iterator.next(), template.getType(), clientContract, count,
                cacheFactory.getLocationCodesOrderedList());
        if (!odPairKeys.add(odPairKey)) {
          throw new CMSException(String
              .format("Duplicate Origin Destination (%s) at row %d", odPairKey, count));
        }
      } catch (CMSException cmsException) {
        importLog.setStatus(ImportStatus.FAILED);
        importLog.setErrorMessage(cmsException.getMessage());
        importJobService.saveImportLog(importLog);
        throw cmsException;
      }
    }
  }

  /**
   * The counter advances only after a row is sent, so it numbers rows by send order and becomes
   * part of each event key. A failure stops the loop; rows already sent stay on the topic.
   */
  private void handleRows(DelimitedFileParser.RowIterator iterator, ImportLog importLog,
      final ImportTemplate template, ServiceType serviceType) {
    int count = 1;
    while (iterator.hasNext()) {
      Row row = iterator.next();
      log.info("Exporting row {} to kafka for import {}", count, importLog.getId());
      try {
        exportToKafka(row, template, serviceType, importLog, count);
        count++;
      } catch (Exception e) {
        log.warn("Exception in exporting row {}. Error - {}", count, e);
        throw new CMSException("Unable to process post row " + count);
      }
    }
  }

  private void exportToKafka(Row row, ImportTemplate template, ServiceType serviceType,
      ImportLog importLog, int count) {

    // The current user's id and name are captured into the event because the consumer runs without
    // this request context. The username becomes the email recipient for failures.
    ZoomLaneEventData zoomLaneEventData = new ZoomLaneEventData(row,
        importLog.getAdditionalParam(),
        importLog.getId(), serviceType, UserContext.current().getUserId(),
        UserContext.current().getUsername(), template);

    String payload;
    try {
      payload = objectMapper.writeValueAsString(zoomLaneEventData);
    } catch (JsonProcessingException e) {
      log.warn("{} Could not parse object to json for row {}. Error - {}",
          importLog.getId(), count, e);
      throw new CMSException("Failure parsing object to json");
    }

    // The payload type header lets consumers of the shared topic recognise lane import events.
    RecordHeaders headers = new RecordHeaders();
    headers.add(new RecordHeader(StringConstants.PAYLOAD_TYPE_HEADER_KEY.getName(),
        "LANE_IMPORT".getBytes()));
    // The partition is left null so the producer chooses it, normally from the key. The key
    // combines the import id and row count in `ZoomLaneUtil.laneEventKeyFormat`.
    ProducerRecord<String, String> record = new ProducerRecord<>(zoomLaneImportInternalTopic, null,
        String.format(ZoomLaneUtil.laneEventKeyFormat, importLog.getId(), count), payload, headers);
    kafkaTemplate.send(record);
    log.info("Sent internal lane import event for {} row {}", importLog.getId(),
        row.getLineNo());
  }

  /**
   * Routes the row to a handler by service type. Any other service type matches the empty default
   * and still counts as success. A handler exception is turned into a stored error row and a false
   * result, which the caller can pass to `updateImportCount`.
   */
  @Override
  public boolean consumeInternalEvent(ZoomLaneEventData data, int partition) {
    try {
      switch (data.getServiceType()) {
        case ZOOM_CORPORATE:
        case ZOOM_ECOMMERCE:
        case DORTAVIK_AIR:
          zoomCorporateLaneImportHandler
              .handleRow(data.getRow(), data.getImportTemplate(), data.getAdditionalParam());
          break;
        case ZOOM_RETAIL:
          zoomRetailConsignorLaneImportHandler
              .handleRow(data.getRow(), data.getImportTemplate(), data.getAdditionalParam());
          break;
        case ZOOM_FRANCHISE:
          zoomFranchiseLaneImportHandler
              .handleRow(data.getRow(), data.getImportTemplate(), data.getAdditionalParam());
          break;
        default:
          break;
      }
      log.info("Successfully handled row {} for import {}",
          data.getRow().getLineNo(), data.getImportId());
      return true;
    } catch (Exception e) {
      log.warn("Error handling row {} for import {}. Error - {}",
          data.getRow().getLineNo(), data.getImportId(), e);
      writeError(data, partition, e.getMessage());
      log.info("Successfully written error for failure of row {} for import {}",
          data.getRow().getLineNo(), data.getImportId());
      return false;
    }
  }

  /**
   * Builds the failed row as CSV, followed by the row's delimiter and the escaped message. The row
   * is added to the status document for this import and partition, creating the document if none
   * exists. Resetting `emailSent` to false makes the email job pick the document up again even
   * after an earlier mail.
   */
  private void writeError(ZoomLaneEventData data, int partition, String errorMessage) {
    StringBuilder csvLine = new StringBuilder(data.getRow()
        .toCSV())
        .append(data.getRow().getDelimiter())
        .append(StringUtils.escapeCsv(errorMessage));

    LaneImportStatus laneImportStatus = laneImportStatusRepository
        .findByImportIdAndPartition(data.getImportId(), partition);
    if (laneImportStatus == null) {
      laneImportStatus = buildLaneImportStatus(data.getImportId(), data.getServiceType(), data.getImportTemplate(), partition, data.getInitiatedByUsername());
    }
    laneImportStatus.getErrors().add(csvLine.toString());
    laneImportStatus.setEmailSent(Boolean.FALSE);
    laneImportStatusRepository.save(laneImportStatus);
  }

  /**
   * Picks only statuses with unsent errors whose last update is more than 29 minutes old, so an
   * import still producing errors is not mailed mid-way. It groups them by import, sends one email
   * per import, then marks every picked document as sent.
   */
  @Scheduled(cron = "0 0/30 * * * *", zone = "IST") // every 30 minutes
  public void sendFailureEmails() {
    List<LaneImportStatus> laneImportStatuses = laneImportStatusRepository
        .findByEmailSentIsFalseAndUpdatedAtLessThan(new DateTime().minusMinutes(29).getMillis())
        .stream()
        .filter(laneImportStatus -> CollectionUtils.isNotEmpty(laneImportStatus.getErrors()))
        .collect(Collectors.toList());

    log.info("Found imports to send mails for {}", laneImportStatuses.size());

    if (CollectionUtils.isEmpty(laneImportStatuses)) {
      return;
    }

    // Several partitions of one import produce duplicate keys; the merge keeps the later
    // document's initiator.
    Map<String, String> importToRecipient = laneImportStatuses.stream().collect(
        Collectors.toMap(LaneImportStatus::getImportId, LaneImportStatus::getInitiatedBy, (s1, s2) -> s2));

    Map<String, String> importToCsv = new HashMap<>();
    laneImportStatuses.forEach(importStatus -> appendToCsv(importToCsv, importStatus));

    importToCsv.forEach((importId, csv) -> sendEmail(importToRecipient.get(importId), csv, importId));

    // All picked documents are marked sent together after the mails, including those of an import
    // whose mail call failed without throwing.
    laneImportStatuses.forEach(lis -> {
      lis.setEmailSent(Boolean.TRUE);
      lis.setEmailSentAt(new Date());
    });
    laneImportStatusRepository.saveAll(laneImportStatuses);
    log.info("Sent lane import failure emails");
  }

  /**
   * The distributed lock on the import id serialises this read-modify-write, so concurrent
   * consumers of one import do not lose increments.
   */
  @Override
  @Locks({
      @Lock(ns = LockNamespace.LANE_IMPORT, key = "#{#args[0].importId}")
  })
  public void updateImportCount(ZoomLaneEventData data, boolean consumed) {
    ImportLog importLog = importJobService.getImportLog(data.getImportId());
    if (consumed) {
      importLog.setSuccessRowCount(importLog.getSuccessRowCount() + 1);
    } else {
      importLog.setFailedRowCount(importLog.getFailedRowCount() + 1);
    }
    importJobService.saveImportLog(importLog);
  }

  /**
   * Always lists the ZOOM_CORPORATE_LANE_RATE_SUCCESSOR import type, whatever the contract's
   * service type, across all users.
   */
  @Override
  public PaginatedResponse<ImportLog> filterLaneImports(
      String contractCode, Long fromTimestamp, Long toTimestamp, int pageNumber, int pageSize) {
    return importJobService.getUserAgnosticImportLogs(ImportType.ZOOM_CORPORATE_LANE_RATE_SUCCESSOR,
        contractCode, fromTimestamp, toTimestamp, pageNumber, pageSize);
  }

  /**
   * The first document of an import seeds the text with the header row; later ones append to the
   * text already built. Each call adds a newline before its errors, so with header H and errors e1
   * then e2 from two partitions the result is "H\ne1\n\ne2\n".
   */
  private void appendToCsv(Map<String, String> importToCsv, LaneImportStatus importStatus) {
    StringBuilder csv = new StringBuilder(importToCsv.containsKey(importStatus.getImportId())
        ? importToCsv.get(importStatus.getImportId()) : importStatus.getHeaderRow())
        .append("\n");
    for (String error : importStatus.getErrors()) {
      csv.append(error).append("\n");
    }
    importToCsv.put(importStatus.getImportId(), csv.toString());
  }

  /**
   * Sends one email per import to the user who started it, with a fixed sender and an audit BCC,
   * and attaches the failed rows.
   */
  private void sendEmail(String recipient, String csv, String importId) {
    log.info("{} Sending lane import failure email to {}", importId, recipient);
    SendEmailRequest sendEmailRequest = new SendEmailRequest();
    sendEmailRequest.setClientCode("CMS");
    sendEmailRequest.setTo(Lists.newArrayList(recipient));
    sendEmailRequest.setBcc(Lists.newArrayList("import-audit@mail.example"));
    sendEmailRequest.setSubject("Lane Import Failures");
    sendEmailRequest.setBody("Find attached the list of lanes for which the import failed.");
    AttachmentDto attachmentDto = getAttachment(csv, importId);
    sendEmailRequest.setAttachmentList(Lists.newArrayList(attachmentDto));
    sendEmailRequest.setFrom("alerts@mail.example");
    notificationClient.sendEmail("CMS", sendEmailRequest);
  }

  /**
   * Prefers a link: the CSV is uploaded under import-failure/<importId>.csv and a presigned URL
   * valid for one day is attached. If any step throws, the raw bytes are attached instead. Either
   * way the attachment is named <importId>.csv.
   */
  private AttachmentDto getAttachment(String csv, String importId) {
    AttachmentDto attachmentDto = new AttachmentDto();
    try {
      log.info("Uploading failure file for import {} to bucket {}", importId, FINANCE_BUCKET);
      URL url = s3Service.uploadFile(FINANCE_BUCKET,
          new ByteArrayInputStream(csv.getBytes()), "import-failure/" + importId + ".csv");
      Pair<String, String> bucketKeyPair = DocumentUtils.getDocumentBucketAndKey(url.toString());
      long expiryDate = DateTime.now().plusDays(1).getMillis();
      URL preSignedUrl = s3Service.generatePresignedUrl(bucketKeyPair.getFirst(), bucketKeyPair.getSecond(), new Date(expiryDate));
      attachmentDto.setUrl(preSignedUrl.toString());
    } catch (Exception e) {
      log.warn("Could not upload error file to s3 for import {}. Error - {}", importId, e);
      attachmentDto.setData(csv.getBytes());
    }
    attachmentDto.setName(importId + ".csv");
    return attachmentDto;
  }

  /**
   * Reads the stored upload, not the original request file. `codeEffective` holds
   * "contractCode,effectiveDateMillis", and `taskId` is the import log id.
   */
  private void parseSuccessor(final String fileKey, String codeEffective, String taskId)
      throws LaneImportException {

    byte[] uploadedFile = importJobService.getImportLogFile(fileKey).getBody();
    // This is a CMSException, not a LaneImportException, so `createZoomLanesInBatches` rethrows it
    // instead of writing a log file.
    if (uploadedFile == null) {
      throw new CMSException("File download failed for s3 key " + fileKey);
    }

    DelimitedFileParser.RowIterator handlerIterator = getRowIterator(
        new ByteArrayInputStream(uploadedFile));

    String[] additionalParam = codeEffective.split(",");

    final String contractCode = additionalParam[0];
    // Moves the effective date to the start of its day in the IST zone, so lanes take effect from
    // midnight whatever time was sent.
    final Long effectiveDate = new DateTime(Long.valueOf(additionalParam[1]))
        .withZone(Constants.IST)
        .withTimeAtStartOfDay()
        .getMillis();

    // Get the client contract from the database
    ClientContract contract = clientContractService.getClientContract(contractCode);

    // Each parent's child list gets the parent itself, so a lookup by parent also covers the
    // parent location. This mutates the lists returned by the compressor service.
    Map<String, List<String>> parentToChildMap = laneImportCompressorService
        .parentToChildMap(cacheFactory.getRelations());
    parentToChildMap.keySet().forEach(parentCode -> parentToChildMap.get(parentCode).add(parentCode));

    // Compression turns the row iterator into the lanes actually created; from here on rows are no
    // longer used.
    List<ZoomLaneImportDTO> lanes = laneImportCompressorService
        .compress(handlerIterator);

    // Change the lane reference uuid to the task id.
    lanes.forEach(lane -> lane.setLaneReferenceUUID(taskId));

    // Contracts without a CFT value fall back to the default constant.
    Double cft = clientContractService.getCft(contract);
    if (cft == null) {
      cft = Constants.DEFAULT_CFT_VALUE;
    }

    //Save a link between this lanes and contract
    clientContractLaneMappingService.save(contractCode, taskId);

    DateTime effectiveDateTime = new DateTime(effectiveDate);
    Double finalCft = cft;
    List<ZoomLaneDTO> zoomLanes = lanes.stream().map(lane -> {
      ZoomLaneDTO zoomLane = new ZoomLaneDTO();
      zoomLane.setOriginCity(lane.getOrigin());
      zoomLane.setLaneReferenceUuid(taskId);
      zoomLane.setCft(finalCft);
      zoomLane.setDestinationCity(lane.getDestination());
      zoomLane.setEffectiveDate(effectiveDateTime);
      zoomLane.setExpiryDate(null);
      // Because the date was moved to start of day, an effective date of today is already in the
      // past and yields ACTIVE; only future dates give APPROVED.
      zoomLane.setStatus(
          effectiveDateTime.isBeforeNow() ? ZoomLaneStatus.ACTIVE : ZoomLaneStatus.APPROVED);
      zoomLane.setLaneRateBasis(LaneRateBasis.MANUAL);
      zoomLane.setRate(lane.getLaneRate());
      zoomLane.setIsExpress(lane.isExpress());
      zoomLane.setClientContractCode(contractCode);
      return zoomLane;
    }).collect(Collectors.toList());

    // Reserves one sequence number per lane for this contract in a single call, and uses the
    // returned value as the starting number.
    AtomicInteger startSequence = new AtomicInteger(
        sequenceService.getAndAddToSequence(CMSEntityType.LANE, contractCode, zoomLanes.size()));

    // Batches of 10000 each get their own starting number. For 25000 lanes starting at s, the
    // batches hold 10000, 10000 and 5000 lanes and start at s, s+10000 and s+20000.
    com.google.common.collect.Lists.partition(zoomLanes, 10000).forEach(batchZoomLanes -> {
      zoomLaneService
          .createBatchZoomLanes(batchZoomLanes, contract.getServiceType(), startSequence.get(),
              contractCode, effectiveDate, taskId, parentToChildMap);
      startSequence.addAndGet(10000);
    });
  }

  /**
   * Used by the compressed path: it checks contract status, then validates every row with no row
   * limit, against the effective date as passed (not yet moved to start of day). Duplicates are
   * not checked here.
   */
  private void validateImportData(DelimitedFileParser.RowIterator iterator,
      ImportTemplate template,
      ClientContract clientContract, Long effectiveDate) {

    if (clientContract == null) {
      throw new CMSException("Invalid contract code ");
    }

    if (!ALLOWED_CONTRACT_STATUSES.contains(clientContract.getStatus())) {
      throw new CMSException(String.format("Lane import not allowed for contract with status %s",
          clientContract.getStatus().getStr()));
    }

    int count = 1;
    while (iterator.hasNext()) {
      ZoomLaneImportUtils
          .validateRowImportSuccessor(iterator.next(), template.getType(), clientContract, count,
              effectiveDate, cacheFactory.getLocationCodesOrderedList());
      count++;
    }
  }

  /**
   * Converts a read failure into a CMSException with a generic message; the stack trace only goes
   * to the log.
   */
  private DelimitedFileParser.RowIterator getRowIterator(final MultipartFile file) {
    try {
      return getRowIterator(file.getInputStream());
    } catch (IOException e) {
      log.warn("Error reading file. Error - {}", ExceptionUtils.getFullStackTrace(e));
      throw new CMSException("Could not process file.");
    }
  }

  private DelimitedFileParser.RowIterator getRowIterator(final InputStream inputStream) {

    // Rows are always split on commas, which is why Excel uploads are converted to CSV first.
    return new DelimitedFileParser(inputStream, ',').parse();
  }
}
