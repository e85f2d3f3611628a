/*
 * Stores, lists, reads and deletes CMS supporting documents in Amazon S3. It uses two configured
 * buckets: a temp bucket for staging and a main finance bucket for permanent copies. A typical
 * flow first uploads files to the temp bucket under fresh time-based UUIDs. uploadDocumentsToS3
 * then copies each staged object into a "cms/<entity>/<identifier>/" folder in the main bucket and
 * deletes the temp copy once that copy succeeds. Listing a folder maps file names to keys encoded
 * with the current user's token, and the read and delete methods decode such a string with the
 * token to find the object.
 */
package com.dortavik.cms.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.pojo.UploadDocumentPojo;
import com.dortavik.finance.service.abstracts.AbstractDocumentsUpload;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.utils.EncryptionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.finance.utils.TimeUUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DocumentsUploadServiceImpl extends AbstractDocumentsUpload implements DocumentsUploadService {

    private static final Logger log = LoggerFactory.getLogger(DocumentsUploadServiceImpl.class);

    @Autowired
    private IS3Service s3Service;

    /**
     * Permanent bucket used by the uploads, the hash lookup and the decoded-key read and delete;
     * getAllCMSSupportingDocumentFromS3 takes its bucket from the caller instead.
     */
    @Value("${finance.aws.bucket}")
    private String FINANCE_BUCKET;

    /**
     * Staging bucket: temp uploads land here, and uploadDocumentsToS3 reads its sources from here
     * and deletes them after copying.
     */
    @Value("${finance.aws.temp.bucket}")
    private String TEMP_FINANCE_BUCKET;

    @Override
    public UploadDocumentPojo uploadCMSDocumentsToTempS3(MultipartFile[] multipartFileList, String entityName)
            throws IOException {

        Map<String, String> successfulUploadsNameHashMap = new HashMap<>();
        List<String> unsuccessfulUploadList = new ArrayList<>();
        UploadDocumentPojo uploadDocumentPojo = new UploadDocumentPojo();

        //            Upload multipartFileList to temp and generate hashcode
        for (MultipartFile multipartFile : multipartFileList) {
            //          Generate unique identifier
            String fileHashcode = TimeUUID.createUUID().toString();
            // Each file gets its own UUID, so two files with the same original name still go to
            // different keys; the key layout is decided by the inherited uploadDocumentToTempS3.
            if (uploadDocumentToTempS3(TEMP_FINANCE_BUCKET, multipartFile, fileHashcode)) {
                log.info("Successfully uploaded file {} to temp s3 bucket. Encoded file name - {}", multipartFile
                        .getOriginalFilename(), fileHashcode);
                // Keyed by original file name, so when two files share a name only the later hash
                // stays in the map, though both were uploaded.
                successfulUploadsNameHashMap.put(multipartFile.getOriginalFilename(), fileHashcode);
            } else {
                log.error("Error while uploading file {} to temp s3 bucket. Encoded file name - {}", multipartFile
                        .getOriginalFilename(), fileHashcode);
                // A failed file is recorded by name and the loop goes on, so one failure does not
                // stop the rest of the batch.
                unsuccessfulUploadList.add(multipartFile.getOriginalFilename());
            }
        }

        uploadDocumentPojo.setSuccessfulUploadsNameHashMap(successfulUploadsNameHashMap);
        uploadDocumentPojo.setUnsuccessfulUploadList(unsuccessfulUploadList);
        return uploadDocumentPojo;
    }

    @Override
    public UploadDocumentPojo uploadCMSDocumentsToS3(MultipartFile[] multipartFileList, String entityName)
            throws IOException {

        Map<String, String> successfulUploadsNameHashMap = new HashMap<>();
        List<String> unsuccessfulUploadList = new ArrayList<>();
        UploadDocumentPojo uploadDocumentPojo = new UploadDocumentPojo();

        String bucket = FINANCE_BUCKET;

        // One UUID serves the whole call, so every file in the batch lands in the same folder;
        // e.g. entityName "contract" gives "cms/contract/<uuid>/".
        String fileHashcode = TimeUUID.createUUID().toString();
        // FilenameUtils.getName keeps only the last path segment, so an entityName such as "a/b"
        // contributes just "b" to the folder.
        String uploadPath = String.format("%s/%s/%s/", "cms", FilenameUtils.getName(entityName), fileHashcode);

        URL s3Url;
        //            Upload multipartFileList to finance
        for (MultipartFile multipartFile : multipartFileList) {

            String keyName = getRelativeFilePath(uploadPath, multipartFile.getOriginalFilename());

            // An IOException from getInputStream propagates and aborts the files not yet
            // processed; a null URL from the S3 service counts as a failed upload.
            s3Url = s3Service.uploadFile(bucket, multipartFile.getInputStream(), keyName);
            if (s3Url == null) {
                unsuccessfulUploadList.add(multipartFile.getOriginalFilename());
            } else {
                // Every successful file maps to the same shared hash, which names the folder
                // rather than the individual file.
                successfulUploadsNameHashMap.put(multipartFile.getOriginalFilename(), fileHashcode);
            }
        }

        uploadDocumentPojo.setSuccessfulUploadsNameHashMap(successfulUploadsNameHashMap);
        uploadDocumentPojo.setUnsuccessfulUploadList(unsuccessfulUploadList);
        return uploadDocumentPojo;
    }

    @Override
    public byte[] getCMSSupportingDocumentFromTempS3(String filePath) throws IOException {
        // Reads the whole staged object into memory; a null content stream is turned into a
        // CMSException.
        S3Object s3Object = getSupportingDocumentFromTempS3(TEMP_FINANCE_BUCKET, filePath);
        if (s3Object.getObjectContent() != null) {
            return IOUtils.toByteArray(s3Object.getObjectContent());
        } else {
            throw new CMSException("S3 content is not present. File might be unreadable or corrupted");
        }
    }

    @Override
    public void removeCMSSupportingDocumentFormTempS3(String filePath) throws FileNotFoundException {
        removeSupportingDocumentFormTempS3(TEMP_FINANCE_BUCKET, filePath);
    }

    @Override
    public UploadDocumentPojo uploadDocumentsToS3(Map<String, String> fileNamePathMap, String entityName,
            String identifier, String path) throws FileNotFoundException {

        List<String> unsuccessfulUploadList = new ArrayList<>();
        UploadDocumentPojo uploadDocumentPojo = new UploadDocumentPojo();

        String bucket = FINANCE_BUCKET;

        // E.g. entityName "contract", identifier "42" and path "support-documents/" give
        // "cms/contract/42/support-documents/"; path is trimmed and appended as is, so it needs
        // its own trailing slash to act as a subfolder.
        String uploadPath = String.format("%s/%s/%s/", "cms", FilenameUtils.getName(entityName), identifier);
        uploadPath = StringUtils.isEmpty(path) ? uploadPath : uploadPath.concat(StringUtils
                .trimString(path));

        URL fileUrl;
        //            Move files from the temp bucket to finance
        for (Map.Entry<String, String> keyValueEntrySet : fileNamePathMap.entrySet()) {
            // Map keys are the target file names and values are the temp-bucket keys of the staged
            // objects.
            S3Object s3Object = s3Service.viewDocumentFromS3(TEMP_FINANCE_BUCKET, keyValueEntrySet.getValue());

            String keyName = getRelativeFilePath(uploadPath, keyValueEntrySet.getKey());
            fileUrl = s3Service.uploadFile(bucket, s3Object.getObjectContent(), keyName);
            if (fileUrl == null) {
                // Failures are recorded by temp key rather than by file name, unlike the
                // MultipartFile uploads.
                unsuccessfulUploadList.add(keyValueEntrySet.getValue());
            } else {
                //                    Remove from temp if successfully uploaded to relative path
                removeCMSSupportingDocumentFormTempS3(keyValueEntrySet.getValue());
            }
        }

        uploadDocumentPojo.setUnsuccessfulUploadList(unsuccessfulUploadList);
        uploadDocumentPojo.setUploadS3BucketName(bucket);
        // Callers get the folder path, not individual keys; the files can be found later by
        // listing that folder.
        uploadDocumentPojo.setUploadS3RelativeFolder(uploadPath);

        return uploadDocumentPojo;
    }

    /**
     * Used where a folder is expected to hold one document: a null or empty listing throws,
     * otherwise the first listed key is returned and any others are ignored.
     */
    private String getSingleKeyFromFolder(String bucket, String relativeFolder) {
        List<String> allKeys;
        allKeys = s3Service.getAllDocumentsFromS3(bucket, relativeFolder);
        if (allKeys == null || allKeys.isEmpty()) {
            throw new CMSException(String.format("File not found in Directory [%s]", relativeFolder));
        }
        return allKeys.get(0);
    }

    @Override
    public Map<String, String> getAllCMSSupportingDocumentFromS3(String bucket, String relativeFolder)
            throws Exception {

        // The token is read once and used as the salt for every key encoded in the loop below.
        UserContext userContext = UserContext.current();
        List<String> allKeys;
        allKeys = s3Service.getAllDocumentsFromS3(bucket, relativeFolder);
        // Only a null listing throws; an empty folder gives an empty map.
        if (allKeys == null) {
            throw new CMSException(String.format("File not found in Directory [%s]", relativeFolder));
        }
        Map<String, String> encryptedMap = new HashMap<>();
        for (String key : allKeys) {
            // The map key is the last path segment, so keys ending in the same file name in
            // different subfolders collapse into one entry, with the last one winning.
            encryptedMap.put(getFileNameFromS3Key(key), getEncryptedS3Key(key, userContext.getToken()));
        }
        return encryptedMap;
    }

    @Override
    public byte[] getCMSSupportingDocumentFromS3(String encryptedString) throws Exception {
        UserContext userContext = UserContext.current();
        String bucket = FINANCE_BUCKET;
        // Decoding passes the current user's token, the same salt
        // getAllCMSSupportingDocumentFromS3 encodes with, so the string has to come from a listing
        // made under that token.
        String key = getDecryptS3Key(encryptedString, userContext.getToken());

        S3Object s3Object = s3Service.viewDocumentFromS3(bucket, key);
        if (s3Object == null) {
            throw new CMSException(String.format("File not found with encrypted string [%s]", encryptedString));
        }
        if (s3Object.getObjectContent() != null) {
            return IOUtils.toByteArray(s3Object.getObjectContent());
        } else {
            throw new CMSException(String.format("File not found with encrypted string [%s]", encryptedString));
        }
    }

    @Override
    public byte[] getCMSSupportingDocumentFromS3WithFileHash(String fileHash) throws Exception {

        // Trimming keeps stray whitespace in the hash from changing the folder path.
        fileHash = StringUtils.trimString(fileHash);
        String bucket = FINANCE_BUCKET;

        //      We need only one document from client document folder
        String relativeFolder = String.format("%s/%s/%s/", "cms", EntityType.CONTRACT, fileHash);
        // The folder is "cms/<contract entity type>/<hash>/", with the middle part taken from
        // EntityType.CONTRACT's string form.
        String documentKey = getSingleKeyFromFolder(bucket, relativeFolder);

        S3Object s3Object = s3Service.viewDocumentFromS3(bucket, documentKey);

        if (s3Object != null && s3Object.getObjectContent() != null) {
            return IOUtils.toByteArray(s3Object.getObjectContent());
        } else {
            throw new CMSException(String.format("File not found with key [%s]", documentKey));
        }
    }

    @Override
    public Boolean removeCMSSupportingDocumentFromS3(String encryptedString) throws Exception {

        UserContext userContext = UserContext.current();
        String bucket = FINANCE_BUCKET;
        String key = getDecryptS3Key(encryptedString, userContext.getToken());

        // The key is decoded the same way as in getCMSSupportingDocumentFromS3, and the S3
        // service's result is returned unchanged.
        return s3Service.removeDocumentFromS3(bucket, key);
    }

    @Override
    public String uploadEntityDocuments(Map<String, String> attachmentHashesMap, Long entityIdentifier,
                                        String entityType) {
        // A null or empty map returns null without touching S3.
        if (!CollectionUtils.isEmpty(attachmentHashesMap)) {
            try {
                //              uploading entity documents to permanent location
                UploadDocumentPojo uploadDocumentPojo = uploadDocumentsToS3(attachmentHashesMap, entityType,
                        entityIdentifier.toString(),
                        String.format("%s/", "support-documents"));
                if (uploadDocumentPojo == null) {
                    throw new CMSException("Could not upload to S3");
                }
                // Any failed file turns the whole call into a CMSException, even though successful
                // files have already been moved and their temp copies deleted.
                if (!CollectionUtils.isEmpty(uploadDocumentPojo.getUnsuccessfulUploadList())) {
                    throw new CMSException("Unsuccessful attempt of uploading files");
                }
                return uploadDocumentPojo.getUploadS3RelativeFolder();
            } catch (FileNotFoundException e) {
                // A FileNotFoundException raised while moving or removing files is rethrown as a
                // CMSException.
                throw new CMSException("Could not upload to S3");
            }
        }
        return null;
    }

    private String getRelativeFilePath(String uploadPath, String fileName) {
        // E.g. "cms/contract/42/" plus "C:\docs\inv.pdf" gives "cms/contract/42/inv.pdf", since
        // getName strips both Unix and Windows directory parts.
        return uploadPath.concat(FilenameUtils.getName(fileName));
    }

    /**
     * The token passed as salt here has to match the one given to getDecryptS3Key for the key to
     * round-trip.
     */
    private String getEncryptedS3Key(String content, String salt) throws Exception {
        return EncryptionUtils.hexEncode(content, salt);
    }

    private String getDecryptS3Key(String encryptString, String salt) throws Exception {
        return EncryptionUtils.hexDecodeAsString(encryptString, salt);
    }

    private String getFileNameFromS3Key(String key) {
        // "cms/contract/42/inv.pdf" gives "inv.pdf"; a key with a trailing slash such as "a/b/"
        // gives "b", because split drops trailing empty strings.
        String[] splitKey = key.split("/");
        return splitKey[splitKey.length - 1];
    }

}
