// Stand-in for the update server the program's update check (UpdateRest) asks: it answers every
// GET with the products feed (XML: products, their codes and channels with their newest build) it
// is given, and keeps the parameters of the last request (the program's counts and language).
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class UpdateServerStandIn extends LoopbackServer {
  private volatile String feed;
  private volatile Map<String, String> lastParameters;

  public UpdateServerStandIn(String feed) {
    this.feed = feed;
  }

  /**
   * Serves a try: {@code UpdateServerStandIn <port> <feed file>}. Runs until stopped.
   */
  public static void main(String[] args) throws Exception {
    new UpdateServerStandIn(new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8")).start(Integer.parseInt(args[0]));
  }

  public void setFeed(String feed) {
    this.feed = feed;
  }

  public Map<String, String> getLastParameters() {
    return lastParameters;
  }

  protected void serve(HttpExchange exchange) throws IOException {
    lastParameters = query(exchange);
    answer(exchange, 200, "application/xml", feed);
  }
}
