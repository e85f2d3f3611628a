// Stand-in launcher: starts the stand-ins for MongoDB, the Kafka broker and the HTTP services on loopback.
package standins.servers;

import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * MongoDB 127.0.0.1:27017, Kafka 127.0.0.1:9092 (ZooKeeper on a free port), HTTP stand-ins
 * 127.0.0.1:9100. {@link #main} starts them and blocks; {@link #startAll} starts them once per JVM.
 */
public final class StandInServers {

  private static final Logger log = LoggerFactory.getLogger(StandInServers.class);
  private static final String HOST = "127.0.0.1";
  private static boolean started;

  private StandInServers() {
  }

  public static void main(String[] args) throws InterruptedException {
    startAll();
    Thread.currentThread().join();
  }

  /** Starts every stand-in the first time it is called; later calls return at once. */
  public static synchronized void startAll() {
    if (started) {
      return;
    }
    MongoServer mongo = MongoStandIn.start(HOST, 27017);
    log.info("MongoDB stand-in on {}:27017", HOST);
    EmbeddedKafkaBroker kafka = KafkaStandIn.start(HOST, 9092);
    log.info("Kafka broker on {} (ZooKeeper {})", kafka.getBrokersAsString(), kafka.getZookeeperConnectionString());
    HttpServer http = HttpStandIns.start(HOST, 9100);
    log.info("HTTP stand-ins on http://{}:9100 {}", HOST, HttpStandIns.PREFIXES);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      http.stop(0);
      kafka.destroy();
      mongo.shutdownNow();
    }));
    started = true;
  }
}
