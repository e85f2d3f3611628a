/*
 * Exposes REST endpoints under /documents that hand multipart uploads, S3 upload maps, file reads
 * and deletions to DocumentsUploadService and wrap what it returns in Response. Most endpoints
 * trim string parameters with StringUtils.trimString before calling the service. Service outcomes
 * such as missing files, null results or a false delete flag become CMSException with BAD_REQUEST
 * or INTERNAL_ERROR codes. The only state shared across requests is the injected service and the
 * configured bucket name, which limits the listing endpoint; the endpoints need no order of calls
 * among themselves.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.S3DocumentDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.pojo.UploadDocumentPojo;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.utils.StringUtils;

import io.swagger.annotations.ApiImplicitParam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/documents")
public class DocumentUploadController {

  private static final Logger log = LoggerFactory.getLogger(DocumentUploadController.class);

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private DocumentsUploadService documentsUploadService;

  /**
   * Injected from the finance.aws.bucket property; getAllFilesFromS3 compares the trimmed bucket
   * parameter against it with equals and rejects any other value, so this is the only bucket that
   * can be listed.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  /**
   * Binds entitytype to the EntityType enum, so an unknown value fails at binding before the
   * service runs; the enum's name() string, together with the raw multipart array, goes to
   * uploadCMSDocumentsToTempS3.
   */
  @RequestMapping(value = "/localupload", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<UploadDocumentPojo> uploadDocumentsToLocal(
      @RequestBody MultipartFile[] documentList, @RequestParam(name = "entitytype", required = true) EntityType entityType)
      throws IOException {
    UploadDocumentPojo uploadDocumentPojo = documentsUploadService
        .uploadCMSDocumentsToTempS3(documentList, entityType.name());
    return new Response<UploadDocumentPojo>(uploadDocumentPojo);
  }

  @RequestMapping(value = "/local", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<byte[]> getDocumentFromLocalDir(
      @RequestParam(name = "filepath", required = true) String filePath) {
    // FileNotFoundException is a subclass of IOException, so it has to be caught first: a missing
    // file maps to BAD_REQUEST, while any other read failure maps to INTERNAL_ERROR with the path
    // in the message.
    try {
      filePath = StringUtils.trimString(filePath);
      byte[] byteArray = documentsUploadService.getCMSSupportingDocumentFromTempS3(filePath);
      // A null array and a zero-length array are both reported the same way as a missing file, so
      // the caller never receives an empty body from this endpoint.
      if (byteArray == null || byteArray.length <= 0) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            String.format("File not found in specified path: %s", filePath));
      }
      return new Response<byte[]>(byteArray);
    } catch (FileNotFoundException fnfe) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("File not found in specified path: %s", filePath));
    } catch (IOException e) {
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          String.format("Some error occurred when reading file content. File: %s ", filePath));
    }
  }

  /**
   * Only FileNotFoundException is translated to BAD_REQUEST here; other exceptions from the
   * service propagate unchanged, and success returns no body.
   */
  @RequestMapping(value = "/local", method = RequestMethod.DELETE)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void removeDocumentFromLocalDir(
      @RequestParam(name = "filepath", required = true) String filePath) {
    try {
      filePath = StringUtils.trimString(filePath);
      documentsUploadService.removeCMSSupportingDocumentFormTempS3(filePath);
    } catch (FileNotFoundException fnfe) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("File not found in specified path: %s", filePath));
    }
  }

  /**
   * The service receives the DTO's file-name-to-path map, the entity type as its enum name, the
   * entity identifier as a string and null as its fourth argument.
   */
  @RequestMapping(value = "/s3upload", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<UploadDocumentPojo> uplaodDocumentsToS3(
      @RequestBody S3DocumentDTO s3DocumentDTO) throws IOException {
    UploadDocumentPojo uploadDocumentPojo = documentsUploadService
        .uploadDocumentsToS3(s3DocumentDTO.getFileNamePathMap(), s3DocumentDTO.getEntityType().name(),
            s3DocumentDTO.getEntityIdentifier().toString(), null);
    return new Response<>(uploadDocumentPojo);
  }

  /**
   * Both parameters are checked for emptiness before they are trimmed. After that, the trimmed
   * bucket must equal FINANCE_BUCKET: for example, " x " becomes "x" and is accepted only when the
   * property is also "x".
   */
  @RequestMapping(value = "/s3allfiles", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Map> getAllFilesFromS3(@RequestParam(name = "bucket", required = true) String bucket,
      @RequestParam(name = "filepath", required = true) String filePath) throws Exception {
    if (StringUtils.isEmpty(bucket) || StringUtils.isEmpty(filePath)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    bucket = StringUtils.trimString(bucket);
    if (!bucket.equals(FINANCE_BUCKET)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    filePath = StringUtils.trimString(filePath);
    Map<String, String> allFiles;
    // Any CMSException from the service is logged with the bucket and path and then replaced by a
    // generic BAD_REQUEST, so the service's own code and message do not reach the caller.
    try {
      allFiles = documentsUploadService.getAllCMSSupportingDocumentFromS3(bucket, filePath);
    } catch(CMSException ex){
      log.warn("bucket = {}, filePath = {}, Keys are null", bucket, filePath);
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    return new Response<>(allFiles);
  }
  /**
   * Only a null result is rejected with "File not found in S3"; a zero-length array is wrapped and
   * returned as is, unlike the /local read.
   */
  @RequestMapping(value = "/s3file", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<byte[]> getFileFromS3(@RequestParam(name = "filehash", required = true) String fileHash)
      throws Exception {
    if(StringUtils.isEmpty(fileHash)){
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    fileHash = StringUtils.trimString(fileHash);
    byte[] byteArray = documentsUploadService.getCMSSupportingDocumentFromS3(fileHash);
    if (byteArray == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "File not found in S3");
    }
    return new Response<byte[]>(byteArray);
  }

  /**
   * Unlike /s3file, the hash is passed to getCMSSupportingDocumentFromS3WithFileHash without
   * trimming, and whatever array the service returns is wrapped, null included.
   */
  @RequestMapping(value = "/s3file-key", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<byte[]> getFileFromS3UsingKey(@RequestParam(name = "filehash", required = true) String fileHash)
      throws Exception {
    if (StringUtils.isEmpty(fileHash)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    byte[] byteArray = documentsUploadService.getCMSSupportingDocumentFromS3WithFileHash(fileHash);
    return new Response<>(byteArray);
  }

  /**
   * The service reports success as a boolean; true becomes Response(true), while false is logged
   * and turned into a BAD_REQUEST asking the caller to retry, so the body never carries false.
   */
  @RequestMapping(value = "/s3file", method = RequestMethod.DELETE)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Boolean> deleteFileFromS3(
      @RequestParam(name = "filehash", required = true) String fileHash)
      throws Exception {
    if(StringUtils.isEmpty(fileHash)){
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    fileHash = StringUtils.trimString(fileHash);
    if (documentsUploadService.removeCMSSupportingDocumentFromS3(fileHash)) {
      return new Response<Boolean>(true);
    }
    log.warn("filehash = {}, Failed to remove file from S3", fileHash);
    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Attempt to remove file from S3 failed. Please Try Again");
  }


  @RequestMapping(value = "/s3Files-upload", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<UploadDocumentPojo> uploadMultiPartFilesToS3(
      @RequestBody MultipartFile[] documentList, @RequestParam(name = "entitytype", required = true) EntityType entityType)
      throws IOException {
    // A null multipart array is rejected here with BAD_REQUEST before uploadCMSDocumentsToS3 is
    // called with the enum name of the entity type.
    if(documentList == null){
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          ResponseStatus.BAD_REQUEST.getErrorMessage());
    }
    UploadDocumentPojo uploadDocumentPojo = documentsUploadService
        .uploadCMSDocumentsToS3(documentList, entityType.name());
    return new Response<UploadDocumentPojo>(uploadDocumentPojo);
  }

}
