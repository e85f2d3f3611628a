/*
 * Stores free-text remarks with optional file attachments in MongoDB against an entity name and
 * identifier, and keeps the attachment files in S3 under a per-remark folder. Creating a remark
 * saves it once to get its id, uploads the file to a folder built from that id, then saves the
 * folder path on the remark. Readers list that folder's contents through the documents upload
 * service, so the stored attachment URL is a folder prefix, not a file key. Archiving only sets a
 * flag, while remarks never linked to an entity identifier are deleted with their S3 files after a
 * day.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.converter.impl.RemarkConverter;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.entity.mongo.Remark;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.RemarkRepository;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("remarkService")
public class RemarkServiceImpl implements RemarkService {

  private static final Logger log = LoggerFactory.getLogger(RemarkServiceImpl.class);

  @Autowired private MongoTemplate mongoTemplate;

  @Autowired private RemarkRepository remarkRepository;

  @Autowired private RemarkConverter remarkConverter;

  @Autowired private IS3Service s3Service;

  @Autowired private DocumentsUploadService documentsUploadService;

  /**
   * Bucket that holds every remark attachment; the same value is used for upload, listing and
   * deletion.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  @Override
  public List<RemarkDTO> findRemarksByEntityNameAndIdentifier(String entityName,
      String entityIdentifier, Integer pageNumber, Integer resultsPerPage) {
    // Page numbers are zero-based and results come newest first by created_at; the repository
    // query excludes archived remarks.
    Pageable pageableRequest =
        PageRequest.of(
            pageNumber, resultsPerPage, new Sort(Sort.Direction.DESC, "created_at"));
    List<Remark> resultSet =
        remarkRepository.findByEntityIdentifierEqualsAndEntityNameEqualsAndIsArchivedIsFalse(
            entityIdentifier, entityName, pageableRequest);
    List<RemarkDTO> remarkDTOList = new ArrayList<RemarkDTO>();
    for (Remark remark : resultSet) {
      RemarkDTO remarkDTO = remarkConverter.convertFrom(remark);
      // A failed attachment lookup only blanks that remark's file map, so one unreadable folder
      // does not fail the whole page.
      try {
        remarkDTO.setFileNamePathMap(
            documentsUploadService.getAllCMSSupportingDocumentFromS3(
                FINANCE_BUCKET, remark.getAttachmentUrl()));
      } catch (Exception e) {
        remarkDTO.setFileNamePathMap(null);
      }
      remarkDTOList.add(remarkDTO);
    }

    return remarkDTOList;
  }

  @Override
  public void archive(String entityName, String entityIdentifier) {
    // Every remark of the entity is flagged, including ones already archived, and all are written
    // back in one saveAll call.
    List<Remark> remarks =
        remarkRepository.findByEntityIdentifierEqualsAndEntityNameEquals(
            entityIdentifier, entityName);
    for (Remark remark : remarks) {
      remark.setIsArchived(Boolean.TRUE);
    }
    remarkRepository.saveAll(remarks);
  }

  @Override
  public RemarkDTO create(RemarkDTO remarkDTO) {
    // At least one of attachment and text must be present; an attachment with null text, or text
    // with no attachment, both pass.
    if (remarkDTO.getAttachment() == null && remarkDTO.getRemark() == null) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Remark can't be empty");
    }

    // Saved first without the attachment because the upload folder is built from the generated id;
    // the creator comes from the current user context.
    Remark remark =
        remarkRepository.save(
            Remark.builder()
                .remarks(remarkDTO.getRemark())
                .entityName(remarkDTO.getEntityName())
                .entityStatus(remarkDTO.getEntityStatus())
                .entityIdentifier(remarkDTO.getEntityIdentifier())
                .isArchived(false)
                .createdAt(new DateTime())
                .username(UserContext.current().getUsername())
                .build());

    MultipartFile supportingDocument = remarkDTO.getAttachment();
    if (supportingDocument != null) {
      // For id abc and file a.pdf the object key is cms/remarks/abc/a.pdf, while the value stored
      // as the attachment URL is the folder cms/remarks/abc/, which the second save persists.
      String uploadPath = uploadRemarkSupportingDocToS3(remark.getId(), supportingDocument);

      remark.setAttachmentUrl(uploadPath);
      remark.setOriginalFileName(supportingDocument.getOriginalFilename());
      remark = remarkRepository.save(remark);
    }

    RemarkDTO created = remarkConverter.convertFrom(remark);
    // The file map is filled only when an attachment was sent; a lookup failure leaves it null,
    // and the remark is still returned as created.
    if (supportingDocument != null) {
      try {
        created.setFileNamePathMap(
            documentsUploadService.getAllCMSSupportingDocumentFromS3(
                FINANCE_BUCKET, remark.getAttachmentUrl()));
      } catch (Exception e) {
        created.setFileNamePathMap(null);
      }
    }

    return created;
  }

  /**
   * This will attach the remark with the entity, or fill in the null values of the remark. The
   * entityName is set whenever it is passed; entityIdentifier and entityStatus are only set on
   * remarks where those fields are not present yet.
   *
   * @param remarkIds remarkIds whose fields are to be updated
   * @param entityName entityName of remark, overwritten when passed
   * @param entityIdentifier entityIdentifier of remark, will be updated if not present
   * @param entityStatus entityStatus of remark, will be updated if not present
   * @return list of entities
   */
  @Override
  public List<RemarkDTO> associateWithEntity(
      List<String> remarkIds, String entityName, String entityIdentifier, String entityStatus) {
    boolean updated = false;
    // Only non-archived remarks among the ids are loaded; unknown or archived ids are skipped.
    List<Remark> remarks = remarkRepository.findByIdInAndIsArchivedIsFalse(remarkIds);
    List<Remark> remarksToUpdate = new ArrayList<>();
    List<RemarkDTO> updatedRemarksDTOList = new ArrayList<>();
    for (Remark remark : remarks) {
      // Reset for each remark so that only remarks changed by at least one rule are saved.
      // Example: identifier already set and status null, with all three arguments given, gives a
      // new name and a status but keeps the old identifier.
      updated = false;
      if (entityName != null) {
        remark.setEntityName(entityName);
        updated = true;
      }
      if (entityIdentifier != null && remark.getEntityIdentifier() == null) {
        remark.setEntityIdentifier(entityIdentifier);
        updated = true;
      }
      if (entityStatus != null && remark.getEntityStatus() == null) {
        remark.setEntityStatus(entityStatus);
        updated = true;
      }
      if (updated) {
        remarksToUpdate.add(remark);
      }
    }
    // Remarks left unchanged are neither saved nor returned, so the result can be shorter than
    // remarkIds, or empty.
    if (remarksToUpdate.size() > 0) {
      updatedRemarksDTOList =
          remarkConverter.convertListFrom(remarkRepository.saveAll(remarksToUpdate));
    }
    return updatedRemarksDTOList;
  }

  /**
   * Reads the whole file into memory, uploads it under cms/remarks/<remarkId>/ with its original
   * file name, and returns the folder prefix rather than the full key. An unreadable file or a
   * null file name is a bad request; a FileNotFoundException from the upload or a null URL is an
   * internal error.
   */
  private String uploadRemarkSupportingDocToS3(String remarkId, MultipartFile supportingDoc) {
    InputStream inputStream;

    // read the multipart file into an input stream
    try {
      byte[] byteArr = supportingDoc.getBytes();
      inputStream = new ByteArrayInputStream(byteArr);
    } catch (IOException e) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Multipart file IO error");
    }

    String bucket = FINANCE_BUCKET;
    String uploadPath = String.format("%s/%s/%s/", "cms", "remarks", remarkId);

    // s3Service to upload file
    if (supportingDoc.getOriginalFilename() == null) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Attachment FileName cannot be null/empty");
    }
    String keyName = uploadPath.concat(supportingDoc.getOriginalFilename());

    URL fileUrl;

    try {
      fileUrl = s3Service.uploadFile(bucket, inputStream, keyName);
    } catch (FileNotFoundException e) {
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), "S3 Upload Failed");
    }

    if (fileUrl == null) {
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), "S3 Upload Failed");
    }

    return uploadPath;
  }

  @Override
  public void archiveRemark(String remarkId) {
    // Archived remarks are found too, so archiving twice just saves the flag again; an unknown id
    // is a bad request.
    Remark remark = remarkRepository.findByIdEquals(remarkId);
    if (remark == null) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Remark not found for id:" + remarkId);
    }
    remark.setIsArchived(true);
    log.info("Remark archived for id:" + remarkId);
    remarkRepository.save(remark);
  }

  @Override
  public void deleteOrphanRemarks() {
    // Orphans are remarks whose entityIdentifier field is absent and that were created more than
    // 24 hours ago, so a new remark has a day to be linked through associateWithEntity.
    DateTime dateTime = new DateTime();
    dateTime = dateTime.minusDays(1);
    List<Remark> remarks =
        remarkRepository.findByEntityIdentifierExistsAndCreatedAtLessThan(Boolean.FALSE, dateTime);
    if (remarks.isEmpty()) {
      return;
    }

    List<String> allKeys = Lists.newArrayList();
    String relativeFolder = null;
    for (Remark remark : remarks) {
      relativeFolder = remark.getAttachmentUrl();
      log.info("Deleting orphan remark with id " + remark.getId());
      // The Mongo record is deleted before its folder is listed; remarks with no attachment stop
      // here.
      remarkRepository.delete(remark);
      if (StringUtils.isEmpty(relativeFolder)) {
        continue;
      }
      // Listing failures, a null list included, are logged and skipped so that the remaining
      // orphans are still processed.
      try {
        List<String> s3Documents =
            s3Service.getAllDocumentsFromS3(FINANCE_BUCKET, relativeFolder);
        if (s3Documents == null) {
          throw new CMSException(String.format("File not found in Directory [%s]", relativeFolder));
        }
        allKeys.addAll(s3Documents);
      } catch (Exception e) {
        log.info(
            "Get attachment file name path map failed for remark : {}. Error - {}",
            remark.getId(),
            e);
      }
    }

    // Files are removed only after every record has been handled; a false result is logged and
    // does not stop the loop.
    for (String key : allKeys) {
      if (!s3Service.removeDocumentFromS3(FINANCE_BUCKET, key)) {
        log.error("File not deleted successfully {}", key);
      }
    }
  }
}
