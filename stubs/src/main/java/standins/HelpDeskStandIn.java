// Stand-in for a networked help desk the program shares tickets with (NHDRest): it keeps the
// agreements and tickets the program sends it (PUT/POST /agreements/<uuid>, /tickets/<uuid>, JSON),
// refusing calls without the sharing protocol's version header (412) or, past the first proposal,
// without the agreement's token (403), and answers them back on GET.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HelpDeskStandIn extends LoopbackServer {
  private final Map<String, String> documents = new ConcurrentHashMap<String, String>();
  private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

  /**
   * Serves a try: {@code HelpDeskStandIn <port>}; point an agreement's sender address at it. Runs
   * until stopped.
   */
  public static void main(String[] args) throws Exception {
    new HelpDeskStandIn().start(Integer.parseInt(args[0]));
  }

  /**
   * The agreement this help desk made, whose token (uuid:key) the program must send.
   */
  public void addAgreement(String uuid, String accessKey) {
    tokens.put(uuid, uuid + ":" + accessKey);
  }

  /**
   * The last JSON document the program sent under the path (e.g. "/tickets/t1"), or null.
   */
  public String getDocument(String path) {
    return documents.get(path);
  }

  protected void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Ticket-Sharing-Version"))) {
      answer(exchange, 412, "text/plain", "X-Ticket-Sharing-Version 1 expected");
      return;
    }
    String token = exchange.getRequestHeaders().getFirst("X-Ticket-Sharing-Token");
    String[] parts = path.split("/");
    if (parts.length != 3 || !(parts[1].equals("agreements") || parts[1].equals("tickets"))) {
      answer(exchange, 404, "text/plain", path);
      return;
    }
    boolean proposal = parts[1].equals("agreements") && "POST".equals(exchange.getRequestMethod()) && !tokens.containsKey(parts[2]);
    if (!proposal && (token == null || !tokens.containsValue(token))) {
      answer(exchange, 403, "text/plain", "Unknown token " + token);
      return;
    }
    if ("GET".equals(exchange.getRequestMethod())) {
      String document = documents.get(path);
      answer(exchange, document == null ? 404 : 200, "application/json", document);
      return;
    }
    documents.put(path, body(exchange));
    answer(exchange, "POST".equals(exchange.getRequestMethod()) ? 201 : 200, null, null);
  }
}
