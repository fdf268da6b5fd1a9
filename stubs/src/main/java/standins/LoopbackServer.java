// Stand-in support: the small HTTP server on loopback that the outside-server stand-ins in this
// package (build server, JIRA, sign-in services, update server, ...) answer from, with the
// helpers they share (query parameters, basic credentials, answers).
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LoopbackServer implements HttpHandler {
  private HttpServer server;

  /**
   * Starts listening on the loopback address (port 0: a free one).
   */
  public LoopbackServer start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
    return this;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public final void handle(HttpExchange exchange) throws IOException {
    try {
      serve(exchange);
    } catch (RuntimeException e) {
      answer(exchange, 500, "text/plain", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  protected abstract void serve(HttpExchange exchange) throws IOException;

  public static Map<String, String> query(String query) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (query != null && query.length() > 0) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
      }
    }
    return result;
  }

  public static Map<String, String> query(HttpExchange exchange) {
    return query(exchange.getRequestURI().getRawQuery());
  }

  public static String decode(String text) {
    try {
      return URLDecoder.decode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The login and password of the request's basic credentials, or null.
   */
  public static String[] basicCredentials(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()));
    int colon = pair.indexOf(':');
    return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
  }

  public static String body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read; (read = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, read);
    }
    return out.toString("UTF-8");
  }

  public static void answer(HttpExchange exchange, int status, String contentType, String text) throws IOException {
    byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8");
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
    }
    boolean head = "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(status, bytes.length == 0 || head ? -1 : bytes.length);
    if (bytes.length > 0 && !head) {
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    }
  }
}
