/*
 * Calls the invoice settings sync twice: for an ACTIVE contract, expecting SUCCESS, and for a
 * random unknown code, expecting a failure text. It then searches the schedule task repository for
 * a retry task whose payload is that unknown code and whose handler is
 * invoiceSettingRetrySyncHandler.
 */
package com.dortavik.cms.contracts;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.finance.repository.mongo.ScheduleTaskRepository;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** POST /clientcontracts/{code}/invoice-settings/sync; a failure queues a retry task. */
public class InvoiceSettingSyncTest extends ContractFixture {

  @Autowired
  private ScheduleTaskRepository scheduleTaskRepository;

  @Test
  public void activeContractSyncsAndUnknownCodeQueuesRetry() {
    String code = activePrimeContract();
    assertThat(call(HttpMethod.POST, "/clientcontracts/" + code + "/invoice-settings/sync", "cms.admin", null)
        .getBody().path("response").asText()).isEqualTo("SUCCESS");

    // A fresh random code keeps the retry-task search tied to this call, since findAll also
    // returns tasks saved earlier.
    String unknown = "CON-" + randomCode() + "-P001";
    assertThat(call(HttpMethod.POST, "/clientcontracts/" + unknown + "/invoice-settings/sync", "cms.admin", null)
        .getBody().path("response").asText()).isEqualTo("FAILED :- Invalid contract code!");
    assertThat(scheduleTaskRepository.findAll()).anyMatch(task -> unknown.equals(task.getPayload())
        && "invoiceSettingRetrySyncHandler".equals(task.getHandlerClass()));
  }
}
