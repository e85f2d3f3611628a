/*
 * Declares how CMS supporting documents are stored, read and removed, with one set of methods for
 * a temporary store and another for the main store. Multipart uploads return an
 * UploadDocumentPojo, and reads return either raw bytes or a String-to-String map.
 */
package com.dortavik.cms.service;

import com.dortavik.finance.pojo.UploadDocumentPojo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface DocumentsUploadService {
  /**
   * Takes an array of multipart files plus a hash string, and may throw IOException, the checked
   * exception that reading multipart content can raise.
   */
  UploadDocumentPojo uploadCMSDocumentsToTempS3(MultipartFile[] files, String hash)
      throws IOException;

  byte[] getCMSSupportingDocumentFromTempS3(String key) throws IOException;

  void removeCMSSupportingDocumentFormTempS3(String hashKey) throws FileNotFoundException;

  /**
   * This upload takes a String-to-String map with a document name, directory and id instead of
   * multipart files, and declares only FileNotFoundException.
   */
  UploadDocumentPojo uploadDocumentsToS3(
      Map<String, String> map, String documentName, String directory, String Id)
      throws FileNotFoundException;

  Map<String, String> getAllCMSSupportingDocumentFromS3(String documentId, String directory)
      throws Exception;

  byte[] getCMSSupportingDocumentFromS3(String key) throws Exception;

  byte[] getCMSSupportingDocumentFromS3WithFileHash(String fileHash) throws Exception;

  /**
   * Returns a boxed Boolean rather than boolean, so the type permits null besides true and false.
   */
  Boolean removeCMSSupportingDocumentFromS3(String fileName) throws Exception;

  String uploadEntityDocuments(Map<String, String> documents, Long id, String entityType);

  /**
   * Has the same parameters and checked exception as the temporary upload at the top, but targets
   * the main store.
   */
  UploadDocumentPojo uploadCMSDocumentsToS3(MultipartFile[] files, String hash) throws IOException;
}
