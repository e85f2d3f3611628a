/*
 * Stores lane-import status documents that carry errors, backdates their updatedAt in Mongo, and
 * calls sendFailureEmails directly. It then checks the mail for the old import, the CSV written to
 * the local bucket folder and the emailSent flags, and confirms that a second run sends nothing
 * more.
 */
package com.dortavik.cms.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.entity.mongo.LaneImportStatus;
import com.dortavik.cms.repository.mongo.LaneImportStatusRepository;
import com.dortavik.cms.service.impl.LaneImportServiceImpl;
import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/** Failed lane-import rows older than 29 minutes go out once, as a stored CSV linked from a mail. */
public class LaneImportFailureMailTest extends NotificationTestSupport {

  @Autowired
  private LaneImportServiceImpl laneImportService;

  @Autowired
  private LaneImportStatusRepository repository;

  @Autowired
  private MongoTemplate mongo;

  @Test
  public void mailsFailedRowsOnce() throws Exception {
    String importId = UUID.randomUUID().toString();
    String recent = UUID.randomUUID().toString();
    // Two partitions of importId are 40 minutes old, past the 29-minute age; the single partition
    // of recent is 5 minutes old and must stay unsent.
    status(importId, 0, Arrays.asList("DEL,BOM,12,Rate missing"), 40);
    status(importId, 1, Collections.singletonList("DEL,PNQ,x,Bad rate"), 40);
    status(recent, 0, Collections.singletonList("DEL,GOA,1,Bad"), 5);

    laneImportService.sendFailureEmails();

    // Picks this import's mail by its attachment name, since other mails may carry the same
    // subject.
    JsonNode mail = mails("Lane Import Failures", 1).stream()
        .filter(m -> m.get("attachmentList").get(0).get("name").asText().equals(importId + ".csv")).findFirst().get();
    assertEquals("[\"maya.maker@corp.example\"]", mail.get("to").toString());
    assertEquals("[\"import-audit@mail.example\"]", mail.get("bcc").toString());
    assertEquals("alerts@mail.example", mail.get("from").asText());
    assertTrue(mail.get("attachmentList").get(0).get("url").asText().contains("import-failure/" + importId + ".csv"));
    String csv = new String(Files.readAllBytes(Paths.get("/tmp/cms-s3/cms-bucket/import-failure/" + importId + ".csv")));
    // The header row comes once, then partition 0's rows, a blank line, then partition 1's rows.
    assertEquals("Origin,Destination,Rate,Error\nDEL,BOM,12,Rate missing\n\nDEL,PNQ,x,Bad rate\n", csv);
    // Every partition of the mailed import is flagged as sent.
    repository.findAll().stream().filter(s -> s.getImportId().equals(importId))
        .forEach(s -> assertEquals(Boolean.TRUE, s.getEmailSent()));
    assertEquals(Boolean.FALSE, repository.findByImportIdAndPartition(recent, 0).getEmailSent());

    // Counts the mails before a second run; an equal count afterwards shows that flagged rows are
    // not mailed again.
    int sent = mails("Lane Import Failures", 0).size();
    laneImportService.sendFailureEmails();
    assertEquals(sent, mails("Lane Import Failures", 0).size());
  }

  /**
   * Saves one partition unsent, with the initiator address the mail must go to and the header row
   * the CSV starts with.
   */
  private void status(String importId, int partition, java.util.List<String> errors, int minutesAgo) {
    LaneImportStatus status = new LaneImportStatus();
    status.setImportId(importId);
    status.setPartition(partition);
    status.setInitiatedBy("maya.maker@corp.example");
    status.setHeaderRow("Origin,Destination,Rate,Error");
    status.setErrors(errors);
    status.setEmailSent(Boolean.FALSE);
    repository.save(status);
    // updatedAt is written straight into the lane_import_status collection after the save, so the
    // stored time is the backdated one, e.g. 40 minutes before now for minutesAgo 40.
    mongo.updateFirst(Query.query(Criteria.where("importId").is(importId).and("partition").is(partition)),
        Update.update("updatedAt", System.currentTimeMillis() - minutesAgo * 60_000L), "lane_import_status");
  }
}
