// Stand-in launcher: starts the stand-ins for MongoDB, the Kafka broker and the HTTP services on loopback.
package standins.servers;

import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * MongoDB 127.0.0.1:27017, Kafka 127.0.0.1:9092 (ZooKeeper on a free port), HTTP stand-ins
 * 127.0.0.1:9100; the system property standins.port-offset moves all three ports by that much.
 * {@link #main} starts them and blocks; {@link #startAll} starts them once per JVM.
 */
public final class StandInServers {

  private static final String HOST = "127.0.0.1";
  private static boolean started;

  private StandInServers() {
  }

  public static void main(String[] args) throws InterruptedException {
    // Keeps the broker's and ZooKeeper's start-up chatter out of the console (slf4j-simple).
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
    System.setProperty("org.slf4j.simpleLogger.log.standins", "info");
    startAll();
    Thread.currentThread().join();
  }

  /** Starts every stand-in the first time it is called; later calls return at once. */
  public static synchronized void startAll() {
    if (started) {
      return;
    }
    Logger log = LoggerFactory.getLogger(StandInServers.class);
    Deque<Runnable> stops = new ArrayDeque<>();
    int offset = Integer.getInteger("standins.port-offset", 0);
    try {
      MongoServer mongo = MongoStandIn.start(HOST, 27017 + offset);
      stops.push(mongo::shutdownNow);
      log.info("MongoDB stand-in on {}:{}", HOST, 27017 + offset);
      EmbeddedKafkaBroker kafka = KafkaStandIn.start(HOST, 9092 + offset);
      stops.push(kafka::destroy);
      log.info("Kafka broker on {} (ZooKeeper {})", kafka.getBrokersAsString(), kafka.getZookeeperConnectionString());
      HttpServer http = HttpStandIns.start(HOST, 9100 + offset);
      stops.push(() -> http.stop(0));
      log.info("HTTP stand-ins on http://{}:{} {}", HOST, 9100 + offset, HttpStandIns.PREFIXES);
    } catch (Exception e) {
      stops.forEach(Runnable::run);
      throw new IllegalStateException("Stand-in servers could not start on " + HOST
          + " (ports 27017, 9092, 9100 + offset taken, e.g. by stand-ins already running?)", e);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> stops.forEach(Runnable::run)));
    started = true;
  }
}
