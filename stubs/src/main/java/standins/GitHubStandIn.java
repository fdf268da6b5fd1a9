// Stand-in for GitHub's API (under /api/v3, as a GitHub server other than github.com is addressed)
// as the program's GitHub client (GitHubRest) calls it: the signed-in user, repositories, their
// "youtrack" hooks (made, changed, listed, deleted) and commits, from the repositories and commits
// it is given, behind the OAuth token it is given. push() then delivers a push as the hook does:
// each commit whose message names an issue of the tracker is posted to the tracker the hook names
// (its base_url, with its api_key) as a comment on that issue.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitHubStandIn extends LoopbackServer {
  private static final ObjectMapper JSON = new ObjectMapper();
  private final String login;
  private final String token;
  /**
   * owner/name -> hooks by id; owner/name -> commits (sha -> message).
   */
  private final Map<String, Map<Integer, ObjectNode>> hooks = new LinkedHashMap<String, Map<Integer, ObjectNode>>();
  private final Map<String, Map<String, String>> commits = new LinkedHashMap<String, Map<String, String>>();
  private int nextHookId = 1;

  public GitHubStandIn(String login, String token) {
    this.login = login;
    this.token = token;
  }

  /**
   * Serves a try: {@code GitHubStandIn <port> <login> <token> [<owner>/<repository>]...}; the
   * setting jetbrains.youtrack.githubApiUrl names http://127.0.0.1:<port>. Runs until stopped.
   */
  public static void main(String[] args) throws Exception {
    GitHubStandIn server = new GitHubStandIn(args[1], args[2]);
    for (int i = 3; i < args.length; i++) {
      server.addRepository(args[i].split("/")[0], args[i].split("/")[1]);
    }
    server.start(Integer.parseInt(args[0]));
  }

  public synchronized void addRepository(String owner, String name) {
    hooks.put(owner + "/" + name, new LinkedHashMap<Integer, ObjectNode>());
    commits.put(owner + "/" + name, new LinkedHashMap<String, String>());
  }

  /**
   * The hooks of the repository (their name, active flag and config).
   */
  public synchronized List<JsonNode> getHooks(String owner, String name) {
    return new ArrayList<JsonNode>(hooks.get(owner + "/" + name).values());
  }

  /**
   * Commits pushed to the repository: kept, then delivered by each active "youtrack" hook: a
   * commit naming issues (PROJECT-123) in its message becomes a comment on each of them.
   */
  public void push(String owner, String name, String[] shas, String[] messages) throws IOException {
    List<ObjectNode> active = new ArrayList<ObjectNode>();
    synchronized (this) {
      for (int i = 0; i < shas.length; i++) {
        commits.get(owner + "/" + name).put(shas[i], messages[i]);
      }
      for (ObjectNode hook : hooks.get(owner + "/" + name).values()) {
        if ("youtrack".equals(hook.path("name").asText()) && hook.path("active").asBoolean()) {
          active.add(hook);
        }
      }
    }
    // Delivery runs in the calling thread, and a non-200 answer throws out of push, whereas GitHub
    // delivers hooks asynchronously and the push itself never fails on them.
    for (ObjectNode hook : active) {
      JsonNode config = hook.path("config");
      for (int i = 0; i < shas.length; i++) {
        Matcher issue = Pattern.compile("\\b([A-Za-z][A-Za-z0-9_]*-\\d+)\\b").matcher(messages[i]);
        while (issue.find()) {
          String comment = messages[i] + "\n" + config.path("base_url").asText() + "/rest/gitHub/checkCommit?issueId=" + issue.group(1) + "&sha=" + shas[i];
          URL url = new URL(config.path("base_url").asText() + "/rest/issue/" + issue.group(1) + "/execute?comment=" + URLEncoder.encode(comment, "UTF-8"));
          HttpURLConnection post = (HttpURLConnection) url.openConnection();
          post.setRequestMethod("POST");
          post.setRequestProperty("X-YouTrack-ApiKey", config.path("api_key").asText());
          if (post.getResponseCode() != 200) {
            throw new IOException(url + ": " + post.getResponseCode());
          }
        }
      }
    }
  }

  protected synchronized void serve(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    // Only the "token" scheme with this exact token passes here, whereas GitHub also accepts the
    // same token under the "Bearer" scheme.
    if (authorization == null || !authorization.equals("token " + token)) {
      answer(exchange, 401, "application/json", "{\"message\":\"Bad credentials\"}");
      return;
    }
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    String[] parts = path.startsWith("/api/v3/") ? path.substring(8).split("/") : new String[0];
    if (parts.length == 1 && parts[0].equals("user")) {
      // The user object holds just the login and a fixed id of 1, where GitHub sends the account's
      // full profile and its real id.
      answer(exchange, 200, "application/json", "{\"login\":\"" + login + "\",\"id\":1}");
      return;
    }
    String repository = parts.length >= 3 && parts[0].equals("repos") ? parts[1] + "/" + parts[2] : null;
    if (repository == null || !hooks.containsKey(repository)) {
      answer(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
      return;
    }
    if (parts.length == 3) {
      // The repository id is its position among the added repositories, and only name, full_name
      // and owner.login are sent, unlike GitHub's full repository object.
      answer(exchange, 200, "application/json", "{\"id\":" + (new ArrayList<String>(hooks.keySet()).indexOf(repository) + 1) + ",\"name\":\"" + parts[2]
          + "\",\"full_name\":\"" + repository + "\",\"owner\":{\"login\":\"" + parts[1] + "\"}}");
    } else if (parts[3].equals("commits") && parts.length == 5) {
      String message = commits.get(repository).get(parts[4]);
      if (message == null) {
        answer(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
      } else {
        ObjectNode commit = JSON.createObjectNode();
        commit.put("sha", parts[4]);
        commit.putObject("commit").put("message", message);
        answer(exchange, 200, "application/json", JSON.writeValueAsString(commit));
      }
    } else if (parts[3].equals("hooks") && parts.length == 4 && method.equals("GET")) {
      answer(exchange, 200, "application/json", JSON.writeValueAsString(hooks.get(repository).values()));
    } else if (parts[3].equals("hooks") && parts.length == 4 && method.equals("POST")) {
      // Any JSON body is stored as the hook without checks, where GitHub validates the hook's name
      // and config and answers 422 when they are invalid.
      ObjectNode hook = (ObjectNode) JSON.readTree(body(exchange));
      hook.put("id", nextHookId++);
      hooks.get(repository).put(hook.path("id").asInt(), hook);
      answer(exchange, 201, "application/json", JSON.writeValueAsString(hook));
    } else if (parts[3].equals("hooks") && parts.length == 5 && hooks.get(repository).containsKey(Integer.valueOf(parts[4]))) {
      Integer id = Integer.valueOf(parts[4]);
      if (method.equals("DELETE")) {
        hooks.get(repository).remove(id);
        answer(exchange, 204, null, null);
      } else {
        ObjectNode hook = (ObjectNode) JSON.readTree(body(exchange));
        hook.put("id", id);
        hooks.get(repository).put(id, hook);
        answer(exchange, 200, "application/json", JSON.writeValueAsString(hook));
      }
    } else {
      answer(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
    }
  }
}
