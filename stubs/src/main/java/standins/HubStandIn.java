// Stand-in for the sign-in server (hub) as the program's client (the accounts and OAuth 2.0
// clients) calls it for its connection check: the hub scope (/rest/oauth2/target), service tokens
// for the client-credentials grant of the services it is given (/rest/oauth2/token, basic
// credentials of service id and secret), and those services (/rest/services/<id>) for a bearer of
// a token it issued, and a user's sign-in (an authorization code it hands out for a user, exchanged
// for the user's token, or validated as the predecessor's ticket at /api/rest/cas/serviceValidate). For the export and the sync it keeps the accounts' collections (users,
// usergroups, roles, projects, ...: /rest/<collection>[/<id>|/byname/<name>|/byurl/<url>], pages
// of all items, JSON as the client sends it), their bulk import (/rest/import/users,
// /rest/import/usergroups), the guest (/rest/users/guest) and an event for each change
// (/rest/events, query "afterId: {n}").
package standins;

import com.sun.net.httpserver.HttpExchange;

import com.intellij.hub.auth.oauth2.token.ScopeUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

public class HubStandIn extends LoopbackServer {
  private final String scope;
  private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
  private final Map<String, String> names = new ConcurrentHashMap<String, String>();
  private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
  private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
  private final KeyPair keys;
  private final ObjectMapper json = new ObjectMapper();
  private final Map<String, Map<String, Map<String, Object>>> collections = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();
  private final AtomicLong lastId = new AtomicLong();
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Who makes the changes of the request served: the service whose token it bears, else the hub.
   */
  private final ThreadLocal<String> author = new ThreadLocal<String>();
  private static final Pattern AFTER_ID = Pattern.compile("afterId: \\{(-?\\d+)\\}");
  private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();

  static {
    // the client waits for each answer: send it at once
    System.setProperty("sun.net.httpserver.nodelay", "true");
    TYPES.put("users", "User");
    TYPES.put("usergroups", "UserGroup");
    TYPES.put("roles", "Role");
    TYPES.put("projects", "Project");
    TYPES.put("resources", "Resource");
    TYPES.put("permissions", "Permission");
    TYPES.put("services", "Service");
    TYPES.put("authmodules", "AuthModule");
    TYPES.put("userdetails", "UserDetails");
    TYPES.put("settings", "Settings");
  }

  public HubStandIn(String scope) throws GeneralSecurityException {
    this.scope = scope;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    keys = generator.generateKeyPair();
    // every hub is a service of its own, and has its guest account
    Map<String, Object> hub = new LinkedHashMap<String, Object>();
    hub.put("id", scope);
    hub.put("name", "Hub");
    addItem("services", hub);
    Map<String, Object> guest = new LinkedHashMap<String, Object>();
    guest.put("id", "guest");
    guest.put("name", "guest");
    guest.put("guest", true);
    addItem("users", guest);
    // its own login module and its mail and Jabber settings
    Map<String, Object> module = new LinkedHashMap<String, Object>();
    module.put("type", "coreauthmodule");
    module.put("name", "Hub");
    addItem("authmodules", module);
    Map<String, Object> global = new LinkedHashMap<String, Object>();
    global.put("name", "Global");
    global.put("global", true);
    addItem("projects", global);
    for (String type : new String[]{"smtpSettings", "jabberSettings"}) {
      Map<String, Object> settings = new LinkedHashMap<String, Object>();
      settings.put("type", type);
      settings.put("enabled", false);
      addItem("settings", settings);
    }
  }

  /**
   * Serves a try: {@code HubStandIn <port> <hub scope> [<service id>:<secret>:<name>]...}. Runs until
   * stopped.
   */
  public static void main(String[] args) throws Exception {
    HubStandIn hub = new HubStandIn(args[1]);
    for (int i = 2; i < args.length; i++) {
      String[] service = args[i].split(":", 3);
      hub.addService(service[0], service[1], service[2]);
    }
    hub.start(Integer.parseInt(args[0]));
  }

  public void addService(String id, String secret, String name) {
    secrets.put(id, secret);
    names.put(id, name);
    Map<String, Object> service = new LinkedHashMap<String, Object>();
    service.put("id", id);
    service.put("name", name);
    service.put("verified", true);
    collection("services").put(id, service);
  }

  /**
   * A user's sign-in on the hub's login page: the authorization code its redirect hands the
   * service, to be exchanged for the user's token.
   */
  public String authorize(String userId) {
    String code = "code-" + lastId.incrementAndGet();
    codes.put(code, userId);
    return code;
  }

  /**
   * Stores an item of a collection as the hub holds it (an id is given when it has none) and
   * returns its id; no event is made.
   */
  public String addItem(String collection, Map<String, Object> item) {
    if (item.get("id") == null) {
      item.put("id", String.valueOf(lastId.incrementAndGet()) + "-" + collection);
    }
    collection(collection).put((String) item.get("id"), item);
    return (String) item.get("id");
  }

  /**
   * Changes a field of an item as the hub's own screens do, with the event that tells its clients.
   */
  public void change(String collection, String id, String field, Object value) {
    collection(collection).get(id).put(field, value);
    event("UPDATE", collection, id);
  }

  public List<Map<String, Object>> items(String collection) {
    return new ArrayList<Map<String, Object>>(collection(collection).values());
  }

  public Map<String, Object> item(String collection, String id) {
    return collection(collection).get(id);
  }

  /**
   * The requests served, as "METHOD path".
   */
  public List<String> getRequests() {
    return new ArrayList<String>(requests);
  }

  private Map<String, Map<String, Object>> collection(String name) {
    Map<String, Map<String, Object>> items = collections.get(name);
    if (items == null) {
      collections.put(name, items = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>()));
    }
    return items;
  }

  private void event(String type, String collection, String targetId) {
    if (TYPES.containsKey(collection)) {
      Map<String, Object> event = new LinkedHashMap<String, Object>();
      event.put("id", String.valueOf(lastId.incrementAndGet()));
      event.put("type", type);
      event.put("targetType", TYPES.get(collection));
      event.put("targetId", targetId);
      event.put("author", author.get() != null ? author.get() : scope);
      collection("events").put((String) event.get("id"), event);
    }
  }

  /**
   * A service's own token in the hub's form: "<key version>.<payload>.<signature>", the payload
   * (URL-safe Base64) holding no user, the service, the hub scope and the expiry, signed with the
   * stand-in's DSA key.
   */
  private String token(String service) throws IOException {
    return token("", service);
  }

  /**
   * The token a user's sign-in gives a service: the payload names the user.
   */
  private String token(String user, String service) throws IOException {
    try {
      String head = "1." + Base64.getUrlEncoder().withoutPadding().encodeToString((user + "\n" + service + "\n" + ScopeUtil.encode(scope) + "\n" + (System.currentTimeMillis() + 3600000)).getBytes("UTF-8"));
      Signature signature = Signature.getInstance("SHA1withDSA");
      signature.initSign(keys.getPrivate());
      signature.update(head.getBytes("UTF-8"));
      return head + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  protected void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestMethod() + " " + path);
    String bearer = exchange.getRequestHeaders().getFirst("Authorization");
    author.set(bearer != null && bearer.startsWith("Bearer ") ? tokens.get(bearer.substring(7)) : null);
    if (path.equals("/rest/oauth2/target")) {
      answer(exchange, 200, "text/plain", scope);
    } else if (path.equals("/rest/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
      Map<String, String> form = query(body(exchange));
      String[] credentials = basicCredentials(exchange);
      if (credentials == null && form.containsKey("client_id")) {
        credentials = new String[]{form.get("client_id"), form.get("client_secret")};
      }
      String grant = form.get("grant_type");
      boolean userCode = "authorization_code".equals(grant) && codes.containsKey(form.get("code"));
      if (!("client_credentials".equals(grant) || userCode) || credentials == null || !secrets.containsKey(credentials[0])) {
        answer(exchange, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"Unknown client\"}");
      } else if (!secrets.get(credentials[0]).equals(credentials[1])) {
        answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong secret\"}");
      } else {
        String token = userCode ? token(codes.remove(form.get("code")), credentials[0]) : token(credentials[0]);
        tokens.put(token, credentials[0]);
        answer(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"" + scope + "\"}");
      }
    } else if (path.startsWith("/rest/services/") && path.indexOf('/', "/rest/services/".length()) < 0 && "GET".equals(exchange.getRequestMethod())) {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String id = path.substring("/rest/services/".length());
      if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7))) {
        answer(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
      } else if (!names.containsKey(id)) {
        answer(exchange, 404, "application/json", "{\"error\":\"not_found\",\"error_description\":\"Service not found\"}");
      } else {
        answer(exchange, 200, "application/json", "{\"id\":\"" + id + "\",\"name\":\"" + names.get(id) + "\",\"verified\":true}");
      }
    } else if (path.equals("/api/rest/cas/serviceValidate")) {
      // the predecessor's ticket sign-in (CAS): a ticket is an authorization code of a user
      String user = codes.remove(String.valueOf(query(exchange).get("ticket")));
      answer(exchange, 200, "application/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
          + (user == null ? "<cas:authenticationFailure code=\"INVALID_TICKET\">Unknown ticket</cas:authenticationFailure>" : "<cas:authenticationSuccess><cas:user>" + user + "</cas:user></cas:authenticationSuccess>")
          + "</cas:serviceResponse>");
    } else if (path.startsWith("/rest/import/")) {
      importItems(exchange, path.substring("/rest/import/".length()));
    } else if (path.startsWith("/rest/")) {
      accounts(exchange, path.substring("/rest/".length()).split("/"));
    } else {
      answer(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
    }
  }

  /**
   * A bulk import: each user or group sent is stored (a new one gets an id, one with an id is
   * updated) and the report names the ids in the order sent.
   */
  private void importItems(HttpExchange exchange, String collection) throws IOException {
    Map<String, Object> bundle = json.readValue(body(exchange), Map.class);
    List<Map<String, Object>> reportItems = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> item : (List<Map<String, Object>>) bundle.get(collection.equals("users") ? "users" : "groups")) {
      Map<String, Object> stored = item.get("id") == null ? null : collection(collection).get(item.get("id"));
      if (stored == null) {
        item.remove("id");
        addItem(collection, item);
        event("CREATE", collection, (String) item.get("id"));
      } else {
        update(stored, item);
        event("UPDATE", collection, (String) item.get("id"));
      }
      reportItems.add(Collections.<String, Object>singletonMap("id", item.get("id")));
    }
    answer(exchange, 200, "application/json", json.writeValueAsString(Collections.singletonMap("items", reportItems)));
  }

  private void accounts(HttpExchange exchange, String[] path) throws IOException {
    String collection = path[0];
    String method = exchange.getRequestMethod();
    Map<String, Map<String, Object>> items = collection(collection);
    if (path.length == 1 && "GET".equals(method)) {
      List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
      Matcher after = AFTER_ID.matcher(String.valueOf(query(exchange).get("query")));
      synchronized (items) {
        for (Map<String, Object> item : items.values()) {
          if (!after.find(0) || Long.parseLong((String) item.get("id")) > Long.parseLong(after.group(1))) {
            page.add(item);
          }
        }
      }
      answer(exchange, 200, "application/json", json.writeValueAsString(Collections.singletonMap(collection, page)));
    } else if (path.length == 1 && "POST".equals(method)) {
      Map<String, Object> item = json.readValue(body(exchange), Map.class);
      item.remove("id");
      addItem(collection, item);
      event("CREATE", collection, (String) item.get("id"));
      answer(exchange, 200, "application/json", json.writeValueAsString(item));
    } else if (path.length == 2 && (path[1].equals("guest") || path[1].equals("global"))) {
      found(exchange, findBy(items, path[1], true));
    } else if (path.length == 3 && path[1].startsWith("by")) {
      found(exchange, findBy(items, path[1].substring(2), path[2]));
    } else if (path.length == 2 && "GET".equals(method)) {
      found(exchange, items.get(path[1]));
    } else if (path.length == 2 && "POST".equals(method) && items.containsKey(path[1])) {
      update(items.get(path[1]), json.readValue(body(exchange), Map.class));
      event("UPDATE", collection, path[1]);
      found(exchange, items.get(path[1]));
    } else if (path.length == 2 && "DELETE".equals(method) && items.remove(path[1]) != null) {
      event("REMOVE", collection, path[1]);
      answer(exchange, 200, "application/json", null);
    } else if (path.length >= 3 && items.containsKey(path[1])) {
      member(exchange, collection, items.get(path[1]), path);
    } else {
      answer(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
    }
  }

  /**
   * The items an item holds (a service's permissions and default roles, a user's groups, ...): a
   * page of them, one added (an item of the same name's collection, made when it has no id), one
   * taken away.
   */
  private void member(HttpExchange exchange, String collection, Map<String, Object> owner, String[] path) throws IOException {
    String field = path[2];
    String members = field.equals("subgroups") ? "usergroups" : field;
    List<Map<String, Object>> held = (List<Map<String, Object>>) owner.get(field);
    if (held == null) {
      owner.put(field, held = new ArrayList<Map<String, Object>>());
    }
    String method = exchange.getRequestMethod();
    if (path.length == 3 && "GET".equals(method)) {
      answer(exchange, 200, "application/json", json.writeValueAsString(Collections.singletonMap(field, held)));
    } else if (path.length == 3 && "POST".equals(method)) {
      Map<String, Object> item = json.readValue(body(exchange), Map.class);
      Map<String, Object> stored = item.get("id") == null ? null : collection(members).get(item.get("id"));
      if (stored == null) {
        item.remove("id");
        addItem(members, item);
        event("CREATE", members, (String) item.get("id"));
        stored = item;
      }
      held.add(stored);
      event("UPDATE", collection, (String) owner.get("id"));
      found(exchange, stored);
    } else if (path.length == 4 && "DELETE".equals(method)) {
      for (Map<String, Object> item : new ArrayList<Map<String, Object>>(held)) {
        if (path[3].equals(item.get("id"))) {
          held.remove(item);
        }
      }
      event("UPDATE", collection, (String) owner.get("id"));
      answer(exchange, 200, "application/json", null);
    } else {
      answer(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
    }
  }

  /**
   * An update changes the fields it gives (not null) and keeps the item's id.
   */
  private static void update(Map<String, Object> item, Map<String, Object> changes) {
    for (Map.Entry<String, Object> change : changes.entrySet()) {
      if (change.getValue() != null && !change.getKey().equals("id")) {
        item.put(change.getKey(), change.getValue());
      }
    }
  }

  private static Map<String, Object> findBy(Map<String, Map<String, Object>> items, String field, Object value) {
    synchronized (items) {
      for (Map<String, Object> item : items.values()) {
        if (value.equals(item.get(field))) {
          return item;
        }
      }
    }
    return null;
  }

  private void found(HttpExchange exchange, Map<String, Object> item) throws IOException {
    if (item == null) {
      answer(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
    } else {
      answer(exchange, 200, "application/json", json.writeValueAsString(item));
    }
  }
}
