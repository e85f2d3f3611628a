/*
 * Exports an OU's contract lanes to a CSV file in the background, uploads it to S3 and emails it
 * to the requester. Each async download method puts the requester's email into UserContext,
 * collects codes of APPROVED or ACTIVE contracts, and saves an OULaneRequest in NEW status. It
 * then writes a header and two paged passes (OU as origin city, then OU as destination city) into
 * a file under /tmp. uploadToS3AndEmail moves that request through FILE_PREPARED, FILE_UPLOADED
 * and FILE_MAILED, saving it after each step. A failure while writing, uploading or building the
 * email marks the request FAILED, saves it and throws CMSException.
 * checkForExistingDownloadRequests refuses a request while a NEW, FILE_PREPARED or FILE_UPLOADED
 * request exists for the same email and service type.
 */
package com.dortavik.cms.service.impl;

import com.amazonaws.util.IOUtils;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.OULaneRequest;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.enums.OULaneRequestStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.OULaneRequestRepository;
import com.dortavik.cms.repository.mysql.ClientContractRepository;
import com.dortavik.cms.repository.mysql.ZoomLaneRepository;
import com.dortavik.cms.service.AsyncOUService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.abstracts.EmailService;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.utils.DateUtils;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.enums.ResponseStatusEnum;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncOUServiceImpl implements AsyncOUService {

  private static final Logger log = LoggerFactory.getLogger(AsyncOUServiceImpl.class);

  private static final String CONST_UNDERSCORE = "_";

  /**
   * The same bucket is used for the upload and for the presigned URL, so both point at one object.
   */
  @Value("${finance.aws.bucket}")
  private String s3BucketName;

  @Autowired
  ZoomLaneRepository zoomLaneRepository;

  @Autowired
  OULaneRequestRepository ouLaneRequestRepository;

  @Autowired
  IS3Service s3Service;

  @Autowired
  ClientContractRepository clientContractRepository;

  @Autowired
  EmailService emailService;

  /**
   * Contract statuses whose lanes are exported, shared by the corporate and franchise downloads.
   */
  private static final List<ContractStatus> contractStatusForLanes =
      Arrays.asList(ContractStatus.APPROVED, ContractStatus.ACTIVE);

  @Override
  @Async
  public void downloadCorporateLanes(String ou, String toEmail, ServiceType serviceType)
      throws IOException {
    // This must run before persistOULaneRequest, which reads requestedBy from UserContext, and
    // before the email step, which sends to that address.
    UserContext.current().setEmail(toEmail);

    List<String> contractCodes =
        clientContractRepository.findActiveCodesByStatusInAndServiceType(contractStatusForLanes,
            serviceType);

    OULaneRequest ouLaneRequest = persistOULaneRequest(serviceType, ou);
    // The name is "/tmp/<ou>-<serviceType>-<current millis>.csv"; the millis part keeps repeated
    // exports for one OU apart, even though the writer opens the file in append mode.
    File file = new File("/tmp/" + ou + "-" + serviceType.toString() + "-" + System
        .currentTimeMillis() + ".csv");
    // try-with-resources flushes and closes the writer before the upload reads the file. Catching
    // Exception covers repository errors as well as IOException, and each of them marks the
    // request FAILED.
    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file.getAbsoluteFile(),
        true))) {
      writeCorporateLanesTemplateHeader(bufferedWriter);
      batchWriteCorporateLanes(contractCodes, ou, true, bufferedWriter);
      // The destination pass runs after the origin pass, so rows where the OU is the origin come
      // first in the file.
      batchWriteCorporateLanes(contractCodes, ou, false, bufferedWriter);
    } catch (Exception e) {
      ouLaneRequest.setStatus(OULaneRequestStatus.FAILED);
      ouLaneRequestRepository.save(ouLaneRequest);
      log.warn("Unable to write corporate lanes to file for req id: {} , for: {} ",
          ouLaneRequest.getId(), ouLaneRequest.getRequestedBy());
      throw new CMSException(String.format("Exception while writing to file: %s", e.getMessage()));
    }
    // This runs outside the try block, so upload and email failures are handled by uploadOULanes
    // and prepareEmailRequest rather than by the catch above.
    uploadToS3AndEmail(file, ouLaneRequest);
  }

  @Override
  public void checkForExistingDownloadRequests(String toEmail, ServiceType serviceType) {
    // Only these three in-progress statuses block a new request; FAILED and FILE_MAILED requests
    // do not.
    List<OULaneRequest> currentRequests =
        ouLaneRequestRepository
            .findByRequestedByEqualsAndServiceTypeEqualsAndStatusIn(
                toEmail, serviceType,
                Arrays.asList(OULaneRequestStatus.NEW,
                    OULaneRequestStatus.FILE_PREPARED, OULaneRequestStatus.FILE_UPLOADED));
    if (currentRequests.size() > 0) {
      throw new CMSException(
          "There is already " + currentRequests.size() + " pending request(s) from: " + toEmail
              + " , Try after sometime.");
    }
  }

  /**
   * The header has twelve columns. Each corporate row fills nine values and ends with a comma,
   * which leaves TAT empty; Discount Code and Expected Volume are not written.
   */
  private void writeCorporateLanesTemplateHeader(BufferedWriter bufferedWriter) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Contract Code,")
        .append("CFT,")
        .append("From,")
        .append("To,").append("Rate Basis,").
            append("Zoom/Express,").append("Rate,").append("Effective Date (dd-MM-yyyy),")
        .append("Expiry Date (dd-MM-yyyy),").append("TAT (in days),").append("Discount Code,")
        .append("Expected Volume (in tons)").append("\n");
    bufferedWriter.write(stringBuilder.toString());
  }

  /**
   * Reads lanes page by page, starting at page 0, and writes each page in one call. The
   * StringBuilder is cleared at the start of every page, so only one page is held in memory.
   * Example with CSV_BATCH_SIZE 500: 1200 lanes give pages of 500, 500 and 200, and the short page
   * ends the loop. Exactly 1000 lanes give an empty third page, which exits through the break.
   */
  private void batchWriteCorporateLanes(List<String> contractCodes,
      String ou, Boolean ouAsOriginCity, BufferedWriter bufferedWriter) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    Integer pageNumber = 0;
    List<ZoomLane> lanes;
    do {
      stringBuilder.setLength(0);
      if (ouAsOriginCity) {
        // pageNumber++ passes the current page and then advances it, so the next iteration asks
        // for the following page.
        lanes = zoomLaneRepository.findByContractAndOriginCity(contractCodes,
            ou, PageRequest.of(pageNumber++, Constants.CSV_BATCH_SIZE));
      } else {
        lanes = zoomLaneRepository.findByContractAndDestinationCity(contractCodes,
            ou, PageRequest.of(pageNumber++, Constants.CSV_BATCH_SIZE));
      }
      if (lanes.size() == 0) {
        break;
      }
      for (ZoomLane lane : lanes) {
        // In the destination pass, a lane whose origin equals its destination is skipped and left
        // to the origin pass.
        if (!ouAsOriginCity && lane.getOriginCity().equals(lane.getDestinationCity())) {
          continue;
        }
        // The dates are shifted by DateUtils.setZoneAsIST and printed as dd-MM-yyyy, the format
        // named in the header. The value written for lane type is "Express" when getIsExpress is
        // true and "Zoom" otherwise.
        stringBuilder.append(lane.getClientContractCode()).append(',').append(
            lane.getCft()).append(',')
            .append(lane.getOriginCity()).append(',').append(lane.getDestinationCity()).append(',')
            .append(lane.getLaneRateBasis())
            .append(',').append(lane.getIsExpress() ? "Express" : "Zoom").append(',')
            .append(lane.getRate())
            .append(',')
            .append(DateUtils.setZoneAsIST(lane.getEffectiveDate()).toString("dd-MM-yyyy"))
            .append(',').append(DateUtils.setZoneAsIST(lane.getExpiryDate()).toString("dd-MM-yyyy"))
            .append(',').append("\n");
      }
      bufferedWriter.write(stringBuilder.toString());
    } while (lanes.size() == Constants.CSV_BATCH_SIZE);
  }

  /**
   * Same flow as downloadCorporateLanes, but the service type is fixed to ZOOM_FRANCHISE and only
   * NEGOTIATED-basis lanes are queried.
   */
  @Override
  @Async
  public void downloadFranchiseNegotiatedLanes(String ou, String toEmail) throws IOException {

    UserContext.current().setEmail(toEmail);

    List<String> contractCodes =
        clientContractRepository.findActiveCodesByStatusInAndServiceType(contractStatusForLanes,
            ServiceType.ZOOM_FRANCHISE);

    OULaneRequest ouLaneRequest = persistOULaneRequest(ServiceType.ZOOM_FRANCHISE, ou);
    File file = new File("/tmp/" + ou + "-" + ServiceType.ZOOM_FRANCHISE
        .toString() + "-" + System
        .currentTimeMillis() + ".csv");

    try (BufferedWriter bufferedWriter = new BufferedWriter(
        new FileWriter(file.getAbsoluteFile(), true))) {
      writeFranchiseLanesTemplateHeader(bufferedWriter);
      batchWriteFranchiseLanes(contractCodes, ou, true, bufferedWriter);
      batchWriteFranchiseLanes(contractCodes, ou, false, bufferedWriter);
    } catch (Exception e) {
      ouLaneRequest.setStatus(OULaneRequestStatus.FAILED);
      ouLaneRequestRepository.save(ouLaneRequest);
      log.warn("Unable to write franchise lanes to file for req id: {} , for: {} ",
          ouLaneRequest.getId(), ouLaneRequest.getRequestedBy());
      throw new CMSException(String.format("Exception while writing to file: %s", e.getMessage()));
    }
    uploadToS3AndEmail(file, ouLaneRequest);
  }

  /**
   * The header has ten columns. Each franchise row fills eight values and a trailing comma, which
   * leaves Expected Volume empty; Discount Code is not written.
   */
  private void writeFranchiseLanesTemplateHeader(BufferedWriter bufferedWriter) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Contract Code,")
        .append("CFT,")
        .append("From,")
        .append("To,").append("Parent Standard Lane Code,")
        .append("Rate,").append("Effective Date (dd-MM-yyyy),")
        .append("Expiry Date (dd-MM-yyyy),").append("Expected Volume (in tons),")
        .append("Discount Code").append("\n");
    bufferedWriter.write(stringBuilder.toString());
  }

  /**
   * The paging and loop exit work as in batchWriteCorporateLanes, with page 0 first and a stop on
   * an empty or short page.
   */
  private void batchWriteFranchiseLanes(List<String> contractCodes,
      String ou, Boolean ouAsOriginCity, BufferedWriter bufferedWriter) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    Integer pageNumber = 0;
    List<ZoomLane> lanes;
    do {
      stringBuilder.setLength(0);
      if (ouAsOriginCity) {
        lanes = zoomLaneRepository
            .findLanesByContractCodesAndOUAndLaneRateBasisAndOriginCity(contractCodes,
                ou, LaneRateBasis.NEGOTIATED, PageRequest.of(pageNumber++, Constants.CSV_BATCH_SIZE));
      } else {
        lanes = zoomLaneRepository
            .findLanesByContractCodesAndOUAndLaneRateBasisAndDestinationCity(contractCodes,
                ou, LaneRateBasis.NEGOTIATED, PageRequest.of(pageNumber++, Constants.CSV_BATCH_SIZE));
      }
      if (lanes.size() == 0) {
        break;
      }
      for (ZoomLane lane : lanes) {
        if (!ouAsOriginCity && lane.getOriginCity().equals(lane.getDestinationCity())) {
          continue;
        }
        stringBuilder.append(lane.getClientContractCode()).append(',')
            .append(lane.getCft()).append(',')
            .append(lane.getOriginCity()).append(',').append(lane.getDestinationCity()).append(',')
            .append(lane.getParentStandardLaneCode()).append(',')
            .append(lane.getRate()).append(',')
            .append(DateUtils.setZoneAsIST(lane.getEffectiveDate()).toString("dd-MM-yyyy"))
            .append(',').append(DateUtils.setZoneAsIST(lane.getExpiryDate()).toString("dd-MM-yyyy"))
            .append(',').append("\n");
      }
      bufferedWriter.write(stringBuilder.toString());
    } while (lanes.size() == Constants.CSV_BATCH_SIZE);
  }

  /**
   * The request is saved after each stage, so its stored status shows how far the export got. The
   * temp file is deleted only after the upload and email steps return without throwing.
   */
  private OULaneRequest uploadToS3AndEmail(File file, OULaneRequest ouLaneRequest) {

    ouLaneRequest.setStatus(OULaneRequestStatus.FILE_PREPARED);
    // uploadOULanes and sendEmail reopen the file from this stored path, so it has to be set
    // before either of them runs.
    ouLaneRequest.setFile(file.getAbsolutePath());
    ouLaneRequestRepository.save(ouLaneRequest);

    ouLaneRequest = uploadOULanes(ouLaneRequest);
    ouLaneRequestRepository.save(ouLaneRequest);
    log.info("Uploaded to s3 : {}", ouLaneRequest.getS3Url());

    ouLaneRequest = sendEmail(ouLaneRequest);
    ouLaneRequestRepository.save(ouLaneRequest);
    log.info("Sent email to : {}", ouLaneRequest.getRequestedBy());

    // delete temporary file
    log.info("Deleting temp file: {}", file.getAbsolutePath());
    file.delete();
    return ouLaneRequest;
  }

  /**
   * createdAt and updatedAt get the same millis. The entity returned by save is the one used
   * afterwards, so its id appears in later logs and saves.
   */
  private OULaneRequest persistOULaneRequest(ServiceType serviceType, String ou) {
    DateTime dateTime = new DateTime();
    OULaneRequest ouLaneRequest = (OULaneRequest.builder()
        .ouCode(ou)
        .status(OULaneRequestStatus.NEW)
        .serviceType(serviceType)
        .requestedBy(UserContext.current().getEmail())
        .createdAt(dateTime.getMillis())
        .updatedAt(dateTime.getMillis())
        .build());
    return ouLaneRequestRepository.save(ouLaneRequest);
  }

  private OULaneRequest uploadOULanes(OULaneRequest ouLaneRequest) {
    File file = new File(ouLaneRequest.getFile());
    try {
      // For example, OU "DEL" gives a key of "ou-addition/DEL_<millis>.csv", which is separate
      // from the local temp file name.
      String key =
          "ou-addition/" + ouLaneRequest.getOuCode() + CONST_UNDERSCORE + System.currentTimeMillis()
              + ".csv";

      // Upload to S3
      URL fileUrl = s3Service.uploadFile(s3BucketName, file, key);

      // Generate presigned S3 URL
      URL preSignedUrl =
          s3Service.generatePresignedUrl(s3BucketName, key, DateTime.now().plusDays(2).toDate());

      // FILE_UPLOADED is set only on the in-memory object; the caller saves it.
      ouLaneRequest.setS3Url(fileUrl.toString());
      ouLaneRequest.setS3PresignedUrl(preSignedUrl.toString());

      ouLaneRequest.setStatus(OULaneRequestStatus.FILE_UPLOADED);

      return ouLaneRequest;
    } catch (Exception e) {
      // The cause is logged in full, but the thrown CMSException has a generic message; the
      // cause's message is kept in errorMessage.
      log.warn(
          "An error occurred while uploading OU Lane for request id = {}, OU Code = {}, Service "
              + "type = {}",
          ouLaneRequest.getId(), ouLaneRequest.getOuCode(), ouLaneRequest.getServiceType()
              .toString(), e);
      ouLaneRequest.setErrorMessage(e.getMessage());
      ouLaneRequest.setStatus(OULaneRequestStatus.FAILED);
      ouLaneRequestRepository.save(ouLaneRequest);
      throw new CMSException("An error occurred while uploading report");
    }

  }

  /**
   * Builds the email for one export. Files above EMAIL_ATTACHMENT_MAX_SIZE are sent as a link to
   * the presigned URL, which expires two days after upload. Smaller files are read fully and
   * attached as CSV. The stream is opened in both cases and closed by try-with-resources. On any
   * error the request is saved as FAILED and CMSException is thrown.
   */
  private SendEmailRequest prepareEmailRequest(final File file,
      final OULaneRequest ouLaneRequest) {
    final SendEmailRequest emailRequest = new SendEmailRequest();
    final List<AttachmentDto> attachmentList = new ArrayList<>();
    final AttachmentDto dto = new AttachmentDto();
    try (FileInputStream fis = new FileInputStream(file)) {
      String emailContent;

      // If report is too large , attach url in email and send
      if (file.length() > Constants.EMAIL_ATTACHMENT_MAX_SIZE) {
        emailContent = String
            .format("Please click <a href='%s'>here</a> to download the report <br>",
                ouLaneRequest.getS3PresignedUrl());
      } else {
        emailContent = "Please find attached the report.";
        dto.setData(IOUtils.toByteArray(fis));
        dto.setName(file.getName());
        dto.setType("application/csv");
        attachmentList.add(dto);
        // The attachment list is set only in this branch, so link-only emails carry no attachment
        // list.
        emailRequest.setAttachmentList(attachmentList);
      }
      emailRequest.setFrom("lane-reports@sender.example");
      emailRequest.setBody(emailContent);
      emailRequest.setSubject("LANES");
      // The single recipient is requestedBy, which came from UserContext when the request was
      // created.
      emailRequest.setTo(Collections.singletonList(ouLaneRequest.getRequestedBy()));
    } catch (Exception e) {
      log.warn("Error in preparing mail request. Error -{}", e);
      ouLaneRequest.setErrorMessage(e.getMessage());
      ouLaneRequest.setStatus(OULaneRequestStatus.FAILED);
      ouLaneRequestRepository.save(ouLaneRequest);
      throw new CMSException("Error in preparing mail request");
    }
    return emailRequest;
  }

  private OULaneRequest sendEmail(final OULaneRequest ouLaneRequest) {
    File file = new File(ouLaneRequest.getFile());
    SendEmailRequest emailRequest = prepareEmailRequest(file, ouLaneRequest);
    // The result depends only on the response code. A non-success code logs a warning and records
    // the response message, but nothing is thrown.
    SendEmailResponse emailResponse = emailService.send(emailRequest);
    // The response code is compared with the int value of the SUCCESS code.
    if (emailResponse.getCode() != ResponseStatusEnum.SUCCESS.getCode().intValue()) {
      log.warn("Failed to send email. Response - {}", emailResponse);
      ouLaneRequest.setErrorMessage(emailResponse.getMessage());
    }
    // The status becomes FILE_MAILED whether or not the send succeeded, so a failed send shows
    // only through errorMessage.
    ouLaneRequest.setStatus(OULaneRequestStatus.FILE_MAILED);
    return ouLaneRequest;
  }
}
