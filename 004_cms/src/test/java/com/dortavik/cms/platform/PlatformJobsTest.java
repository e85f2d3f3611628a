/*
 * Drives the running service end to end. It checks per-field validation messages on a short
 * payload, finds a direct DAO update on the AUDIT_LOG Kafka topic, and refreshes, prints and
 * evicts the reference-data cache. It also queues snapshot updates as scheduled tasks in Mongo and
 * runs them on demand. HTTP goes through call and text from the base classes and Kafka through
 * awaitEvent, while MySQL and Mongo are reached through the injected beans. Codes built from
 * unique() keep each run's records apart from earlier ones in the shared stores.
 */
package com.dortavik.cms.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.dao.IParentClientDao;
import com.dortavik.cms.entity.mysql.ParentClient;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.repository.mongo.ScheduleTaskRepository;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Collections;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Payload checks, audit trail, reference-data cache, background tasks. */
public class PlatformJobsTest extends PlatformTestBase {

  @Autowired private IParentClientDao parentClientDao;
  /**
   * The qualifier picks the bean named transactionManager, and the audit test's
   * TransactionTemplate runs the load and save under it.
   */
  @Autowired @Qualifier("transactionManager") private PlatformTransactionManager transactionManager;
  @Autowired private ScheduleTaskRepository scheduleTaskRepository;
  @Autowired private MongoTemplate mongoTemplate;

  @Test
  public void badPayloadAnswers400WithFieldMessages() {
    ResponseEntity<JsonNode> answer = call(HttpMethod.POST, "/parentclients", "cms.admin",
        Collections.singletonMap("code", "X"));
    assertThat(answer.getStatusCodeValue()).isEqualTo(400);
    // The error message is one string of field:message entries joined by '#', so splitting it lets
    // each field be checked regardless of order.
    assertThat(answer.getBody().get("errorMessage").asText().split("#"))
        .contains("code:Invalid format", "name:Cannot be empty", "legalEntityName:Cannot be empty");
  }

  @Test
  public void updateOfAuditableEntityIsPublishedToAuditLog() {
    // The code is "P-" plus the first five of unique()'s eight characters, for example P-3F9A1.
    String code = "P-" + unique().substring(0, 5);
    assertThat(call(HttpMethod.POST, "/parentclients", "cms.admin", parent(code, "Old name"))
        .getStatusCodeValue()).isEqualTo(200);
    // The update runs inside awaitEvent so the consumer is already positioned at the topic's end,
    // and only a record produced afterwards that contains the code is returned.
    String event = awaitEvent("AUDIT_LOG", code, () -> {
      // The username set here is what the assertion later finds as createdBy in the event. It is
      // cleared in finally so later work on this thread does not inherit it, even if the save
      // throws.
      UserContext.current().setUsername("auditor");
      try {
        // Load and save share one transaction, which commits when execute returns.
        new TransactionTemplate(transactionManager).execute(status -> {
          ParentClient parent = parentClientDao.getByCode(code);
          parent.setName("New name");
          return parentClientDao.save(parent);
        });
      } finally {
        UserContext.clear();
      }
    });
    // The event must name the entity type and the user, and carry both the old and the new name.
    assertThat(event).contains("ParentClient", "\"createdBy\":\"auditor\"", "Old name", "New name");
  }

  @Test
  public void cacheIsFilledFromMetaStoreAndRefreshed() {
    // The three refresh endpoints are only checked for a 200 answer.
    assertThat(call(HttpMethod.POST, "/caches/force-refresh", "cms.admin", null).getStatusCodeValue())
        .isEqualTo(200);
    assertThat(call(HttpMethod.GET, "/caches/refresh", "cms.admin", null).getStatusCodeValue()).isEqualTo(200);
    assertThat(call(HttpMethod.POST, "/caches/refresh/locations", "cms.admin", null).getStatusCodeValue())
        .isEqualTo(200);
    JsonNode types = call(HttpMethod.POST, "/caches/print-vehicle-types", "cms.admin", null).getBody()
        .get("response");
    // The vehicle-type map is read in both directions: code to name and name to code.
    assertThat(types.get("VT01").asText()).isEqualTo("Tata Ace");
    assertThat(types.get("Tata Ace").asText()).isEqualTo("VT01");
    // Evicting vehicleTypeCodeMapNew removes only the code-to-name direction. Afterwards VT01 is
    // missing, while "Tata Ace" still maps back to VT01.
    assertThat(call(HttpMethod.DELETE, "/caches?key=vehicleTypeCodeMapNew", "cms.admin", null)
        .getStatusCodeValue()).isEqualTo(200);
    types = call(HttpMethod.POST, "/caches/print-vehicle-types", "cms.admin", null).getBody().get("response");
    assertThat(types.has("VT01")).isFalse();
    assertThat(types.get("Tata Ace").asText()).isEqualTo("VT01");
    // The force-refresh answer is not checked, but the next print must again contain a
    // code-to-name entry (VT02).
    call(HttpMethod.POST, "/caches/force-refresh", "cms.admin", null);
    assertThat(call(HttpMethod.POST, "/caches/print-vehicle-types", "cms.admin", null).getBody()
        .get("response").get("VT02").asText()).isEqualTo("Tata 407");
  }

  @Test
  public void queuedSnapshotTaskShowsItsPayloadAndRunsOnDemand() {
    String ou = "OU" + unique();
    // Two snapshot updates are queued: one with a known service type and one with an unknown one,
    // whose task is expected to fail when run.
    call(HttpMethod.POST, "/snapshot/update", "cms.admin", snapshot(ou, "ZOOM_CORPORATE"));
    String bad = "OU" + unique();
    call(HttpMethod.POST, "/snapshot/update", "cms.admin", snapshot(bad, "NO_SUCH_TYPE"));
    ScheduleTask task = task(ou);
    assertThat(task.getTaskStatus()).isEqualTo(TaskStatus.SCHEDULED);
    assertThat(task.getHandlerClass()).isEqualTo("ouSnapshotUpdateHandler");

    // The payload text lists each DTO in array order as from, to, cft and ou, each on its own
    // line, followed by a blank line.
    assertThat(text(HttpMethod.POST, "/snapshot/get-payload?id=" + task.getTaskId(), "cms.admin").getBody())
        .isEqualTo("DEL\nBOM\n6.0\n" + ou + "\n\nBOM\nDEL\n6.0\n" + ou + "\n\n");
    // run-tasks processes the queued tasks on request, so their statuses can be read right after
    // it answers.
    assertThat(call(HttpMethod.POST, "/snapshot/run-tasks", "cms.admin", null).getStatusCodeValue()).isEqualTo(200);
    assertThat(task(ou).getTaskStatus()).isEqualTo(TaskStatus.COMPLETED);
    assertThat(task(bad).getTaskStatus()).isEqualTo(TaskStatus.FAILED);
  }

  private ScheduleTask task(String ou) {
    // The task is found by a regex match of the OU against its payload; findOne returns the first
    // match or null.
    return mongoTemplate.findOne(Query.query(Criteria.where("payload").regex(ou)), ScheduleTask.class);
  }

  private static Object parent(String code, String name) {
    // The payload is a valid parent client whose legalEntityName is the name plus " Pvt".
    return MAPPER.createObjectNode().put("code", code).put("name", name).put("legalEntityName", name + " Pvt");
  }

  private static Object snapshot(String ou, String serviceType) {
    // There are two legs of one OU with equal cft: DEL to BOM as ouOrder 1 and BOM to DEL as
    // ouOrder 2. They are wrapped in an array under snapshotUpdateDTO.
    JsonNode one = MAPPER.createObjectNode().put("cft", 6.0).put("serviceType", serviceType).put("from", "DEL")
        .put("to", "BOM").put("ouOrder", 1).put("ou", ou);
    JsonNode two = MAPPER.createObjectNode().put("cft", 6.0).put("serviceType", serviceType).put("from", "BOM")
        .put("to", "DEL").put("ouOrder", 2).put("ou", ou);
    return MAPPER.createObjectNode().set("snapshotUpdateDTO", MAPPER.createArrayNode().add(one).add(two));
  }
}
