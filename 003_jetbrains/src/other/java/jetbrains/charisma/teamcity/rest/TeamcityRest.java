/*
 * Wraps Jersey client calls to the TeamCity REST API for one server. Instances come from create(),
 * which reads url, login, password and timeouts from a server entity. create() returns null when
 * the global integration is off, the entity is null, or construction throws. Every request goes
 * through _r, which appends the path and query parameters and adds a Basic Authorization header. r
 * prefixes "/httpAuth/api" for fixed endpoints, while getters that take a Ref pass the
 * server-supplied href straight to _r. Composite methods chain calls: getVcsRoots goes from build
 * types to root entries to roots, getBuildsSince expands build refs, and getChangesSince pages
 * changes into a callback.
 */
package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.server.rest.JAXBContextResolver;
import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildRef;
import jetbrains.buildServer.server.rest.data.BuildType;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.BuildTypes;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.buildServer.server.rest.data.Projects;
import jetbrains.buildServer.server.rest.data.VcsRoot;
import jetbrains.buildServer.server.rest.data.VcsRootEntry;
import jetbrains.charisma.teamcity.persistence.TeamcityServerSettingsImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import sun.misc.BASE64Encoder;

public class TeamcityRest {
  /**
   * Caps the paging offset in getChangesSince. With pages of 100, the starts 0, 100, up to 1000
   * are fetched, so at most 11 pages (1100 changes) reach the callback.
   */
  private static long MAX_CHANGES_TO_PROCESS_BACK = 1000;
  private WebResource wr;
  private Entity server;
  private String auth;

  private TeamcityRest(String teamcityUrl, String login, String password, int socketTimeOut, int readTimeOut) {
    ClientConfig config = new DefaultClientConfig();
    config.getClasses().add(JAXBContextResolver.class);
    // Timeouts are stored in seconds and converted here; for example, 50 becomes 50000 ms.
    config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, socketTimeOut * 1000); // in ms
    config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, readTimeOut * 1000); // in ms
    Client c = Client.create(config);
    wr = c.resource(teamcityUrl);
    // The header value is "Basic " plus the Base64 of "login:password". It is computed once and
    // sent with every request.
    auth = "Basic " + new BASE64Encoder().encode((login + ":" + password).getBytes());
  }

  private TeamcityRest(Entity server) {
    // Calling intValue on a missing timeout throws a NullPointerException. create() catches it and
    // returns null.
    this((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null), (String) PrimitiveAssociationSemantics.get(server, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(server, "password", String.class, null), ((Integer) PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null)).intValue(), ((Integer) PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null)).intValue());
    this.server = server;
  }

  public Projects getProjects() {
    return (Projects) r("/projects").get(Projects.class);
  }

  public List<ProjectRef> getProjectsList() {
    Projects projects = getProjects();
    // Returns an empty list when the response has no projects element, so callers can iterate
    // without a null check.
    return (projects.projects == null ? ListSequence.fromList(new ArrayList<ProjectRef>()) : projects.projects);
  }

  public Project getProject(String projectId) {
    return (Project) r("/projects/id:" + projectId).get(Project.class);
  }

  public BuildTypes getBuildTypes(String projectId) {
    return (BuildTypes) r("/projects/id:" + projectId + "/buildTypes").get(BuildTypes.class);
  }

  public BuildType getBuildType(String buildTypeId) {
    return (BuildType) r("/buildTypes/id:" + buildTypeId).get(BuildType.class);
  }

  public BuildType getBuildType(BuildTypeRef buildTypeRef) {
    // The href comes from an earlier response and is used as given, without the "/httpAuth/api"
    // prefix that r adds.
    return (BuildType) _r(buildTypeRef.href).get(BuildType.class);
  }

  public Builds getBuildsRefsSince(String buildTypeId, boolean successOnly, long sinceBuildId) {
    String q = "/buildTypes/id:" + buildTypeId + "/builds";
    List<String[]> params = ListSequence.fromList(new ArrayList<String[]>());
    // A sinceBuildId of 0 or less adds no filter. A value of 42 adds sinceBuild=id:42.
    if (sinceBuildId > 0) {
      ListSequence.fromList(params).addElement(new String[]{"sinceBuild", "id:" + sinceBuildId});
    }
    if (successOnly) {
      ListSequence.fromList(params).addElement(new String[]{"status", "SUCCESS"});
    }
    return (Builds) r(q, params).get(Builds.class);
  }

  public Change getChange(long changeId) {
    return (Change) r("/changes/id:" + changeId).get(Change.class);
  }

  public Change getChange(ChangeRef changeRef) {
    return (Change) _r(changeRef.href).get(Change.class);
  }

  public Set<VcsRoot> getVcsRoots(String projectId) {
    // Makes one request for the build type list, one per build type, and one per VCS root entry.
    Set<VcsRoot> res = new HashSet<VcsRoot>();
    BuildTypes buildTypes = getBuildTypes(projectId);
    for (BuildTypeRef btr : (buildTypes.buildTypes == null ? new ArrayList<BuildTypeRef>() : buildTypes.buildTypes)) {
      BuildType bt = getBuildType(btr);
      for (VcsRootEntry vcsRootEntry : (bt.vcsRootEntries == null || bt.vcsRootEntries.vcsRootAssignments == null ? new ArrayList<VcsRootEntry>() : bt.vcsRootEntries.vcsRootAssignments)) {
        res.add(getVcsRoot(vcsRootEntry.vcsRootRef));
      }
    }
    return res;
  }

  public VcsRoot getVcsRoot(VcsRoot.VcsRootRef ref) {
    return (VcsRoot) _r(ref.href).get(VcsRoot.class);
  }

  public void getChangesSince(String projectId, long sinceChange, _FunctionTypes._void_P1_E0<? super Changes> callback) {
    int start = 0;
    Changes changes = null;
    do {
      changes = getChangesSince(sinceChange, start, projectId);
      // when changes is empty or nextHref doesn't point somewhere - we reached the end
      if (changes.changes == null || changes.changes.isEmpty()) {
        return;
      }
      callback.invoke(changes);
      // we don't want to process/account all the changes if there are too much of them
      if (start >= MAX_CHANGES_TO_PROCESS_BACK) {
        return;
      } else {
        // The offset advances by 100, the same page size sent as the count parameter.
        start += 100;
      }
    } while (StringUtils.isNotEmpty(changes.nextHref));
  }

  private Changes getChangesSince(long sinceChange, long start, String projectId) {
    String q = "/changes";
    List<String[]> params = ListSequence.fromList(new ArrayList<String[]>());
    ListSequence.fromList(params).addElement(new String[]{"project", "id:" + projectId});
    ListSequence.fromList(params).addElement(new String[]{"start", start + ""});
    ListSequence.fromList(params).addElement(new String[]{"count", "100"});
    // A sinceChange of 0 or less omits the parameter, so changes are listed from the start of the
    // project.
    if (sinceChange > 0) {
      ListSequence.fromList(params).addElement(new String[]{"sinceChange", sinceChange + ""});
    }
    return (Changes) r(q, params).get(Changes.class);
  }

  public List<Build> getBuildsSince(String buildTypeId, long sinceBuildId, boolean successfulOnly) {
    List<Build> res = ListSequence.fromList(new LinkedList<Build>());
    Builds builds = getBuildsRefsSince(buildTypeId, successfulOnly, sinceBuildId);
    // A null response or a missing builds list gives an empty result.
    if (builds != null && null != builds.builds) {
      for (BuildRef br : builds.builds) {
        // Fetches each build in full, so N refs cost N+1 requests in total.
        Build b = getBuild(br);
        ListSequence.fromList(res).addElement(b);
      }
    }
    return res;
  }

  public boolean newer(Build b1, Build b2) {
    // Compares the parsed epoch milliseconds with greater-than, so builds with equal start dates
    // are not newer than each other.
    return DateTimeOperations.compare(toDatetime(b1.startDate), CompareType.GT, toDatetime(b2.startDate), DateTimeFieldType.millisOfSecond());
  }

  public Build getBuild(long buildId) {
    return (Build) r("/builds/id:" + buildId).get(Build.class);
  }

  public Build getBuild(BuildRef br) {
    return (Build) _r(br.href).get(Build.class);
  }

  private WebResource.Builder r(String path) {
    return r(path, null);
  }

  private WebResource.Builder r(String path, List<String[]> params) {
    // Fixed endpoints are resolved under /httpAuth/api, the path that accepts the Basic header.
    return _r("/httpAuth/api" + path, params);
  }

  public WebResource.Builder _r(String path) {
    return _r(path, null);
  }

  private WebResource.Builder _r(String path, List<String[]> params) {
    // path appends to the server base URL. Query parameters are added in list order, with param[0]
    // as the name and param[1] as the value.
    WebResource _wr = wr.path(path);
    if (params != null) {
      for (String[] param : params) {
        _wr = _wr.queryParam(param[0], param[1]);
      }
    }
    return _wr.header("Authorization", auth);
  }

  public String getVersion() {
    return (String) r("/version").get(String.class);
  }

  public Entity getTeamcityServer() {
    return server;
  }

  public static Long toDatetime(String date) {
    try {
      // Expects a basic ISO-style timestamp with a numeric zone offset, such as yyyyMMdd'T'HHmmss
      // followed by +0000. The result is epoch milliseconds.
      return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(date).getTime();
    } catch (ParseException e) {
      // Parse failures are rethrown unchecked, with the bad string included in the message.
      throw new RuntimeException("Can't parse date [" + date + "]");
    }
  }

  public static TeamcityRest create(Entity ts) {
    TeamcityRest rest = null;
    // Returns null when integration is disabled or ts is null. Construction errors are also
    // swallowed into null.
    if (((Boolean) PrimitiveAssociationSemantics.get(TeamcityServerSettingsImpl.getGlobal(), "enabled", Boolean.class, null)) && !(EntityOperations.equals(ts, null))) {
      try {
        rest = new TeamcityRest(ts);
      } catch (Exception e) {
        rest = null;
      }
    }
    return rest;
  }

  /**
   * Returns null when the settings work. Otherwise it returns a message meant for the user.
   */
  public static String check(Entity ts) {
    try {
      Entity global = TeamcityServerSettingsImpl.getGlobal();
      if (!((Boolean) PrimitiveAssociationSemantics.get(global, "enabled", Boolean.class, null))) {
        return "Teamcity integration is disabled.";
      }
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null)) || StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(ts, "login", String.class, null)) || StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(ts, "password", String.class, null))) {
        return "URL, login and password should be defined.";
      }
      // Any exception here, including a failed /version request, becomes the "Can't connect"
      // message.
      TeamcityRest rest = TeamcityRest.create(ts);
      rest.getVersion();
    } catch (Exception e) {
      return "Can't connect to TeamCity: " + e.getMessage();
    }
    return null;
  }

  /**
   * Command-line probe. args[0] and args[1] are the login and password, and args[2] is a build id.
   * It prints each related issue id, followed by the hrefs of that issue's changes. Both timeouts
   * are 0.
   */
  public static void main(String[] args) {
    TeamcityRest r = new TeamcityRest("http://buildserver.example", args[0], args[1], 0, 0);
    Build b = r.getBuild(Long.parseLong(args[2]));
    for (IssueUsage i : ListSequence.fromList(b.relatedIssues.issueUsage)) {
      System.out.println(i.issue.id);
      for (ChangeRef c : ListSequence.fromList(i.changes.changes)) {
        System.out.println(c.href);
      }
    }
  }

  public static boolean isSuccessfulBuild(Build build) {
    // Compares the status to "success" ignoring case. A null status gives false.
    return "success".equalsIgnoreCase(build.status);
  }
}
