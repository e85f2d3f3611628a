// Stand-in for the Kafka cluster: a real single broker (spring-kafka-test's EmbeddedKafkaBroker, with its own
// embedded ZooKeeper) on loopback, holding the topics the service produces to and consumes from.
package standins.servers;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

final class KafkaStandIn {

  /** Values of the service's topic properties, then the fixed topic names its producers use. */
  static final String[] TOPICS = {"cms-lane-import-internal", "cms-zoom-billing", "cms-collections-notification",
      "compass-to-zoom", "compass-to-zoom-book", "compass-to-sales-playbook",
      "AUDIT_LOG", "PRIME_TRIP_BOOK_UPDATE", "ERP_INFO_UPDATE"};

  private KafkaStandIn() {
  }

  static EmbeddedKafkaBroker start(String host, int port) {
    String listener = "PLAINTEXT://" + host + ":" + port;
    EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, TOPICS)
        .kafkaPorts(port)
        .brokerProperty("listeners", listener)
        .brokerProperty("advertised.listeners", listener);
    broker.afterPropertiesSet();
    return broker;
  }
}
