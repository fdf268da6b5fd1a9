// Stand-in for the build server's REST API (/app/rest/...), as the program's build-server client
// (TeamcityRest) calls it: projects, build configurations, builds, VCS changes and users, answered
// as XML from the data handed to it, behind basic credentials.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildRef;
import jetbrains.buildServer.server.rest.data.BuildType;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.BuildTypes;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.Issue;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.buildServer.server.rest.data.IssueUsages;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.buildServer.server.rest.data.Projects;
import jetbrains.buildServer.server.rest.data.User;

public class BuildServerStandIn extends LoopbackServer {
  private static final String REST = "/app/rest";
  private final String login;
  private final String password;
  private final Map<String, Project> projects = new TreeMap<String, Project>();
  private final Map<String, BuildType> buildTypes = new TreeMap<String, BuildType>();
  private final Map<Long, Build> builds = new TreeMap<Long, Build>();
  private final Map<Long, Change> changes = new TreeMap<Long, Change>();
  private final Map<Long, String> changeProjects = new TreeMap<Long, String>();
  private final Map<Long, User> users = new TreeMap<Long, User>();

  public BuildServerStandIn(String login, String password) {
    this.login = login;
    this.password = password;
  }

  /**
   * Serves a try: {@code BuildServerStandIn <port> <login> <password> [<project>:<build type>]...
   * [change:<id>:<project>:<version>:<comment>]... [build:<id>:<build type>:<number>[:<issue>,...]]...};
   * a build's related issues get the changes whose comments name them. Runs until stopped.
   */
  public static void main(String[] args) throws Exception {
    BuildServerStandIn server = new BuildServerStandIn(args[1], args[2]);
    for (int i = 3; i < args.length; i++) {
      String[] part = args[i].split(":", 5);
      if (part[0].equals("change")) {
        Change change = new Change();
        change.id = Long.parseLong(part[1]);
        change.version = part[3];
        change.displayVersion = part[3];
        change.comment = part[4];
        change.date = "20140101T120000+0000";
        server.addChange(part[2], change);
      } else if (part[0].equals("build")) {
        Build build = new Build();
        build.id = Long.parseLong(part[1]);
        build.buildType = new BuildTypeRef();
        build.buildType.id = part[2];
        build.number = part[3];
        build.status = "SUCCESS";
        build.startDate = "20140101T120000+0000";
        build.finishDate = build.startDate;
        build.relatedIssues = new IssueUsages();
        build.relatedIssues.issueUsage = new ArrayList<IssueUsage>();
        for (String issueId : part.length > 4 ? part[4].split(",") : new String[0]) {
          IssueUsage usage = new IssueUsage();
          usage.issue = new Issue();
          usage.issue.id = issueId;
          usage.changes = new Changes();
          usage.changes.changes = new ArrayList<ChangeRef>();
          for (Change change : server.changes.values()) {
            if (change.comment.contains(issueId)) {
              ChangeRef ref = new ChangeRef();
              ref.id = change.id;
              ref.version = change.version;
              ref.href = change.href;
              usage.changes.changes.add(ref);
            }
          }
          build.relatedIssues.issueUsage.add(usage);
        }
        server.addBuild(build);
      } else {
        server.addBuildType(part[0], part[0], part[1], part[1]);
      }
    }
    server.start(Integer.parseInt(args[0]));
  }

  public synchronized void addBuildType(String projectId, String projectName, String buildTypeId, String buildTypeName) {
    Project project = projects.get(projectId);
    if (project == null) {
      project = new Project();
      project.id = projectId;
      project.name = projectName;
      project.href = REST + "/projects/id:" + projectId;
      project.buildTypes = new BuildTypes();
      project.buildTypes.buildTypes = new ArrayList<BuildTypeRef>();
      projects.put(projectId, project);
    }
    BuildTypeRef ref = new BuildTypeRef();
    ref.id = buildTypeId;
    ref.name = buildTypeName;
    ref.href = REST + "/buildTypes/id:" + buildTypeId;
    ref.projectId = projectId;
    ref.projectName = project.name;
    project.buildTypes.buildTypes.add(ref);
    BuildType type = new BuildType();
    type.id = buildTypeId;
    type.name = buildTypeName;
    type.href = ref.href;
    type.project = new ProjectRef();
    type.project.id = projectId;
    type.project.name = project.name;
    buildTypes.put(buildTypeId, type);
  }

  /**
   * A build of a known build configuration (its buildType.id).
   */
  public synchronized void addBuild(Build build) {
    build.href = REST + "/builds/id:" + build.id;
    build.buildType.href = REST + "/buildTypes/id:" + build.buildType.id;
    builds.put(build.id, build);
  }

  /**
   * A VCS change seen by the builds of the project.
   */
  public synchronized void addChange(String projectId, Change change) {
    change.href = REST + "/changes/id:" + change.id;
    changes.put(change.id, change);
    changeProjects.put(change.id, projectId);
  }

  public synchronized void addUser(User user) {
    users.put(user.id, user);
  }

  protected synchronized void serve(HttpExchange exchange) throws IOException {
    String[] credentials = basicCredentials(exchange);
    if (credentials == null || !credentials[0].equals(login) || !credentials[1].equals(password)) {
      answer(exchange, 401, "text/plain", "Incorrect username or password");
      return;
    }
    String path = exchange.getRequestURI().getPath();
    if (!path.startsWith(REST + "/")) {
      answer(exchange, 404, "text/plain", path);
      return;
    }
    String[] parts = path.substring(REST.length() + 1).split("/");
    Map<String, String> query = query(exchange);
    Object result = null;
    if (parts.length == 1 && parts[0].equals("version")) {
      answer(exchange, 200, "text/plain", "8.0");
      return;
    } else if (parts[0].equals("projects")) {
      result = parts.length == 1 ? projectList() : parts.length == 2 ? projects.get(id(parts[1])) : parts[2].equals("buildTypes") && projects.containsKey(id(parts[1])) ? projects.get(id(parts[1])).buildTypes : null;
    } else if (parts[0].equals("buildTypes") && parts.length == 2) {
      result = buildTypes.get(id(parts[1]));
    } else if (parts[0].equals("buildTypes") && parts.length == 3 && parts[2].equals("builds")) {
      result = builds(id(parts[1]), query.get("sinceBuild"), query.get("status"));
    } else if (parts[0].equals("builds") && parts.length == 2) {
      result = builds.get(Long.valueOf(id(parts[1])));
    } else if (parts[0].equals("changes") && parts.length == 1) {
      result = changes(query);
    } else if (parts[0].equals("changes") && parts.length == 2) {
      result = changes.get(Long.valueOf(id(parts[1])));
    } else if (parts[0].equals("users") && parts.length == 2) {
      result = users.get(Long.valueOf(id(parts[1])));
    }
    if (result == null) {
      answer(exchange, 404, "text/plain", "Not found: " + path);
      return;
    }
    answer(exchange, 200, "application/xml", xml(result));
  }

  private static String id(String locator) {
    return locator.startsWith("id:") ? locator.substring(3) : locator;
  }

  private Projects projectList() {
    Projects result = new Projects();
    result.projects = new ArrayList<ProjectRef>();
    for (Project project : projects.values()) {
      ProjectRef ref = new ProjectRef();
      ref.id = project.id;
      ref.name = project.name;
      ref.href = project.href;
      result.projects.add(ref);
    }
    return result;
  }

  /**
   * The builds of the configuration after the given one (locator "id:N"), newest first.
   */
  private Builds builds(String buildTypeId, String sinceBuild, String status) {
    long since = sinceBuild == null ? -1 : Long.parseLong(id(sinceBuild));
    Builds result = new Builds();
    result.builds = new ArrayList<BuildRef>();
    for (Build build : builds.values()) {
      if (build.buildType.id.equals(buildTypeId) && build.id > since && (status == null || status.equalsIgnoreCase(build.status))) {
        BuildRef ref = new BuildRef();
        ref.id = build.id;
        ref.number = build.number;
        ref.status = build.status;
        ref.buildTypeId = buildTypeId;
        ref.href = build.href;
        result.builds.add(0, ref);
      }
    }
    result.count = result.builds.size();
    return result;
  }

  /**
   * A page of the changes after sinceChange of the project or build configuration, newest first.
   */
  private Changes changes(Map<String, String> query) {
    long since = query.containsKey("sinceChange") ? Long.parseLong(query.get("sinceChange")) : -1;
    String project = query.get("project");
    String buildType = query.get("buildType");
    List<ChangeRef> matching = new ArrayList<ChangeRef>();
    for (Change change : changes.values()) {
      String changeProject = changeProjects.get(change.id);
      if (change.id > since && (project == null || project.equals(changeProject)) && (buildType == null || buildTypes.containsKey(buildType) && buildTypes.get(buildType).project.id.equals(changeProject))) {
        ChangeRef ref = new ChangeRef();
        ref.id = change.id;
        ref.version = change.version;
        ref.href = change.href;
        matching.add(0, ref);
      }
    }
    int start = query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0;
    int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 100;
    Changes result = new Changes();
    result.changes = new ArrayList<ChangeRef>(matching.subList(Math.min(start, matching.size()), Math.min(start + count, matching.size())));
    result.count = result.changes.size();
    if (start + count < matching.size()) {
      result.nextHref = REST + "/changes?start=" + (start + count) + "&count=" + count;
    }
    return result;
  }

  private static String xml(Object data) {
    try {
      StringWriter out = new StringWriter();
      JAXBContext.newInstance(data.getClass()).createMarshaller().marshal(data, out);
      return out.toString();
    } catch (JAXBException e) {
      throw new RuntimeException(e);
    }
  }
}
