// Stand-in for the sign-in server (hub) as the program's client (the accounts and OAuth 2.0
// clients) calls it for its connection check: the hub scope (/rest/oauth2/target), service tokens
// for the client-credentials grant of the services it is given (/rest/oauth2/token, basic
// credentials of service id and secret), and those services (/rest/services/<id>) for a bearer of
// a token it issued.
package standins;

import com.sun.net.httpserver.HttpExchange;

import com.intellij.hub.auth.oauth2.token.ScopeUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HubStandIn extends LoopbackServer {
  private final String scope;
  private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
  private final Map<String, String> names = new ConcurrentHashMap<String, String>();
  private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
  private final KeyPair keys;

  public HubStandIn(String scope) throws GeneralSecurityException {
    this.scope = scope;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    keys = generator.generateKeyPair();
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
  }

  /**
   * A service's own token in the hub's form: "<key version>.<payload>.<signature>", the payload
   * (URL-safe Base64) holding no user, the service, the hub scope and the expiry, signed with the
   * stand-in's DSA key.
   */
  private String token(String service) throws IOException {
    try {
      String head = "1." + Base64.getUrlEncoder().withoutPadding().encodeToString(("\n" + service + "\n" + ScopeUtil.encode(scope) + "\n" + (System.currentTimeMillis() + 3600000)).getBytes("UTF-8"));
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
    if (path.equals("/rest/oauth2/target")) {
      answer(exchange, 200, "text/plain", scope);
    } else if (path.equals("/rest/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
      Map<String, String> form = query(body(exchange));
      String[] credentials = basicCredentials(exchange);
      if (credentials == null && form.containsKey("client_id")) {
        credentials = new String[]{form.get("client_id"), form.get("client_secret")};
      }
      if (!"client_credentials".equals(form.get("grant_type")) || credentials == null || !secrets.containsKey(credentials[0])) {
        answer(exchange, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"Unknown client\"}");
      } else if (!secrets.get(credentials[0]).equals(credentials[1])) {
        answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong secret\"}");
      } else {
        String token = token(credentials[0]);
        tokens.put(token, credentials[0]);
        answer(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"" + scope + "\"}");
      }
    } else if (path.startsWith("/rest/services/")) {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String id = path.substring("/rest/services/".length());
      if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7))) {
        answer(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
      } else if (!names.containsKey(id)) {
        answer(exchange, 404, "application/json", "{\"error\":\"not_found\",\"error_description\":\"Service not found\"}");
      } else {
        answer(exchange, 200, "application/json", "{\"id\":\"" + id + "\",\"name\":\"" + names.get(id) + "\",\"verified\":true}");
      }
    } else {
      answer(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
    }
  }
}
