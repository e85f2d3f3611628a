/*
 * Adds helpers beside ServiceTestBase's JSON calls: a Kafka watcher that returns a record caused
 * by an action, a short random token, in-memory files with names, multipart posts, and requests
 * whose answer is read as text. awaitEvent opens its own consumer on each call and closes it when
 * it returns. The HTTP helpers reuse rest and token from the parent class.
 */
package com.dortavik.cms.platform;

import com.dortavik.cms.ServiceTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Calls the platform tests need besides JSON: multipart forms and answers read as text. */
public abstract class PlatformTestBase extends ServiceTestBase {

  /**
   * This is the broker list from the application's own Spring Kafka settings.
   */
  @Value("${spring.kafka.bootstrap-servers}")
  private String kafka;

  /** Runs the action and returns the first record it caused on the topic that contains the text (null: none). */
  protected String awaitEvent(String topic, String text, Runnable action) {
    Properties settings = new Properties();
    settings.put("bootstrap.servers", kafka);
    settings.put("key.deserializer", StringDeserializer.class.getName());
    settings.put("value.deserializer", StringDeserializer.class.getName());
    // Partitions are assigned by hand rather than subscribed, so no consumer group is needed.
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(settings)) {
      List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
          .map(p -> new TopicPartition(p.topic(), p.partition())).collect(Collectors.toList());
      consumer.assign(partitions);
      // seekToEnd is lazy. Calling position on each partition resolves the end offset now, before
      // the action runs, so older records are skipped and the action's records are not.
      consumer.seekToEnd(partitions);
      partitions.forEach(consumer::position);
      action.run();
      // Polling runs at most 20 times for 500 ms each, about ten seconds in all. The first value
      // containing the text is returned, and non-matching records are dropped.
      for (int i = 0; i < 20; i++) {
        String found = StreamSupport.stream(consumer.poll(Duration.ofMillis(500)).spliterator(), false)
            .map(r -> r.value()).filter(v -> v.contains(text)).findFirst().orElse(null);
        if (found != null) {
          return found;
        }
      }
      return null;
    }
  }

  protected static String unique() {
    // The result is eight uppercase hex characters from a random UUID with its dashes removed.
    return UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
  }

  protected static ByteArrayResource file(String name, byte[] content) {
    // A plain ByteArrayResource has no filename. Overriding it gives the multipart part a
    // filename, so it is sent as a file part rather than as a plain value.
    return new ByteArrayResource(content) {
      @Override
      public String getFilename() {
        return name;
      }
    };
  }

  /** Posts a multipart form; values may be strings or files. */
  protected ResponseEntity<JsonNode> multipart(String path, String user, Object... namesAndValues) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // Arguments are read as name/value pairs, so an odd trailing name is ignored. Repeated names
    // add several values, as with two documentList files.
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      form.add((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.setBearerAuth(token(user));
    // Every multipart post carries the Business header ZOOM_CORPORATE.
    headers.add("Business", "ZOOM_CORPORATE");
    return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class);
  }

  /** Calls the service and reads the answer as text. */
  protected ResponseEntity<String> text(HttpMethod method, String path, String user) {
    HttpHeaders headers = new HttpHeaders();
    // With a null user, no Authorization header is sent.
    if (user != null) {
      headers.setBearerAuth(token(user));
    }
    return rest.exchange(path, method, new HttpEntity<>(headers), String.class);
  }
}
