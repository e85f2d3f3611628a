// Stand-in for the maker's finance library: base of the service's document upload service (temporary uploads through IS3Service).
package com.dortavik.finance.service.abstracts;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.service.s3.IS3Service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractDocumentsUpload {

  private static final Logger log = LoggerFactory.getLogger(AbstractDocumentsUpload.class);

  @Autowired
  private IS3Service documentStore;

  /** False when the file could not be stored. */
  public boolean uploadDocumentToTempS3(String bucket, MultipartFile multipartFile, String key) {
    try (InputStream in = multipartFile.getInputStream()) {
      return documentStore.uploadFile(bucket, in, key) != null;
    } catch (IOException e) {
      log.error("Could not store {} as {}/{}", multipartFile.getOriginalFilename(), bucket, key, e);
      return false;
    }
  }

  public S3Object getSupportingDocumentFromTempS3(String bucket, String key) throws FileNotFoundException {
    S3Object object = documentStore.viewDocumentFromS3(bucket, key);
    if (object == null) {
      throw new FileNotFoundException(String.format("No object %s in bucket %s", key, bucket));
    }
    return object;
  }

  /** Throws FileNotFoundException when there is no such document. */
  public void removeSupportingDocumentFormTempS3(String bucket, String key) throws FileNotFoundException {
    List<String> keys = documentStore.getAllDocumentsFromS3(bucket, key);
    if (!keys.contains(key)) {
      throw new FileNotFoundException(String.format("No document %s in bucket %s", key, bucket));
    }
    if (!documentStore.removeDocumentFromS3(bucket, key)) {
      throw new FileNotFoundException(String.format("Could not remove document %s from bucket %s", key, bucket));
    }
  }
}
