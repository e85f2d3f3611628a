// Stand-in for the HTTP services the service calls (meta store, user management, SSO, notification, invoicing,
// OPC, prime billing, zoom billing, vehicle tracking, zoom datastore, collection): one server, one path prefix per
// service, only the paths the service calls, answers computed from data/*.json and from what each request carries.
package standins.servers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Envelopes as the callers read them: meta, invoicing, collection and notification answer
 * {response, appErrorCode, errorMessage}; SSO and user management {response, status, errorMessage};
 * the zoom datastore {status, errorMessage, payload}; OPC plain text; vehicle tracking a bare list.
 * SSO bearer tokens are HMAC-signed "user|expiry|nonce" (secret: system property standins.sso.secret),
 * so they stay valid across restarts until they expire.
 */
final class HttpStandIns {

  static final List<String> PREFIXES = Arrays.asList("/meta", "/usermanagement", "/sso", "/notification",
      "/invoicing", "/opc", "/primebilling", "/zoombilling", "/vehicletracking", "/zoomdatastore", "/collection");

  private static final ObjectMapper JSON =
      new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
  private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
  private static final SecureRandom RANDOM = new SecureRandom();

  private final List<JsonNode> users = data("users");
  private final List<JsonNode> locations = data("locations");
  private final List<JsonNode> rateVersions = data("standard_rates");
  private final List<JsonNode> dieselPrices = data("diesel_prices");
  private final byte[] tokenSecret =
      System.getProperty("standins.sso.secret", "stand-in-sso-secret").getBytes(StandardCharsets.UTF_8);
  private final long tokenSeconds = Long.getLong("standins.sso.token-seconds", 43200L);
  private final List<JsonNode> mails = new CopyOnWriteArrayList<>();
  private final Map<String, JsonNode> invoiceSettings = new ConcurrentHashMap<>();
  private final Map<String, JsonNode> opcClients = new ConcurrentHashMap<>();
  private final Map<String, String> opcCodeMapping = new ConcurrentHashMap<>();
  private final Map<String, Set<String>> deletedAddresses = new ConcurrentHashMap<>();
  private final Map<String, Integer> addressSyncs = new ConcurrentHashMap<>();

  private HttpStandIns() {
  }

  static HttpServer start(String host, int port) {
    HttpStandIns standIns = new HttpStandIns();
    Map<String, Service> services = new LinkedHashMap<>();
    services.put("/meta", standIns::meta);
    services.put("/usermanagement", standIns::userManagement);
    services.put("/sso", standIns::sso);
    services.put("/notification", standIns::notification);
    services.put("/invoicing", standIns::invoicing);
    services.put("/opc", standIns::opc);
    services.put("/primebilling", call -> standIns.billing(call, "/primebilling", "/unauth/clientaddress/"));
    services.put("/zoombilling", call -> standIns.billing(call, "/zoombilling", "/master/cnbook/clientaddress/"));
    services.put("/vehicletracking", standIns::vehicleTracking);
    services.put("/zoomdatastore", standIns::zoomDatastore);
    services.put("/collection", standIns::collection);
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
      services.forEach((prefix, service) -> server.createContext(prefix, exchange -> serve(exchange, prefix, service)));
      server.setExecutor(Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "http-stand-in");
        thread.setDaemon(true);
        return thread;
      }));
      server.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException("HTTP stand-ins could not listen on " + host + ":" + port, e);
    }
  }

  // ---------------------------------------------------------------- meta store

  private Reply meta(Call call) {
    switch (call.route()) {
      case "GET /industrytypes":
        return envelope(data("industry_types"));
      case "GET /cities":
        return envelope(data("cities"));
      case "GET /states/map":
        boolean iso = !"false".equals(call.param("useiso"));
        Map<String, Object> states = new TreeMap<>();
        data("states").forEach(state -> states.put(state.path(iso ? "isoCode" : "name").asText(),
            map("displayName", state.path("name").asText(), "numberCode", state.path("numberCode").asText())));
        return envelope(states);
      case "GET /vehicletypes":
        return envelope(data("vehicle_types"));
      case "GET /location/all":
        return envelope(locations.stream().map(location -> map("code", location.path("code").asText(),
            "name", location.path("name").asText(), "order", location.path("order").asInt())).collect(Collectors.toList()));
      case "GET /location/relation":
        return envelope(locations.stream().filter(location -> location.hasNonNull("parent"))
            .map(location -> map("parentCode", location.path("parent").asText(), "childCode", location.path("code").asText()))
            .collect(Collectors.toList()));
      case "GET /dieselmaster":
        return dieselPrices(call);
      case "GET /dieselmaster/cities":
        return envelope(dieselPricesAt(call.required("source"), call.required("date")).stream()
            .map(price -> price.path("city").asText()).distinct().collect(Collectors.toList()));
      case "GET /standardrates/current":
        return latestRates(call);
      case "GET /standardrates/":
        return laneRate(call);
      case "GET /standardrates/latest":
        return branchOrPcRate(call);
      case "POST /standardrates/list":
        return laneRates(call);
      case "GET /standardrates/earliest":
        return earliestOuRates(call);
      default:
        if (call.method.equals("GET") && call.path.startsWith("/pincodes/")) {
          String pincode = call.path.substring("/pincodes/".length());
          return envelope(data("pincodes").stream().filter(each -> each.path("pincode").asText().equals(pincode))
              .findFirst().map(each -> map("districtName", each.path("district").asText(),
                  "stateName", each.path("state").asText())).orElse(null));
        }
        return null;
    }
  }

  /** One price per city (all cities without a city filter), the one valid at date; a null source prefers IOCL. */
  private Reply dieselPrices(Call call) {
    List<String> cities = call.params("city");
    String source = call.param("source");
    List<JsonNode> valid = dieselPricesAt(source == null ? "IOCL_IF_NOT_MY_PETROL_PRICE" : source, call.param("date"));
    return envelope(valid.stream().filter(price -> cities.isEmpty() || cities.stream()
        .anyMatch(city -> city.equalsIgnoreCase(price.path("city").asText())))
        .map(price -> map("city", price.path("city").asText(), "source", price.path("source").asText(),
            "price", price.path("price").decimalValue(), "date", epochMillis(price.path("from").asText())))
        .collect(Collectors.toList()));
  }

  /** Per city the latest price of the source valid at the given time (default now). */
  private List<JsonNode> dieselPricesAt(String source, String date) {
    long at = date == null ? System.currentTimeMillis() : Long.parseLong(date);
    Map<String, JsonNode> latest = new TreeMap<>();
    for (String each : "IOCL_IF_NOT_MY_PETROL_PRICE".equals(source)
        ? Arrays.asList("MY_PETROL_PRICE", "IOCL") : Collections.singletonList(source)) {
      dieselPrices.stream()
          .filter(price -> price.path("source").asText().equals(each) && epochMillis(price.path("from").asText()) <= at)
          .sorted(Comparator.comparing(price -> price.path("from").asText()))
          .forEach(price -> latest.put(price.path("city").asText(), price));
    }
    return new ArrayList<>(latest.values());
  }

  /** RatesDTO: the matrix (by location order) of the version valid at timestamp; 402 when not newer than updatedAfter. */
  private Reply latestRates(Call call) {
    JsonNode version = versionAt(call.required("businessType"), call.required("cft"), call.param("timestamp"));
    if (version == null) {
      return failure(404, "No standard rates for " + call.param("businessType") + " cft " + call.param("cft"));
    }
    String updatedAfter = call.param("updatedAfter");
    if (updatedAfter != null && start(version) <= Long.parseLong(updatedAfter)) {
      return failure(402, "Rates not modified after " + updatedAfter);
    }
    int size = locations.stream().mapToInt(location -> location.path("order").asInt()).max().orElse(0);
    List<List<BigDecimal>> rates = new ArrayList<>();
    for (int from = 1; from <= size; from++) {
      List<BigDecimal> row = new ArrayList<>();
      for (int to = 1; to <= size; to++) {
        row.add(rate(version, codeAt(from), codeAt(to)));
      }
      rates.add(row);
    }
    return envelope(map("cft", version.path("cft").asInt(), "serviceType", version.path("businessType").asText(),
        "rates", rates));
  }

  /** RateDTO of one lane, from the given version or else the one valid at timestamp; null when the lane has no rate. */
  private Reply laneRate(Call call) {
    String businessType = call.required("businessType");
    String cft = call.required("cft");
    String from = call.required("from");
    String to = call.required("to");
    String wanted = call.param("version");
    JsonNode version = wanted == null ? versionAt(businessType, cft, call.param("timestamp"))
        : versions(businessType, cft).filter(each -> each.path("version").asText().equals(wanted)).findFirst().orElse(null);
    return envelope(rateDto(version, from, to));
  }

  /** The branch lane if it has a rate, else branch/PC mixes, else the PC lane. */
  private Reply branchOrPcRate(Call call) {
    JsonNode version = versionAt(call.required("businessType"), call.required("cft"), call.param("timestamp"));
    String fromBranch = call.required("frombranchcode");
    String toBranch = call.required("tobranchcode");
    String fromPc = call.required("frompccode");
    String toPc = call.required("topccode");
    Map<String, Object> rate = Stream.of(new String[] {fromBranch, toBranch}, new String[] {fromBranch, toPc},
        new String[] {fromPc, toBranch}, new String[] {fromPc, toPc})
        .map(lane -> rateDto(version, lane[0], lane[1])).filter(Objects::nonNull).findFirst().orElse(null);
    return envelope(rate);
  }

  private Reply laneRates(Call call) {
    String businessType = call.required("businessType");
    List<Map<String, Object>> rates = new ArrayList<>();
    for (JsonNode request : call.json()) {
      JsonNode version = versionAt(businessType, request.path("cft").asText(), call.param("timestamp"));
      Map<String, Object> rate = rateDto(version, request.path("origin").asText(), request.path("destination").asText());
      if (rate != null) {
        rates.add(rate);
      }
    }
    return envelope(rates);
  }

  /** SnapshotVersionDTO: rates from and to the OU (by location order) in the first version that prices it. */
  private Reply earliestOuRates(Call call) {
    String ou = call.required("ouCode");
    JsonNode location = locations.stream().filter(each -> each.path("code").asText().equals(ou)).findFirst().orElse(null);
    JsonNode version = versions(call.required("businessType"), call.required("cft"))
        .filter(each -> lanes(each).anyMatch(lane -> lane.get(0).asText().equals(ou) || lane.get(1).asText().equals(ou)))
        .findFirst().orElse(null);
    if (location == null || version == null) {
      return failure(404, "No standard rates for location " + ou);
    }
    int size = locations.stream().mapToInt(each -> each.path("order").asInt()).max().orElse(0);
    List<BigDecimal> fromOu = new ArrayList<>();
    List<BigDecimal> toOu = new ArrayList<>();
    for (int order = 1; order <= size; order++) {
      fromOu.add(rate(version, ou, codeAt(order)));
      toOu.add(rate(version, codeAt(order), ou));
    }
    return envelope(map("fromOu", fromOu, "toOu", toOu, "ouOrder", location.path("order").asInt()));
  }

  private Stream<JsonNode> versions(String businessType, String cft) {
    return rateVersions.stream().filter(version -> version.path("businessType").asText().equals(businessType)
        && version.path("cft").asText().equals(cft)).sorted(Comparator.comparingLong(HttpStandIns::start));
  }

  private JsonNode versionAt(String businessType, String cft, String timestamp) {
    long at = timestamp == null ? System.currentTimeMillis() : Long.parseLong(timestamp);
    return versions(businessType, cft).filter(version -> start(version) <= at).reduce((a, b) -> b).orElse(null);
  }

  private Map<String, Object> rateDto(JsonNode version, String from, String to) {
    BigDecimal rate = version == null ? null : rate(version, from, to);
    if (rate == null) {
      return null;
    }
    Long end = versions(version.path("businessType").asText(), version.path("cft").asText())
        .map(HttpStandIns::start).filter(start -> start > start(version)).findFirst().orElse(null);
    return map("cft", version.path("cft").asInt(), "serviceType", version.path("businessType").asText(),
        "rate", rate, "fromCode", from, "toCode", to, "rateVersion", version.path("version").asLong(),
        "startTimestamp", start(version), "endTimestamp", end);
  }

  private static BigDecimal rate(JsonNode version, String from, String to) {
    return lanes(version).filter(lane -> lane.get(0).asText().equals(from) && lane.get(1).asText().equals(to))
        .map(lane -> lane.get(2).decimalValue()).findFirst().orElse(null);
  }

  private static Stream<JsonNode> lanes(JsonNode version) {
    List<JsonNode> lanes = new ArrayList<>();
    version.path("lanes").forEach(lanes::add);
    return lanes.stream();
  }

  private String codeAt(int order) {
    return locations.stream().filter(location -> location.path("order").asInt() == order)
        .map(location -> location.path("code").asText()).findFirst().orElse(null);
  }

  private static long start(JsonNode version) {
    return epochMillis(version.path("start").asText());
  }

  // ---------------------------------------------------------------- user management

  /** Users whose org unit is exactly the four given levels (an empty level means the unit above). */
  private Reply userManagement(Call call) {
    if (!call.route().equals("GET /api/v1/users-under-sd")) {
      return null;
    }
    List<String> levels = Arrays.asList("businessUnit", "department", "subDepartment", "specificDepartment");
    return directory(users.stream().filter(user -> levels.stream()
        .allMatch(level -> user.path(level).asText().equals(Objects.toString(call.param(level), ""))))
        .map(user -> map("name", user.path("firstName").asText() + " " + user.path("lastName").asText(),
            "email", user.path("email").asText(), "contactNumber", user.path("mobile").asText()))
        .collect(Collectors.toList()));
  }

  // ---------------------------------------------------------------- SSO

  private Reply sso(Call call) {
    switch (call.route()) {
      case "POST /oauth/token":
        if (!"password".equals(call.param("grant_type"))) {
          return new Reply(400, map("error", "unsupported_grant_type"));
        }
        JsonNode signedIn = signIn(call);
        return signedIn == null ? new Reply(400, map("error", "invalid_grant", "error_description", "Bad credentials"))
            : new Reply(200, accessToken(signedIn));
      case "GET /oauth/check_token":
      case "POST /oauth/check_token":
        JsonNode holder = tokenUser(call.param("token"));
        if (holder == null) {
          return new Reply(400, map("error", "invalid_token"));
        }
        List<String> authorities = new ArrayList<>();
        holder.path("roles").forEach(role -> authorities.add(role.asText()));
        return new Reply(200, map("active", true, "user_name", holder.path("username").asText(), "client_id", "cms",
            "scope", Arrays.asList("read", "write"), "authorities", authorities, "email", holder.path("email").asText(),
            "first_name", holder.path("firstName").asText(), "last_name", holder.path("lastName").asText(),
            "mobile", holder.path("mobile").asText()));
      case "POST /sso/token":
        JsonNode account = signIn(call);
        return account == null ? new Reply(401, map("response", null, "status", "FAILURE", "errorMessage", "Bad credentials"))
            : directory(accessToken(account));
      case "GET /users/search":
        String pattern = call.required("pattern").toLowerCase();
        return directoryOf(call, user -> Stream.of("username", "email", "mobile")
            .anyMatch(field -> user.path(field).asText().toLowerCase().contains(pattern)));
      case "GET /group/users":
        List<String> groups = call.params("groupCn");
        call.required("groupOu");
        return directoryOf(call, user -> containsAny(user.path("groups"), groups));
      case "GET /multiple-users":
        Set<String> names = call.params("usernames").stream().map(name -> name.trim().toLowerCase()).collect(Collectors.toSet());
        return directoryOf(call, user -> names.contains(user.path("email").asText().toLowerCase())
            || names.contains(user.path("username").asText().toLowerCase()));
      default:
        return null;
    }
  }

  private JsonNode signIn(Call call) {
    String username = call.param("username");
    String password = call.param("password");
    return users.stream().filter(user -> user.path("username").asText().equals(username)
        && user.path("password").asText().equals(password)).findFirst().orElse(null);
  }

  private Map<String, Object> accessToken(JsonNode user) {
    byte[] nonce = new byte[12];
    RANDOM.nextBytes(nonce);
    String claims = user.path("username").asText() + "|" + (Instant.now().getEpochSecond() + tokenSeconds) + "|"
        + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
    String token = base64Url(claims.getBytes(StandardCharsets.UTF_8)) + "." + base64Url(sign(claims));
    return map("access_token", token, "token_type", "bearer", "expires_in", tokenSeconds);
  }

  /** The user a token was issued to, if its signature holds, it has not expired and the user still exists. */
  private JsonNode tokenUser(String token) {
    if (token == null || token.indexOf('.') < 0) {
      return null;
    }
    try {
      String claims = new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8);
      byte[] signature = Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1));
      String[] parts = claims.split("\\|");
      if (parts.length != 3 || !MessageDigest.isEqual(signature, sign(claims))
          || Long.parseLong(parts[1]) < Instant.now().getEpochSecond()) {
        return null;
      }
      return users.stream().filter(user -> user.path("username").asText().equals(parts[0])).findFirst().orElse(null);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private JsonNode bearerUser(Call call) {
    String authorization = call.header("Authorization");
    return authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? null
        : tokenUser(authorization.substring(7).trim());
  }

  /** Directory answer (LdapUser list) for a caller holding a valid bearer token. */
  private Reply directoryOf(Call call, Predicate<JsonNode> filter) {
    if (bearerUser(call) == null) {
      return new Reply(401, map("response", null, "status", "FAILURE", "errorMessage", "Valid bearer token required"));
    }
    return directory(users.stream().filter(filter).map(user -> map("name", user.path("email").asText(),
        "firstName", user.path("firstName").asText(), "lastName", user.path("lastName").asText(),
        "contactNumber", user.path("mobile").asText())).collect(Collectors.toList()));
  }

  private byte[] sign(String claims) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
      return mac.doFinal(claims.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------- notification

  private Reply notification(Call call) {
    switch (call.route()) {
      case "POST /api/v1/email/send":
        JsonNode mail = call.json();
        boolean addressed = Stream.of("to", "cc", "bcc").anyMatch(field -> mail.path(field).size() > 0);
        if (!addressed || mail.path("from").asText("").isEmpty() || !mail.hasNonNull("subject")) {
          return envelope(map("code", 400, "message", "A mail needs from, subject and at least one recipient"));
        }
        ObjectNode kept = mail.deepCopy();
        synchronized (mails) {
          kept.put("id", mails.size() + 1);
          kept.put("receivedAt", Instant.now().toString());
          kept.put("userAgent", call.header("X-User-Agent"));
          mails.add(kept);
        }
        return envelope(map("code", 200, "message", "Mail " + kept.path("id").asInt() + " accepted"));
      case "GET /mails":
        return new Reply(200, mails);
      default:
        return null;
    }
  }

  // ---------------------------------------------------------------- invoicing, OPC, billing, vehicle tracking

  private Reply invoicing(Call call) {
    if (!call.route().equals("POST /master/invoice/setting/sync")) {
      return null;
    }
    JsonNode setting = call.json();
    String client = setting.path("clientCode").asText("");
    String serviceType = setting.path("serviceType").asText("");
    if (client.isEmpty() || serviceType.isEmpty()) {
      return failure(400, "clientCode and serviceType are required");
    }
    JsonNode before = invoiceSettings.put(client + "/" + serviceType, setting);
    return envelope((before == null ? "Invoice settings created for " : "Invoice settings updated for ")
        + client + " / " + serviceType);
  }

  private Reply opc(Call call) {
    switch (call.route()) {
      case "POST /clients/add":
        JsonNode client = call.json();
        String code = client.path("code").asText("");
        if (code.isEmpty()) {
          return new Reply(400, "Client code is required");
        }
        return new Reply(200, (opcClients.put(code, client) == null ? "Client added: " : "Client updated: ") + code);
      case "POST /clients/cms_client_code_update":
        String primeCode = call.required("clientCode");
        String cmsCode = call.required("cmsClientCode");
        if (data("prime_clients").stream().noneMatch(each -> each.path("code").asText().equals(primeCode))) {
          return new Reply(404, "Unknown client code: " + primeCode);
        }
        String before = opcCodeMapping.put(primeCode, cmsCode);
        return new Reply(200, "Client " + primeCode + " mapped to " + cmsCode + (before == null ? "" : " (was " + before + ")"));
      default:
        return null;
    }
  }

  /** Address triggers: add/{clientcode} counts a re-sync of the client's addresses, delete drops address hashes. */
  private Reply billing(Call call, String service, String base) {
    if (call.method.equals("POST") && call.path.startsWith(base + "add/") && call.path.length() > (base + "add/").length()) {
      String client = call.path.substring((base + "add/").length());
      return new Reply(200, map("clientCode", client, "addressSyncs", addressSyncs.merge(service + client, 1, Integer::sum)));
    }
    if (call.route().equals("POST " + base + "delete")) {
      String client = call.required("clientCode");
      List<String> hashes = call.params("addressHash");
      if (hashes.isEmpty()) {
        return new Reply(400, map("error", "addressHash is required"));
      }
      Set<String> deleted = deletedAddresses.computeIfAbsent(service + client, key -> ConcurrentHashMap.newKeySet());
      deleted.addAll(hashes);
      return new Reply(200, map("clientCode", client, "deletedAddressHashes", new ArrayList<>(deleted)));
    }
    return null;
  }

  private Reply vehicleTracking(Call call) {
    return call.route().equals("GET /clients/get_all") ? new Reply(200, data("prime_clients")) : null;
  }

  // ---------------------------------------------------------------- zoom datastore, collection

  /** Map keyed by the JSON text of each request that has a serviceability entry (pincode, side, category). */
  private Reply zoomDatastore(Call call) {
    if (!call.route().equals("POST /pincode-service/external/serviceability")) {
      return null;
    }
    if (bearerUser(call) == null) {
      return new Reply(401, map("status", "FAILURE", "errorMessage", "Valid bearer token required", "payload", null));
    }
    Map<String, Object> answers = new LinkedHashMap<>();
    List<JsonNode> entries = data("serviceability");
    for (JsonNode request : call.json()) {
      entries.stream().filter(entry -> entry.path("pincode").asText().equals(request.path("pincode").asText())
          && entry.path("type").asText().equals(request.path("type").asText())
          && entry.path("category").asText().equals(request.path("category").asText()))
          .findFirst().ifPresent(entry -> answers.put(request.toString(),
              map("chargeBucket", entry.path("chargeBucket").asInt(), "additionalTat", entry.path("additionalTat").asInt())));
    }
    return new Reply(200, map("status", "SUCCESS", "errorMessage", null, "payload", answers));
  }

  private Reply collection(Call call) {
    String[] parts = call.path.split("/");
    if (!call.method.equals("GET") || parts.length != 5 || !call.path.startsWith("/credit-limits/service/")) {
      return null;
    }
    return envelope(data("credit_limits").stream().anyMatch(each -> each.path("clientCode").asText().equals(parts[3])
        && each.path("serviceType").asText().equals(parts[4]) && each.path("disabled").asBoolean()));
  }

  // ---------------------------------------------------------------- plumbing

  private interface Service {
    Reply answer(Call call) throws IOException;
  }

  private static final class Reply {
    final int status;
    final Object body;

    Reply(int status, Object body) {
      this.status = status;
      this.body = body;
    }
  }

  /** A required parameter was missing (Spring answers 400 there too). */
  private static final class BadRequest extends RuntimeException {
    BadRequest(String message) {
      super(message);
    }
  }

  /** One request: method, path below the service prefix, query (and form) parameters, body. */
  private static final class Call {
    final String method;
    final String path;
    final String body;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final HttpExchange exchange;

    Call(HttpExchange exchange, String prefix) throws IOException {
      this.exchange = exchange;
      method = exchange.getRequestMethod();
      path = decode(exchange.getRequestURI().getRawPath().substring(prefix.length()).replace("+", "%2B"));
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      parse(exchange.getRequestURI().getRawQuery());
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
        parse(body);
      }
    }

    String route() {
      return method + " " + path;
    }

    String param(String name) {
      List<String> values = params.get(name);
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    String required(String name) {
      String value = param(name);
      if (value == null || value.isEmpty()) {
        throw new BadRequest("Required parameter '" + name + "' is not present");
      }
      return value;
    }

    /** All values of a repeated parameter, each also split on commas. */
    List<String> params(String name) {
      return params.getOrDefault(name, Collections.emptyList()).stream()
          .flatMap(value -> Arrays.stream(value.split(","))).filter(value -> !value.isEmpty()).collect(Collectors.toList());
    }

    String header(String name) {
      return exchange.getRequestHeaders().getFirst(name);
    }

    JsonNode json() {
      try {
        return JSON.readTree(body);
      } catch (IOException e) {
        throw new BadRequest("Malformed JSON body: " + e.getMessage());
      }
    }

    private void parse(String raw) {
      if (raw == null || raw.isEmpty()) {
        return;
      }
      for (String pair : raw.split("&")) {
        int at = pair.indexOf('=');
        String key = decode(at < 0 ? pair : pair.substring(0, at));
        params.computeIfAbsent(key, each -> new ArrayList<>()).add(at < 0 ? "" : decode(pair.substring(at + 1)));
      }
    }

    private static String decode(String raw) {
      return URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }
  }

  private static void serve(HttpExchange exchange, String prefix, Service service) throws IOException {
    Reply reply;
    try {
      Call call = new Call(exchange, prefix);
      reply = service.answer(call);
      if (reply == null) {
        reply = new Reply(404, map("error", "No stand-in path " + call.route() + " under " + prefix));
      }
    } catch (BadRequest e) {
      reply = new Reply(400, map("error", e.getMessage()));
    } catch (RuntimeException e) {
      reply = new Reply(500, map("error", String.valueOf(e)));
    }
    boolean text = reply.body instanceof String;
    byte[] bytes = text ? ((String) reply.body).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(reply.body);
    exchange.getResponseHeaders().set("Content-Type", (text ? "text/plain" : "application/json") + ";charset=UTF-8");
    exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** {response, appErrorCode, errorMessage} with a null code: success. */
  private static Reply envelope(Object response) {
    return new Reply(200, map("response", response, "appErrorCode", null, "errorMessage", null));
  }

  private static Reply failure(int code, String message) {
    return new Reply(200, map("response", null, "appErrorCode", code, "errorMessage", message));
  }

  /** {response, status, errorMessage} of the SSO and user-management services. */
  private static Reply directory(Object response) {
    return new Reply(200, map("response", response, "status", "SUCCESS", "errorMessage", null));
  }

  private static boolean containsAny(JsonNode array, List<String> values) {
    for (JsonNode each : array) {
      if (values.contains(each.asText())) {
        return true;
      }
    }
    return false;
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private static long epochMillis(String isoDate) {
    return LocalDate.parse(isoDate).atStartOfDay(IST).toInstant().toEpochMilli();
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** The rows of data/NAME.json (a stand-in data file: {"about": ..., "items": [...]}). */
  static List<JsonNode> data(String name) {
    try (InputStream in = HttpStandIns.class.getResourceAsStream("/data/" + name + ".json")) {
      if (in == null) {
        throw new IllegalStateException("Stand-in data file data/" + name + ".json is not on the classpath");
      }
      List<JsonNode> items = new ArrayList<>();
      JSON.readTree(in).path("items").forEach(items::add);
      return items;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
