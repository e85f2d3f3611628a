/*
 * Follows a document from upload to the shared bucket. A multipart POST stores pod.pdf and returns
 * its hash, and a contract then lists that hash among its required documents. Running the snapshot
 * tasks copies the file and saves a ContractSampleDocument. The test reads the sample through the
 * Mongo repository, and the copied bytes from the folder named by the finance.s3.local-dir
 * property.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.entity.mongo.ContractSampleDocument;
import com.dortavik.cms.repository.mongo.ContractSampleDocumentRepository;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import com.fasterxml.jackson.databind.JsonNode;

/** The contractSampleDocumentAccumulator task copies the required documents and saves the sample. */
public class ContractSampleDocumentTest extends ContractFixture {

  @Autowired
  private ContractSampleDocumentRepository sampleDocuments;

  /**
   * This is the local folder under which bucket contents are read back, with the bucket name as
   * the first subfolder.
   */
  @Value("${finance.s3.local-dir}")
  private String s3Folder;

  @Test
  public void taskCopiesRequiredDocumentToSharedBucket() throws Exception {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // Overriding getFilename gives the part a file name. Without one, Spring's multipart writer
    // does not send the bytes as a file, and the name also becomes the key of the returned hash
    // map.
    form.add("documentList", new ByteArrayResource("pod sample".getBytes()) {
      @Override
      public String getFilename() {
        return "pod.pdf";
      }
    });
    // The upload goes through rest.exchange with its own headers instead of call, so it can set
    // the multipart content type and bearer token directly.
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(token("cms.admin"));
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    String hash = rest.exchange("/documents/s3Files-upload?entitytype=CONTRACT", HttpMethod.POST,
        new HttpEntity<>(form, headers), JsonNode.class).getBody().path("response")
        .path("successfulUploadsNameHashMap").path("pod.pdf").asText();

    // Four ARRAY_FIELD|DOCUMENTS_REQUIRED attributes together describe one document: its name, the
    // hash from the upload, the file name, and the source.
    String code = createContract("PRIME", contractBody(createClient(null), 1, 100,
        "ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME", "POD", "ARRAY_FIELD|DOCUMENTS_REQUIRED|FILE_HASH", hash,
        "ARRAY_FIELD|DOCUMENTS_REQUIRED|FILE_NAME", "pod.pdf", "ARRAY_FIELD|DOCUMENTS_REQUIRED|DOCUMENT_SOURCE", "CLIENT"));
    // The scheduled tasks are run on demand so the copy is done before the assertions below.
    call(HttpMethod.POST, "/snapshot/run-tasks", "cms.admin", null);

    ContractSampleDocument sample = sampleDocuments.findByContractCode(code);
    assertThat(sample.getDocuments()).hasSize(1);
    assertThat(sample.getDocuments().get(0).getDocumentName()).isEqualTo("POD");
    // The sample path nests the file under pilotApp and then the contract code, matching the
    // folder read on the next line.
    assertThat(sample.getDocuments().get(0).getDocumentSample()).contains("pilotApp/" + code + "/pod.pdf");
    assertThat(Files.readAllBytes(Paths.get(s3Folder, "cms-shared-bucket/pilotApp", code, "pod.pdf")))
        .isEqualTo("pod sample".getBytes());
  }
}
