// Stand-in for MongoDB: in-memory mongo-java-server that, like a server with access control, lets only the
// configured user in, by the driver's SCRAM-SHA-1 / SCRAM-SHA-256 login (saslStart/saslContinue, RFC 5802 / 7677),
// and holds from its start the reference data the service reads and never writes.
package standins.servers;

import com.fasterxml.jackson.databind.JsonNode;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoQuery;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user (system properties mongo.username / mongo.password / mongo.db, default cms / cms / cms) is
 * defined in database mongo.db. A connection runs only the handshake and login commands until it has
 * logged in; isMaster answers saslSupportedMechs for that user. The server keeps no password, only
 * the SCRAM salt, StoredKey and ServerKey of each mechanism. Database mongo.db starts with the
 * collections pincode (data/pincodes.json, the state named as in data/states.json) and
 * entity_definition (data/entity_definitions.json).
 */
public class MongoStandIn extends MemoryBackend {

  /**
   * Only these commands run before login. "hello" is not among them, though MongoDB answers it
   * without login, so a driver that opens with hello gets Unauthorized here; saslSupportedMechs is
   * added only to isMaster answers.
   */
  private static final Set<String> OPEN_COMMANDS = new HashSet<>(Arrays.asList("ismaster", "buildinfo",
      "saslstart", "saslcontinue", "ping", "whatsmyuri", "getlasterror", "getnonce", "logout", "endsessions"));
  private static final List<String> MECHANISMS = Arrays.asList("SCRAM-SHA-1", "SCRAM-SHA-256");
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String user;
  private final String authDatabase;
  private final Map<String, Credential> credentials = new HashMap<>();
  private final Map<Channel, String> loggedIn = new ConcurrentHashMap<>();
  private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
  private final AtomicInteger conversationIds = new AtomicInteger();

  MongoStandIn(String user, String password, String authDatabase) {
    this.user = user;
    this.authDatabase = authDatabase;
    // SCRAM-SHA-1 in MongoDB hashes hex(MD5(user:mongo:password)); SCRAM-SHA-256 the SASLprep'd password.
    String sha1Password = hex(digest("MD5", (user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
    credentials.put("SCRAM-SHA-1", new Credential("SHA-1", "HmacSHA1", "PBKDF2WithHmacSHA1", sha1Password, 10000));
    // The SCRAM-SHA-256 password gets only NFKC normalization. MongoDB's SASLprep also maps
    // non-ASCII spaces to spaces, drops characters mapped to nothing and rejects prohibited ones,
    // so only such passwords can derive different keys here.
    credentials.put("SCRAM-SHA-256", new Credential("SHA-256", "HmacSHA256", "PBKDF2WithHmacSHA256",
        Normalizer.normalize(password, Normalizer.Form.NFKC), 15000));
  }

  static MongoServer start(String host, int port) {
    MongoStandIn backend = new MongoStandIn(System.getProperty("mongo.username", "cms"),
        System.getProperty("mongo.password", "cms"), System.getProperty("mongo.db", "cms"));
    // The reference collections are rebuilt from the data files at every start and are gone at
    // stop, since the backend holds them only in memory; a real server keeps them on disk.
    backend.loadReferenceData();
    MongoServer server = new MongoServer(backend);
    server.bind(host, port);
    return server;
  }

  private void loadReferenceData() {
    Map<String, String> stateNames = new HashMap<>();
    HttpStandIns.data("states").forEach(state ->
        stateNames.put(state.path("isoCode").asText(), state.path("name").asText()));
    MongoDatabase database = resolveDatabase(authDatabase);
    MongoCollection<?> pincodes = database.createCollectionOrThrowIfExists("pincode");
    for (JsonNode each : HttpStandIns.data("pincodes")) {
      Document pincode = new Document("pincode", each.path("pincode").asText());
      pincode.put("districtname", each.path("district").asText());
      pincode.put("statename", stateNames.get(each.path("state").asText()));
      pincodes.addDocument(pincode);
    }
    MongoCollection<?> definitions = database.createCollectionOrThrowIfExists("entity_definition");
    HttpStandIns.data("entity_definitions").forEach(each -> definitions.addDocument((Document) bson(each)));
  }

  /** A JSON value as the server keeps it: objects as documents, arrays as lists. */
  private static Object bson(JsonNode value) {
    if (value.isObject()) {
      Document document = new Document();
      value.fields().forEachRemaining(field -> document.put(field.getKey(), bson(field.getValue())));
      return document;
    }
    if (value.isArray()) {
      List<Object> list = new ArrayList<>();
      value.forEach(each -> list.add(bson(each)));
      return list;
    }
    if (value.isIntegralNumber()) {
      return value.canConvertToInt() ? (Object) value.intValue() : (Object) value.longValue();
    }
    if (value.isNumber()) {
      return value.doubleValue();
    }
    return value.isBoolean() ? value.booleanValue() : value.isNull() ? null : value.asText();
  }

  /**
   * Login errors and refusals are answered as error documents ({ok: 0, code, errmsg}), as MongoDB
   * does: the login runs over OP_QUERY, where a thrown error would close the connection instead.
   */
  @Override
  public Document handleCommand(Channel channel, String database, String command, Document query) {
    String name = command.toLowerCase();
    try {
      if (name.equals("saslstart")) {
        return saslStart(channel, database, query);
      } else if (name.equals("saslcontinue")) {
        return saslContinue(channel, query);
      } else if (!OPEN_COMMANDS.contains(name)) {
        requireLogin(channel, "command " + command);
      }
    } catch (MongoServerError e) {
      Document error = new Document("ok", 0.0);
      error.put("errmsg", e.getMessageWithoutErrorCode());
      error.put("code", e.getCode());
      error.put("codeName", e.getCodeName());
      return error;
    }
    if (name.equals("logout")) {
      loggedIn.remove(channel);
      return new Document("ok", 1.0);
    }
    Document answer = super.handleCommand(channel, database, command, query);
    if (name.equals("ismaster") && (authDatabase + "." + user).equals(query.get("saslSupportedMechs"))) {
      answer.put("saslSupportedMechs", MECHANISMS);
    }
    return answer;
  }

  @Override
  public QueryResult handleQuery(MongoQuery query) {
    requireLogin(query.getChannel(), "query on " + query.getFullCollectionName());
    return super.handleQuery(query);
  }

  @Override
  public void handleClose(Channel channel) {
    loggedIn.remove(channel);
    conversations.remove(channel);
    super.handleClose(channel);
  }

  private void requireLogin(Channel channel, String what) {
    if (!loggedIn.containsKey(channel)) {
      throw new MongoServerError(13, "Unauthorized", what + " requires authentication");
    }
  }

  /** client-first-message "n,,n=user,r=nonce" -> server-first-message "r=nonce+ours,s=salt,i=n". */
  private Document saslStart(Channel channel, String database, Document query) {
    String mechanism = String.valueOf(query.get("mechanism"));
    Credential credential = credentials.get(mechanism);
    if (credential == null) {
      throw new MongoServerError(334, "MechanismUnavailable", "Unsupported mechanism " + mechanism);
    }
    String clientFirst = utf8(payload(query));
    int bareStart = clientFirst.indexOf(',', clientFirst.indexOf(',') + 1) + 1;
    if (!clientFirst.startsWith("n,") || bareStart == 0) {
      throw authenticationFailed();
    }
    String clientFirstBare = clientFirst.substring(bareStart);
    Map<String, String> attributes = attributes(clientFirstBare);
    String name = attributes.get("n");
    String clientNonce = attributes.get("r");
    // Only the one configured user can log in, and only in its own database; MongoDB would look
    // the name up among the users of whichever database the login names.
    if (name == null || clientNonce == null || !authDatabase.equals(database)
        || !user.equals(name.replace("=2C", ",").replace("=3D", "="))) {
      throw authenticationFailed();
    }
    byte[] ours = new byte[24];
    RANDOM.nextBytes(ours);
    String nonce = clientNonce + Base64.getEncoder().encodeToString(ours);
    String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(credential.salt)
        + ",i=" + credential.iterations;
    Conversation conversation = new Conversation(conversationIds.incrementAndGet(), credential,
        clientFirst.substring(0, bareStart), clientFirstBare, serverFirst, nonce);
    conversations.put(channel, conversation);
    return step(conversation, false, serverFirst);
  }

  /** Checks "c=...,r=...,p=proof" and answers "v=ServerSignature"; the next (empty) step ends it. */
  private Document saslContinue(Channel channel, Document query) {
    Conversation conversation = conversations.get(channel);
    if (conversation == null || !String.valueOf(conversation.id).equals(String.valueOf(query.get("conversationId")))) {
      throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
    }
    if (conversation.verified) {
      conversations.remove(channel);
      loggedIn.put(channel, user);
      return step(conversation, true, "");
    }
    String clientFinal = utf8(payload(query));
    int proofAt = clientFinal.lastIndexOf(",p=");
    Map<String, String> attributes = attributes(clientFinal);
    String channelBinding = Base64.getEncoder().encodeToString(conversation.gs2Header.getBytes(StandardCharsets.UTF_8));
    if (proofAt < 0 || !channelBinding.equals(attributes.get("c")) || !conversation.nonce.equals(attributes.get("r"))) {
      conversations.remove(channel);
      throw authenticationFailed();
    }
    Credential credential = conversation.credential;
    byte[] authMessage = (conversation.clientFirstBare + "," + conversation.serverFirst + ","
        + clientFinal.substring(0, proofAt)).getBytes(StandardCharsets.UTF_8);
    byte[] proof = Base64.getDecoder().decode(attributes.get("p"));
    byte[] clientKey = xor(proof, credential.hmac(credential.storedKey, authMessage));
    if (!MessageDigest.isEqual(credential.storedKey, digest(credential.digest, clientKey))) {
      conversations.remove(channel);
      throw authenticationFailed();
    }
    // MongoDB answers done: true with this server-final message when saslStart asked for
    // skipEmptyExchange. saslStart here reads no options, so the connection is logged in only
    // after one more, empty saslContinue.
    conversation.verified = true;
    return step(conversation, false,
        "v=" + Base64.getEncoder().encodeToString(credential.hmac(credential.serverKey, authMessage)));
  }

  private static Document step(Conversation conversation, boolean done, String payload) {
    Document answer = new Document("conversationId", conversation.id);
    answer.put("done", done);
    answer.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
    answer.put("ok", 1.0);
    return answer;
  }

  private static MongoServerError authenticationFailed() {
    return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
  }

  private static byte[] payload(Document query) {
    Object payload = query.get("payload");
    if (payload instanceof BinData) {
      return ((BinData) payload).getData();
    }
    if (payload instanceof byte[]) {
      return (byte[]) payload;
    }
    throw new MongoServerError(2, "BadValue", "SASL payload missing");
  }

  /** SCRAM attributes "a=value" separated by commas (values contain no comma). */
  private static Map<String, String> attributes(String message) {
    Map<String, String> attributes = new HashMap<>();
    for (String part : message.split(",")) {
      if (part.length() > 1 && part.charAt(1) == '=') {
        attributes.put(part.substring(0, 1), part.substring(2));
      }
    }
    return attributes;
  }

  private static byte[] xor(byte[] a, byte[] b) {
    if (a.length != b.length) {
      return new byte[0];
    }
    byte[] result = new byte[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = (byte) (a[i] ^ b[i]);
    }
    return result;
  }

  private static byte[] digest(String algorithm, byte[] data) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte each : bytes) {
      hex.append(String.format("%02x", each));
    }
    return hex.toString();
  }

  private static String utf8(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** What the server keeps of the password for one mechanism: salt, iterations, StoredKey, ServerKey. */
  private static final class Credential {
    final String digest;
    final String hmac;
    final byte[] salt = new byte[16];
    final int iterations;
    final byte[] storedKey;
    final byte[] serverKey;

    Credential(String digest, String hmac, String pbkdf2, String password, int iterations) {
      this.digest = digest;
      this.hmac = hmac;
      this.iterations = iterations;
      // A new random salt, and so a new StoredKey and ServerKey, is made at each start and kept
      // only in memory, while MongoDB stores these with the user.
      RANDOM.nextBytes(salt);
      try {
        int bits = MessageDigest.getInstance(digest).getDigestLength() * 8;
        byte[] saltedPassword = SecretKeyFactory.getInstance(pbkdf2)
            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, bits)).getEncoded();
        storedKey = MongoStandIn.digest(digest, hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8)));
        serverKey = hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8));
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }

    byte[] hmac(byte[] key, byte[] data) {
      try {
        Mac mac = Mac.getInstance(hmac);
        mac.init(new SecretKeySpec(key, hmac));
        return mac.doFinal(data);
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** One login in progress on a connection. */
  private static final class Conversation {
    final int id;
    final Credential credential;
    final String gs2Header;
    final String clientFirstBare;
    final String serverFirst;
    final String nonce;
    volatile boolean verified;

    Conversation(int id, Credential credential, String gs2Header, String clientFirstBare, String serverFirst,
        String nonce) {
      this.id = id;
      this.credential = credential;
      this.gs2Header = gs2Header;
      this.clientFirstBare = clientFirstBare;
      this.serverFirst = serverFirst;
      this.nonce = nonce;
    }
  }
}
