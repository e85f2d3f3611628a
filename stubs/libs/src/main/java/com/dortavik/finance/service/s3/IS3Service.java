// Stand-in for the maker's finance library: object storage (bucket + key) behind the S3 API the service uses.
package com.dortavik.finance.service.s3;

import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

public interface IS3Service {

  /** The object's URL, or null when it could not be stored. */
  URL uploadFile(String bucket, InputStream inputStream, String key) throws FileNotFoundException;

  URL uploadFile(String bucket, File file, String key) throws FileNotFoundException;

  /** The object, or null when there is none. */
  S3Object viewDocumentFromS3(String bucket, String key) throws FileNotFoundException;

  /** Keys (full) of the objects whose key starts with the prefix. */
  List<String> getAllDocumentsFromS3(String bucket, String prefix);

  boolean removeDocumentFromS3(String bucket, String key);

  URL generatePresignedUrl(String bucket, String key, Date expiry);
}
