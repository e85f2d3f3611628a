/*
 * Drives workflow changes through the endpoints and checks the mails they produce by subject,
 * recipients and body text. The second test switches the sender's flags on the real bean for the
 * length of two submits, then sets them back.
 */
package com.dortavik.cms.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.service.notification.impl.NotificationSenderServiceImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/** Status changes mail their template to the recipients the code picks, as the flags say. */
public class WorkflowMailTest extends NotificationTestSupport {

  @Autowired
  private NotificationSenderServiceImpl sender;

  @Test
  public void clientCreatedAndApprovedMails() throws InterruptedException {
    // Created PENDING by the maker, which produces the submitted-for-approval mail.
    String code = client(false);

    JsonNode created = mails("(" + code + ") submitted for approval", 1).get(0);
    // Exact JSON comparison, so both the recipients and their order count.
    assertEquals("[\"maya.maker@corp.example\",\"sam.csm@corp.example\"]", created.get("to").toString());
    assertTrue(created.get("body").asText().contains("created by Maya Maker (maya.maker@corp.example)"));

    // Approves by sending back the stored client with clientStatus ACTIVE and a comment, which the
    // approval mail quotes.
    ObjectNode approve = (ObjectNode) call(HttpMethod.GET, "/clients/" + code, "cms.admin", null).getBody()
        .get("response");
    approve.put("clientStatus", "ACTIVE").put("comment", "looks fine");
    call(HttpMethod.PUT, "/clients/" + code, "cms.admin", approve);
    JsonNode approved = mails("(" + code + ") approved", 1).get(0);
    assertEquals("[\"maya.maker@corp.example\",\"sam.csm@corp.example\",\"esha.exec@corp.example\"]",
        approved.get("to").toString());
    assertTrue(approved.get("body").asText().contains("approved by cms.admin@corp.example.</p><p>Comment: looks fine"));
  }

  @Test
  public void flagsRedirectCopyOrSilenceMails() throws InterruptedException {
    // Unwraps the Spring proxy so the fields are set on the bean it delegates to.
    NotificationSenderServiceImpl target = AopTestUtils.getTargetObject(sender);
    long now = System.currentTimeMillis();
    String mm = unique("MF");
    // Both markets share one name but have separate windows, days 1 to 2 and days 3 to 4 from now.
    String devTeam = createMicroMarket(microMarket(mm, now + DAY, now + 2 * DAY)).get("code").asText();
    String silent = createMicroMarket(microMarket(mm, now + 3 * DAY, now + 4 * DAY)).get("code").asText();
    try {
      ReflectionTestUtils.setField(target, "devTeamNotificationsEnabled", true);
      ReflectionTestUtils.setField(target, "bccEmailsEnabled", true);
      call(HttpMethod.PUT, "/micromarket/submit?codes=" + devTeam, "maker", null);
      // Turned off only after the first submit, so the first mail goes out redirected and the
      // second not at all.
      ReflectionTestUtils.setField(target, "emailNotificationsEnabled", false);
      call(HttpMethod.PUT, "/micromarket/submit?codes=" + silent, "maker", null);
    } finally {
      // Restored to off, off and on in finally, so the flags do not carry over into later tests
      // that share the context.
      ReflectionTestUtils.setField(target, "devTeamNotificationsEnabled", false);
      ReflectionTestUtils.setField(target, "bccEmailsEnabled", false);
      ReflectionTestUtils.setField(target, "emailNotificationsEnabled", true);
    }
    JsonNode redirected = mails(devTeam, 1).get(0);
    // With the dev-team flag on, both to and cc hold the dev address, and the bcc flag adds the
    // bcc address.
    assertEquals("[\"cms-dev@mail.example\"]", redirected.get("to").toString());
    assertEquals("[\"cms-dev@mail.example\"]", redirected.get("cc").toString());
    assertEquals("[\"cms-bcc@mail.example\"]", redirected.get("bcc").toString());
    assertEquals(0, mails(silent, 0).size());
  }
}
