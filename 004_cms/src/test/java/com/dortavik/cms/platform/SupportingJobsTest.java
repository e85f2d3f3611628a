/*
 * Exercises supporting endpoints: document storage, remarks with attachments, bulk imports from
 * CSV and XLSX, import logs served from /tmp, dynamic properties, metadata lookups and the user
 * directory. Requests go through multipart, call and text from the base classes. Outcomes are
 * checked in the answers and also directly in Mongo through RemarkRepository, in S3 through
 * IS3Service with the configured bucket, and in MySQL through a JdbcTemplate over the DataSource.
 * Several assertions expect fixed reference data, such as pincode 400001, particular vehicle types
 * and named users, to be present.
 */
package com.dortavik.cms.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.entity.mongo.Remark;
import com.dortavik.cms.repository.mongo.RemarkRepository;
import com.dortavik.cms.schedule.RemarksS3FilesCleanSchedule;
import com.dortavik.finance.service.s3.IS3Service;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import javax.sql.DataSource;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/** Documents, remarks, imports, feature flags, metadata, user directory. */
public class SupportingJobsTest extends PlatformTestBase {

  @Autowired private RemarkRepository remarkRepository;
  @Autowired private RemarksS3FilesCleanSchedule remarksS3FilesCleanSchedule;
  @Autowired private IS3Service s3Service;
  @Autowired private DataSource dataSource;
  /**
   * The same bucket name goes into query strings and direct S3 calls, so both read the same store.
   */
  @Value("${finance.aws.bucket}") private String bucket;

  @Test
  public void documentsMoveFromTempToEntityFolderAndBack() {
    // The local upload keeps the files in a temporary area. Its answer maps each original file
    // name to a path that the later calls pass back.
    JsonNode temp = multipart("/documents/localupload?entitytype=CONTRACT", "cms.admin",
        "documentList", file("a.txt", "alpha".getBytes()), "documentList", file("b.pdf", "beta".getBytes()))
        .getBody().get("response").get("successfulUploadsNameHashMap");
    // File contents come back base64-encoded in response, which decode turns back into text.
    assertThat(decode(call(HttpMethod.GET, "/documents/local?filepath=" + temp.get("a.txt").asText(), "cms.admin",
        null))).isEqualTo("alpha");

    // The nanoTime string serves both as the numeric entityIdentifier (parsed to long) and as the
    // folder name checked below.
    String id = String.valueOf(System.nanoTime());
    // The temp map is passed unchanged as fileNamePathMap. The move sends both files to S3 and
    // removes them from the temp area.
    JsonNode moved = call(HttpMethod.POST, "/documents/s3upload", "cms.admin", MAPPER.createObjectNode()
        .put("entityType", "CONTRACT").put("entityIdentifier", Long.parseLong(id))
        .set("fileNamePathMap", temp)).getBody().get("response");
    // The target folder follows cms/<entityType>/<id>/.
    assertThat(moved.get("uploadS3RelativeFolder").asText()).isEqualTo("cms/CONTRACT/" + id + "/");
    ResponseEntity<JsonNode> gone = call(HttpMethod.GET, "/documents/local?filepath=" + temp.get("a.txt").asText(),
        "cms.admin", null);
    assertThat(gone.getBody().get("errorMessage").asText()).startsWith("File not found in specified path");

    // s3allfiles maps each file name in the folder to the hash used by the get and delete calls.
    JsonNode hashes = call(HttpMethod.GET, "/documents/s3allfiles?bucket=" + bucket + "&filepath=cms/CONTRACT/"
        + id + "/", "cms.admin", null).getBody().get("response");
    assertThat(hashes.size()).isEqualTo(2);
    assertThat(decode(call(HttpMethod.GET, "/documents/s3file?filehash=" + hashes.get("b.pdf").asText(),
        "cms.admin", null))).isEqualTo("beta");
    // The file is looked up by entity id rather than by hash, and either file may come back, hence
    // isIn.
    assertThat(decode(call(HttpMethod.GET, "/documents/s3file-key?filehash=" + id, "cms.admin", null)))
        .isIn("alpha", "beta");
    // After b.pdf is deleted, the listing holds only a.txt and the old hash gives an error.
    assertThat(call(HttpMethod.DELETE, "/documents/s3file?filehash=" + hashes.get("b.pdf").asText(), "cms.admin",
        null).getBody().get("response").asBoolean()).isTrue();
    assertThat(call(HttpMethod.GET, "/documents/s3allfiles?bucket=" + bucket + "&filepath=cms/CONTRACT/" + id + "/",
        "cms.admin", null).getBody().get("response").fieldNames()).containsExactly("a.txt");
    assertThat(call(HttpMethod.GET, "/documents/s3file?filehash=" + hashes.get("b.pdf").asText(), "cms.admin", null)
        .getBody().get("errorMessage").asText()).startsWith("File not found with encrypted string");
    // An empty bucket parameter answers 400.
    assertThat(call(HttpMethod.GET, "/documents/s3allfiles?bucket=&filepath=x", "cms.admin", null)
        .getStatusCodeValue()).isEqualTo(400);

    // s3Files-upload goes straight to S3 without the temp step, and only the returned name map is
    // checked.
    JsonNode direct = multipart("/documents/s3Files-upload?entitytype=LANE", "cms.admin",
        "documentList", file("c.txt", "gamma".getBytes())).getBody().get("response");
    assertThat(direct.get("successfulUploadsNameHashMap").has("c.txt")).isTrue();
  }

  @Test
  public void remarksAreListedArchivedAndOrphansCleaned() throws IOException {
    String entity = "C" + unique();
    // The first remark carries an attachment, which must appear in its fileNamePathMap. The second
    // has none.
    JsonNode first = multipart("/remarks/create", "maker", "remark", "first", "entityName", "CLIENT",
        "entityIdentifier", entity, "entityStatus", "DRAFT", "attachment", file("note.txt", "n".getBytes()))
        .getBody().get("response");
    assertThat(first.get("fileNamePathMap").has("note.txt")).isTrue();
    multipart("/remarks/create", "maker", "remark", "second", "entityName", "CLIENT", "entityIdentifier", entity);
    // Leaving out the remark field gives this message.
    assertThat(multipart("/remarks/create", "maker", "entityName", "CLIENT").getBody().get("errorMessage")
        .asText()).isEqualTo("Remark can't be empty");

    // Pages start at 1. The listing is newest first, so "second" comes before "first". Page 0 is
    // refused.
    JsonNode page = call(HttpMethod.GET, "/remarks/CLIENT/" + entity + "/1?resultsPerPage=10", "maker", null)
        .getBody().get("response");
    assertThat(page.findValuesAsText("remark")).containsExactly("second", "first");
    assertThat(call(HttpMethod.GET, "/remarks/CLIENT/" + entity + "/0?resultsPerPage=10", "maker", null)
        .getBody().get("errorMessage").asText()).isEqualTo("Supply all parameters");
    // The PUT delete takes the remark out of the listing; its answer is not checked.
    call(HttpMethod.PUT, "/remarks/delete/" + first.get("id").asText(), "maker", null);
    assertThat(call(HttpMethod.GET, "/remarks/CLIENT/" + entity + "/1?resultsPerPage=10", "maker", null)
        .getBody().get("response").findValuesAsText("remark")).containsExactly("second");

    // Two orphans are made. The first is removed through the endpoint, which must also empty its
    // S3 folder. The second is removed by calling the scheduled job's method directly instead of
    // waiting for its timer.
    Remark orphan = orphan();
    call(HttpMethod.DELETE, "/remarks/delete/orphan-remarks", "maker", null);
    assertThat(remarkRepository.findById(orphan.getId())).isEmpty();
    assertThat(s3Service.getAllDocumentsFromS3(bucket, orphan.getAttachmentUrl())).isEmpty();
    Remark another = orphan();
    remarksS3FilesCleanSchedule.cleanS3DanglingRemarkFiles();
    assertThat(remarkRepository.findById(another.getId())).isEmpty();
  }

  private Remark orphan() throws IOException {
    // An S3 file is uploaded under a fresh cms/REMARK/<token>/ folder, and a remark pointing at
    // that folder is saved. The remark is not archived, has no entityIdentifier and is dated two
    // days back; the tests expect both clean-up paths to delete it.
    String folder = "cms/REMARK/" + unique() + "/";
    s3Service.uploadFile(bucket, new ByteArrayInputStream("x".getBytes()), folder + "old.txt");
    return remarkRepository.save(Remark.builder().remarks("orphan").entityName("CLIENT").attachmentUrl(folder)
        .isArchived(false).createdAt(new DateTime().minusDays(2)).build());
  }

  @Test
  public void importsReachTheirHandlerFromCsvAndXlsx() throws IOException {
    String client = "CL" + unique();
    // Under the header, two rows are valid and the third has "yes" as the flag. That row fails, so
    // the import ends as PARTIAL_SUCCESS while the other two properties are stored.
    byte[] csv = ("Client Code*,Service Type*,Express Enabled(True/False)*\n" + client + ",ZOOM_CORPORATE,true\n"
        + client + ",ZOOM_FRANCHISE,false\n" + client + ",ZOOM_CORPORATE,yes\n").getBytes();
    JsonNode log = multipart("/imports?importtype=CLIENT_EXPRESS_PROPERTY", "cms.admin", "file",
        file("express.csv", csv)).getBody().get("response");
    assertThat(log.get("status").asText()).isEqualTo("PARTIAL_SUCCESS");
    assertThat(property(client, "ZOOM_CORPORATE").get("value").asText()).isEqualTo("true");
    assertThat(property(client, "ZOOM_FRANCHISE").get("value").asText()).isEqualTo("false");
    // The log file repeats the failed row with its error appended as an extra column.
    assertThat(text(HttpMethod.GET, "/imports/files?key=" + log.get("logFileName").asText(), "cms.admin").getBody())
        .contains(client + ",ZOOM_CORPORATE,yes,Express Enabled can only be true or false");

    // The XLSX holds the same header and one row that sets ZOOM_CORPORATE to false, overwriting
    // the true from the CSV.
    JsonNode xlsx = multipart("/imports?importtype=CLIENT_EXPRESS_PROPERTY", "cms.admin", "file",
        file("express.xlsx", workbook("Client Code*", "Service Type*", "Express Enabled(True/False)*",
            client, "ZOOM_CORPORATE", "false"))).getBody().get("response");
    assertThat(xlsx.get("status").asText()).isEqualTo("SUCCESS");
    assertThat(property(client, "ZOOM_CORPORATE").get("value").asText()).isEqualTo("false");

    assertThat(text(HttpMethod.GET, "/imports/sample?importtype=CLIENT_EXPRESS_PROPERTY", "cms.admin").getBody())
        .startsWith("Client Code*,Service Type*,Express Enabled(True/False)*");
    // Logs come newest first, so with size=2 the XLSX import precedes the CSV one.
    JsonNode logs = call(HttpMethod.GET, "/imports/importlogs?importtype=CLIENT_EXPRESS_PROPERTY&size=2", "cms.admin",
        null).getBody().get("data");
    assertThat(logs.findValuesAsText("id")).containsExactly(xlsx.get("id").asText(), log.get("id").asText());
    // Page size is capped at 100 and pages start at 1.
    assertThat(call(HttpMethod.GET, "/imports/importlogs?importtype=CLIENT_EXPRESS_PROPERTY&size=101", "cms.admin",
        null).getBody().get("errorMessage").asText()).isEqualTo("Max page size can be 100");
    assertThat(call(HttpMethod.GET, "/imports/importlogs?importtype=CLIENT_EXPRESS_PROPERTY&page=0", "cms.admin",
        null).getBody().get("errorMessage").asText()).isEqualTo("Page number cannot be less than 1");
    // The extra pair passes a Business header, and interrupting the already finished CSV import
    // answers 400.
    assertThat(call(HttpMethod.PUT, "/imports/interrupt?importid=" + log.get("id").asText(), "cms.admin", null,
        "Business", "ZOOM_CORPORATE").getStatusCodeValue()).isEqualTo(400);
  }

  @Test
  public void staticImportLogIsServedFromTmp() throws IOException {
    String name = "importlog-" + unique();
    // The log is written into /tmp with a .csv extension and requested by name without it; the
    // double slash in the path is kept as is.
    Files.write(Paths.get("/tmp", name + ".csv"), "a,b\n1,2\n".getBytes());
    ResponseEntity<String> served = text(HttpMethod.GET, "/static/importlog//" + name, "maker");
    assertThat(served.getStatusCodeValue()).isEqualTo(200);
    assertThat(served.getBody()).isEqualTo("a,b\n1,2\n");
    // For a missing file only the body is checked, and it must contain "File Not Found".
    assertThat(text(HttpMethod.GET, "/static/importlog//missing-" + name, "maker").getBody())
        .contains("File Not Found");
  }

  @Test
  public void featureFlagsAreSetReadAndDeactivated() {
    String key = "K" + unique();
    // A RETAIL_SPOT_CFT property is created and read back. Deactivating it once returns isActive
    // false; a second deactivation finds no active property and gives an error.
    call(HttpMethod.POST, "/dynamic-property", "cms.admin", MAPPER.createObjectNode().put("type", "RETAIL_SPOT_CFT")
        .put("key", key).put("value", "7").put("serviceType", "ZOOM_RETAIL"));
    JsonNode read = call(HttpMethod.GET, "/dynamic-property?type=RETAIL_SPOT_CFT&key=" + key, "cms.admin", null)
        .getBody();
    assertThat(read.get("value").asText()).isEqualTo("7");
    assertThat(call(HttpMethod.POST, "/dynamic-property/RETAIL_SPOT_CFT/deactivate?key=" + key, "cms.admin", null)
        .getBody().get("response").get("isActive").asBoolean()).isFalse();
    assertThat(call(HttpMethod.POST, "/dynamic-property/RETAIL_SPOT_CFT/deactivate?key=" + key, "cms.admin", null)
        .getBody().get("errorMessage").asText()).endsWith("Could not find required property to deactivate!");

    // Two express updates for the same key and service type leave the last value, false, as read
    // back through the EXPRESS_ENABLED type.
    call(HttpMethod.PUT, "/dynamic-property/express/" + key + "?serviceType=ZOOM_CORPORATE&value=true", "cms.admin",
        null);
    call(HttpMethod.PUT, "/dynamic-property/express/" + key + "?serviceType=ZOOM_CORPORATE&value=false", "cms.admin",
        null);
    assertThat(property(key, "ZOOM_CORPORATE").get("value").asText()).isEqualTo("false");
  }

  @Test
  public void metadataLookupsAnswer() {
    assertThat(call(HttpMethod.GET, "/meta/industrytypes", "maker", null).getBody().get("response")
        .findValuesAsText("type")).contains("FMCG", "PHARMA");
    // An unknown pincode answers with an error message rather than an empty response.
    assertThat(call(HttpMethod.GET, "/meta/pincode/000000", "maker", null).getBody().get("errorMessage").asText())
        .isEqualTo("Pincode not found");
    JsonNode pincode = call(HttpMethod.GET, "/meta/pincode/400001", "maker", null).getBody().get("response");
    assertThat(pincode.get("districtName").asText() + ", " + pincode.get("stateName").asText())
        .isEqualTo("Mumbai, Maharashtra");
    // The definition's components come flattened: the child of DOCUMENTS_REQUIREMENTS stands beside it.
    JsonNode definition = call(HttpMethod.GET, "/entitydefinitions?servicetype=PRIME&entitytype=CONTRACT", "maker",
        null).getBody();
    // The steps must be exactly these two labels, in this order.
    assertThat(definition.get("steps").findValuesAsText("labelDisplayName")).containsExactly("Commercials", "Documents");
    assertThat(definition.get("components").get("2").findValuesAsText("name"))
        .containsExactlyInAnyOrder("DOCUMENTS_REQUIREMENTS", "CUSTOM_FIELDS_FROM_POD");
    for (String list : new String[] {"servicetypes", "contractstatuses", "commoditytypes", "temperaturetypes",
        "clientcategories", "gstexemptions"}) {
      // Each list must be non-empty; as(list) names the list that fails.
      assertThat(call(HttpMethod.GET, "/meta/" + list, "maker", null).getBody().get("response").size())
          .as(list).isPositive();
    }
    String name = "docs" + unique();
    // Two values added under one name are both kept.
    call(HttpMethod.POST, "/meta/customdata/add?name=" + name + "&value=PAN", "maker", null);
    call(HttpMethod.POST, "/meta/customdata/add?name=" + name + "&value=GST", "maker", null);
    assertThat(call(HttpMethod.GET, "/meta/customdata?name=" + name, "maker", null).getBody().get("response")
        .toString()).contains("PAN", "GST");

    String key = "SEQ" + unique();
    // After two sequence calls for a new key, the CONTRACT row for that key must hold a count of
    // 3.
    call(HttpMethod.GET, "/meta/sequence?key=" + key, "maker", null);
    call(HttpMethod.GET, "/meta/sequence?key=" + key, "maker", null);
    assertThat(new JdbcTemplate(dataSource).queryForObject(
        "select count from sequence where entity_type = 'CONTRACT' and entity_key = ?", Long.class, key))
        .isEqualTo(3L);
    // The ledger of an unknown client is an empty body, not an error.
    assertThat(call(HttpMethod.GET, "/entityledgers/CLIENT/NO" + key, "maker", null).getBody().size()).isZero();
  }

  @Test
  public void userDirectoryLookups() {
    // dortavik-users needs at least five characters, so "maya" (four) is refused.
    // dortavik-finance-users needs three, so "es" (two) is refused.
    assertThat(call(HttpMethod.GET, "/cms/dortavik-users?pattern=corp.example", "maker", null).getBody()
        .get("response").findValuesAsText("email")).contains("maya.maker@corp.example", "cms.admin@corp.example");
    assertThat(call(HttpMethod.GET, "/cms/dortavik-users?pattern=maya", "maker", null).getBody()
        .get("errorMessage").asText()).isEqualTo("Please enter 5 or more characters");
    assertThat(call(HttpMethod.GET, "/cms/dortavik-finance-users?pattern=esha", "maker", null).getBody()
        .get("response").findValuesAsText("email")).containsExactly("esha.exec@corp.example");
    assertThat(call(HttpMethod.GET, "/cms/dortavik-finance-users?pattern=es", "maker", null).getBody()
        .get("errorMessage").asText()).isEqualTo("Please enter 3 or more characters");
    assertThat(call(HttpMethod.GET, "/cms/bd-list", "maker", null).getBody().get("response").size()).isPositive();
    assertThat(call(HttpMethod.GET, "/cms/test", "maker", null).getBody().get("response").findValuesAsText("email"))
        .contains("chetan.checker@corp.example");
  }

  private JsonNode property(String key, String serviceType) {
    // Reads the EXPRESS_ENABLED property for a key and service type; the imports and express
    // updates above write this property.
    return call(HttpMethod.GET, "/dynamic-property?type=EXPRESS_ENABLED&key=" + key + "&serviceType=" + serviceType,
        "cms.admin", null).getBody();
  }

  private static String decode(ResponseEntity<JsonNode> answer) {
    // Decodes the base64 text in response and reads the bytes as UTF-8.
    return new String(Base64.getDecoder().decode(answer.getBody().get("response").asText()), StandardCharsets.UTF_8);
  }

  private static byte[] workbook(String... cells) throws IOException {
    // Cells fill rows three at a time: cell i goes to row i / 3, column i % 3. With six cells,
    // cell 4 ("ZOOM_CORPORATE") lands in row 1, column 1. A row is created only when getRow
    // returns null, which happens at its first cell.
    try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      Sheet sheet = book.createSheet();
      for (int i = 0; i < cells.length; i++) {
        (sheet.getRow(i / 3) == null ? sheet.createRow(i / 3) : sheet.getRow(i / 3)).createCell(i % 3)
            .setCellValue(cells[i]);
      }
      book.write(out);
      return out.toByteArray();
    }
  }
}
