// Stand-in for the maker's finance library: the S3 service, keeping objects as files under ${finance.s3.local-dir}/<bucket>/<key>.
package com.dortavik.finance.service.s3.impl;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.service.s3.IS3Service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * URLs handed out are file: URLs of the stored objects, readable by anyone on this machine
 * (presigned URLs are the same URLs; they do not expire).
 */
@Service
public class S3ServiceImpl implements IS3Service {

  private static final Logger log = LoggerFactory.getLogger(S3ServiceImpl.class);

  private static volatile Path root = Paths.get("/tmp/cms-s3").toAbsolutePath();

  @Value("${finance.s3.local-dir:/tmp/cms-s3}")
  private String localDir;

  @PostConstruct
  public void init() throws IOException {
    root = Paths.get(localDir).toAbsolutePath().normalize();
    Files.createDirectories(root);
    log.info("S3 objects are kept under {}", root);
  }

  /** The folder holding one sub-folder per bucket. */
  public static Path localRoot() {
    return root;
  }

  @Override
  public URL uploadFile(String bucket, InputStream inputStream, String key) throws FileNotFoundException {
    Path target = resolve(bucket, key);
    try {
      Files.createDirectories(target.getParent());
      Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
      return target.toUri().toURL();
    } catch (IOException e) {
      log.error("Could not store {}/{}", bucket, key, e);
      return null;
    }
  }

  @Override
  public URL uploadFile(String bucket, File file, String key) throws FileNotFoundException {
    if (file == null || !file.isFile()) {
      throw new FileNotFoundException("No file " + file);
    }
    try (InputStream inputStream = Files.newInputStream(file.toPath())) {
      return uploadFile(bucket, inputStream, key);
    } catch (IOException e) {
      log.error("Could not read {}", file, e);
      return null;
    }
  }

  @Override
  public S3Object viewDocumentFromS3(String bucket, String key) throws FileNotFoundException {
    Path source = resolve(bucket, key);
    if (!Files.isRegularFile(source)) {
      log.warn("No object {} in bucket {}", key, bucket);
      return null;
    }
    try {
      byte[] content = Files.readAllBytes(source);
      ObjectMetadata metadata = new ObjectMetadata();
      metadata.setContentLength(content.length);
      // The content type is guessed from the key's file extension each time the object is read,
      // with application/octet-stream when the extension is unknown; real S3 instead returns the
      // Content-Type stored with the object when it was uploaded, so the two can differ for the
      // same key.
      String contentType = URLConnection.guessContentTypeFromName(source.getFileName().toString());
      metadata.setContentType(contentType != null ? contentType : "application/octet-stream");
      metadata.setLastModified(new Date(Files.getLastModifiedTime(source).toMillis()));
      S3Object s3Object = new S3Object();
      s3Object.setBucketName(bucket);
      s3Object.setKey(key);
      s3Object.setObjectMetadata(metadata);
      s3Object.setObjectContent(new ByteArrayInputStream(content));
      return s3Object;
    } catch (IOException e) {
      throw new FileNotFoundException(String.format("Cannot read object %s in bucket %s: %s", key, bucket,
          e.getMessage()));
    }
  }

  @Override
  public List<String> getAllDocumentsFromS3(String bucket, String prefix) {
    Path bucketDir = bucketDir(bucket);
    if (!Files.isDirectory(bucketDir)) {
      return Collections.emptyList();
    }
    String keyPrefix = prefix == null ? "" : prefix;
    try (Stream<Path> files = Files.walk(bucketDir)) {
      return files.filter(Files::isRegularFile)
          .map(file -> bucketDir.relativize(file).toString().replace(File.separatorChar, '/'))
          .filter(key -> key.startsWith(keyPrefix))
          .sorted()
          .collect(Collectors.toList());
    } catch (IOException e) {
      log.error("Could not list bucket {}", bucket, e);
      return Collections.emptyList();
    }
  }

  @Override
  public boolean removeDocumentFromS3(String bucket, String key) {
    try {
      Files.deleteIfExists(resolve(bucket, key));
      return true;
    } catch (IOException e) {
      log.error("Could not remove {}/{}", bucket, key, e);
      return false;
    }
  }

  @Override
  public URL generatePresignedUrl(String bucket, String key, Date expiry) {
    try {
      return resolve(bucket, key).toUri().toURL();
    } catch (FileNotFoundException | MalformedURLException e) {
      log.error("No URL for {}/{}", bucket, key, e);
      return null;
    }
  }

  private Path bucketDir(String bucket) {
    return root.resolve(bucket == null ? "" : bucket).normalize();
  }

  /** Keys may hold '/' (folders) but must stay inside their bucket. */
  private Path resolve(String bucket, String key) throws FileNotFoundException {
    if (bucket == null || bucket.trim().isEmpty() || key == null || key.trim().isEmpty()) {
      throw new FileNotFoundException("Bucket and key are required");
    }
    Path bucketDir = bucketDir(bucket);
    Path target = bucketDir.resolve(key).normalize();
    if (!bucketDir.getParent().equals(root) || !target.startsWith(bucketDir) || target.equals(bucketDir)) {
      throw new FileNotFoundException(String.format("Invalid bucket %s or key %s", bucket, key));
    }
    return target;
  }
}
