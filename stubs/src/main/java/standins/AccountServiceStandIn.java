// Stand-in for the account service the program's account login (JbaRest) asks: a GET with the
// login and password as query parameters is answered with the account's names and email and
// whether the password is right (XML "result"), from the accounts it is given.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServiceStandIn extends LoopbackServer {
  private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();

  /**
   * Serves a try: {@code AccountServiceStandIn <port> [<login>:<password>:<first name>:<last name>:<email>]...}.
   */
  public static void main(String[] args) throws Exception {
    AccountServiceStandIn server = new AccountServiceStandIn();
    for (int i = 1; i < args.length; i++) {
      String[] account = args[i].split(":", 5);
      server.addAccount(account[0], account[1], account[2], account[3], account[4]);
    }
    server.start(Integer.parseInt(args[0]));
  }

  public void addAccount(String login, String password, String firstName, String lastName, String email) {
    accounts.put(login, new String[]{password, firstName, lastName, email});
  }

  protected void serve(HttpExchange exchange) throws IOException {
    Map<String, String> query = query(exchange);
    String login = query.get("login");
    String[] account = login == null ? null : accounts.get(login);
    StringBuilder result = new StringBuilder("<result>");
    if (account != null && account[0].equals(query.get("password"))) {
      result.append("<login>").append(xml(login)).append("</login><firstName>").append(xml(account[1])).append("</firstName><lastName>")
          .append(xml(account[2])).append("</lastName><email>").append(xml(account[3])).append("</email><success>true</success>");
    } else {
      result.append("<success>false</success>");
    }
    answer(exchange, 200, "application/xml", result.append("</result>").toString());
  }

  private static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
