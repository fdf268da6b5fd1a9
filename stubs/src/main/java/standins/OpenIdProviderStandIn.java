// Stand-in for an OpenID provider the program's OpenID login (ConsumerManager) talks to: it serves
// each identity it is given at /id/<name> (Yadis discovery document naming its endpoint), answers
// association and verification requests at /op through the OpenID library's provider side, and
// approves every authentication request for the identity asked for, with the identity's email and
// names as attribute exchange, redirecting the browser back to the program.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openid4java.OpenIDException;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.server.ServerManager;

public class OpenIdProviderStandIn extends LoopbackServer {
  private final Map<String, String[]> identities = new ConcurrentHashMap<String, String[]>();
  private ServerManager manager;

  /**
   * Serves a try: {@code OpenIdProviderStandIn <port> [<name>:<email>:<first name>:<last name>]...};
   * the identities are http://127.0.0.1:<port>/id/<name>. Runs until stopped.
   */
  public static void main(String[] args) throws Exception {
    OpenIdProviderStandIn provider = new OpenIdProviderStandIn();
    for (int i = 1; i < args.length; i++) {
      String[] identity = args[i].split(":", 4);
      provider.addIdentity(identity[0], identity[1], identity[2], identity[3]);
    }
    provider.start(Integer.parseInt(args[0]));
  }

  public void addIdentity(String name, String email, String firstName, String lastName) {
    identities.put(name, new String[]{email, firstName, lastName});
  }

  public String getIdentity(String name) {
    return getUrl() + "/id/" + name;
  }

  public LoopbackServer start(int port) throws IOException {
    super.start(port);
    manager = new ServerManager();
    manager.setOPEndpointUrl(getUrl() + "/op");
    // the program's return address is checked against its realm without asking the program
    manager.getRealmVerifier().setEnforceRpId(false);
    return this;
  }

  protected void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/id/") && identities.containsKey(path.substring(4))) {
      answer(exchange, 200, "application/xrds+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\"><XRD><Service priority=\"0\">"
          + "<Type>http://specs.openid.net/auth/2.0/signon</Type><Type>http://openid.net/srv/ax/1.0</Type>"
          + "<URI>" + getUrl() + "/op</URI><LocalID>" + getUrl() + path + "</LocalID></Service></XRD></xrds:XRDS>");
      return;
    }
    if (!path.equals("/op")) {
      answer(exchange, 404, "text/plain", path);
      return;
    }
    Map<String, String> parameters = query("POST".equals(exchange.getRequestMethod()) ? body(exchange) : exchange.getRequestURI().getRawQuery());
    ParameterList request = new ParameterList(parameters);
    String mode = request.getParameterValue("openid.mode");
    try {
      if ("associate".equals(mode)) {
        answer(exchange, 200, "text/plain", manager.associationResponse(request).keyValueFormEncoding());
      } else if ("check_authentication".equals(mode)) {
        answer(exchange, 200, "text/plain", manager.verify(request).keyValueFormEncoding());
      } else if ("checkid_setup".equals(mode) || "checkid_immediate".equals(mode)) {
        String identity = request.getParameterValue("openid.identity");
        // Only the last path segment of the identity URL is matched against the names given,
        // whatever host or path comes before it, so any identity URL ending in a known name is
        // approved. A provider answers only for the identities it serves itself.
        String[] data = identity == null ? null : identities.get(identity.substring(identity.lastIndexOf('/') + 1));
        Message response = manager.authResponse(request, identity, request.getParameterValue("openid.claimed_id"), data != null, false);
        if (response instanceof AuthSuccess) {
          AuthRequest authRequest = AuthRequest.createAuthRequest(request, manager.getRealmVerifier());
          if (authRequest.hasExtension(AxMessage.OPENID_NS_AX)) {
            FetchRequest fetch = (FetchRequest) authRequest.getExtension(AxMessage.OPENID_NS_AX);
            Map<String, String> values = new HashMap<String, String>();
            // The values are keyed only by the aliases Email, FirstName and LastName, whatever
            // attribute type URIs the request names, where a provider would answer each requested
            // type.
            values.put("Email", data[0]);
            values.put("FirstName", data[1]);
            values.put("LastName", data[2]);
            response.addExtension(FetchResponse.createFetchResponse(fetch, values));
          }
          manager.sign((AuthSuccess) response);
        }
        if (response instanceof DirectError) {
          answer(exchange, 400, "text/plain", response.keyValueFormEncoding());
        } else {
          exchange.getResponseHeaders().set("Location", response.getDestinationUrl(true));
          answer(exchange, 302, null, null);
        }
      } else {
        answer(exchange, 400, "text/plain", "Unknown mode " + mode);
      }
    } catch (OpenIDException e) {
      answer(exchange, 400, "text/plain", String.valueOf(e));
    }
  }
}
