/*
 * Wraps a build server's REST API behind a Jersey client that sends basic authentication and a
 * user-agent header on every request, and maps the JSON replies onto the data classes through the
 * Jackson provider. Instances come from static factories that read url, login, password, timeouts
 * and SSL key from a server entity; the factories can also run a connection check. Every request
 * passes through r or _r to build the resource and then through get, and both turn failures into
 * LocalizedLogicException. Asynchronous connection tests share one URL slot, so only one such test
 * runs at a time. Fetched changes are cached per instance.
 */
package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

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
import jetbrains.buildServer.server.rest.data.IssueUsages;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.buildServer.server.rest.data.Projects;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.buildServer.server.rest.data.VcsRoot;
import jetbrains.buildServer.server.rest.data.VcsRootEntry;
import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.json.jackson.provider.JacksonJaxbContextResolverProvider;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import java.util.Base64;

import webr.framework.controller.CentralManager;

public class TeamcityRest {

  /**
   * Cap on the start offset of change paging: the page that starts at this offset is still
   * delivered, and then paging stops.
   */
  private static final long MAX_CHANGES_TO_PROCESS_BACK = 1000;
  private static final int MAX_TIMEOUT = 5 * 60; // 5min. (in seconds)

  /**
   * Test hook set by setFactory and shared by all callers: while non-null, create returns its
   * product for any entity and ignores the check flag.
   */
  private static _FunctionTypes._return_P0_E0<? extends TeamcityRest> FACTORY;

  protected static Log log = LogFactory.getLog(TeamcityRest.class);

  private WebResource wr;
  /**
   * Server entity this client was built from; stays null when the explicit-parameter constructor
   * is used.
   */
  private Entity server;
  /**
   * Precomputed Authorization header value, sent unchanged with every request.
   */
  private String auth;

  /**
   * Created lazily and never evicted, so a change id is fetched at most once for the life of the
   * instance.
   */
  private Map<Long, Change> changesCache;

  private TeamcityRest(final String url, final String login, final String password, int socketTimeout, int readTimeout, Entity sslKey) {

    ClientConfig config = new DefaultClientConfig();
    config.getSingletons().add((JacksonJaxbContextResolverProvider) ServiceLocator.getBean("jacksonJaxbProvider"));

    // unset or too large timeouts fall back to MAX_TIMEOUT
    if (socketTimeout <= 0 || socketTimeout > MAX_TIMEOUT) {
      socketTimeout = MAX_TIMEOUT;
    }
    if (readTimeout <= 0 || readTimeout > MAX_TIMEOUT) {
      readTimeout = MAX_TIMEOUT;
    }

    // Timeouts arrive in seconds and Jersey expects milliseconds: 0 becomes 300, which is sent as
    // 300000 ms, and 120 is sent as 120000 ms.
    config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, socketTimeout * 1000);
    config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, readTimeout * 1000);

    config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(HttpsURLConnection.getDefaultHostnameVerifier(), SSLContextFactory.createSSLContext(sslKey)));

    Client c = Client.create(config);
    c.setFollowRedirects(true);

    wr = c.resource(url == null ? null : url.trim());

    // The login and password are joined with a colon and Base64-encoded using the platform default
    // charset.
    auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
  }

  private TeamcityRest(Entity server) {
    // If a stored timeout is null, unboxing it with intValue throws NullPointerException, which
    // create reports as an unknown error.
    this((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null),
      (String) PrimitiveAssociationSemantics.get(server, "login", String.class, null),
      (String) PrimitiveAssociationSemantics.get(server, "password", String.class, null),
      ((Integer) PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null)).intValue(),
      ((Integer) PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null)).intValue(),
      AssociationSemantics.getToOne(server, "sslKey"));
    this.server = server;
  }

  /**
   * Leaves wr and auth null, so any request made through this instance fails; it throws unless the
   * current thread is named TEST_THREAD.
   */
  protected TeamcityRest() {
    if (!"TEST_THREAD".equals(Thread.currentThread().getName())) {
      throw new UnsupportedOperationException("This constructor is for test purposes only");
    }
  }

  public Projects getProjects() {
    return get(r("/projects"), Projects.class);
  }

  public List<ProjectRef> getProjectsList() {
    Projects projects = getProjects();
    // A reply with no project list yields a new empty list rather than null.
    return projects.projects == null ? new ArrayList<ProjectRef>() : projects.projects;
  }

  public Project getProject(String projectId) {
    return get(r("/projects/" + projectId), Project.class);
  }

  public BuildTypes getBuildTypes(String projectId) {
    return get(r("/projects/" + projectId + "/buildTypes"), BuildTypes.class);
  }

  public BuildType getBuildType(String buildTypeId) {
    return get(r("/buildTypes/" + buildTypeId), BuildType.class);
  }

  public BuildType getBuildType(BuildTypeRef buildTypeRef) {
    return get(_r(buildTypeRef.href), BuildType.class);
  }

  /**
   * Each query parameter is added only when it applies: sinceBuild only for a positive id, and
   * status only when successOnly is set.
   */
  public Builds getBuildsRefsSince(String buildTypeId, boolean successOnly, long sinceBuildId) {
    String q = "/buildTypes/" + buildTypeId + "/builds";
    List<String[]> params = new ArrayList<String[]>();
    if (sinceBuildId > 0) {
      params.add(new String[] { "sinceBuild", "id:" + sinceBuildId });
    }
    if (successOnly) {
      params.add(new String[] { "status", "SUCCESS" });
    }
    return get(r(q, params), Builds.class);
  }

  public Change getChange(final long changeId) {
    return cacheChange(changeId, new _FunctionTypes._return_P0_E0<Change>() {
      public Change invoke() {
        return get(r("/changes/id:" + changeId), Change.class);
      }
    });
  }

  public Change getChange(final ChangeRef changeRef) {
    return cacheChange(changeRef.id, new _FunctionTypes._return_P0_E0<Change>() {
      public Change invoke() {
        return get(_r(changeRef.href), Change.class);
      }
    });
  }

  /**
   * A failing provider throws out of get before put runs, so failures are never cached and the
   * next call retries the request.
   */
  private Change cacheChange(long id, _FunctionTypes._return_P0_E0<? extends Change> provider) {
    if (changesCache == null) {
      changesCache = new HashMap<Long, Change>();
    }
    if (!changesCache.containsKey(id)) {
      changesCache.put(id, provider.invoke());
    }
    return changesCache.get(id);
  }

  /**
   * Issues one request for the build type list, one for each build type and one for each root
   * entry; null lists at any level count as empty.
   */
  public Set<VcsRoot> getVcsRoots(String projectId) {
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
    return get(_r(ref.href), VcsRoot.class);
  }

  /**
   * Pages through changes 100 at a time and passes each non-empty page to the callback. Offsets
   * run 0, 100, and so on up to 1000, which gives at most 11 pages. Paging stops early on an empty
   * page or when the reply has no nextHref.
   */
  public void getChangesSince(String projectId, long sinceChange, _FunctionTypes._void_P1_E0<? super Changes> callback) {
    int start = 0;
    Changes changes = null;
    do {
      changes = getChangesSince(sinceChange, start, projectId, null);
      if (changes.changes == null || changes.changes.isEmpty()) {
        break;
      }
      callback.invoke(changes);
      // The check comes after the callback, so the page at offset 1000 is still delivered before
      // the loop stops.
      if (start >= MAX_CHANGES_TO_PROCESS_BACK) {
        break;
      }
      start += 100;
    } while (isNotEmpty(changes.nextHref));
  }

  /**
   * The project and buildType filters are sent only when non-empty, and sinceChange only when
   * positive. Start and a page size of 100 are always sent, and that page size matches the step
   * used by the paging loop above.
   */
  public Changes getChangesSince(long sinceChange, long start, String projectId, String buildType) {
    String q = "/changes";
    List<String[]> params = new ArrayList<String[]>();
    if (projectId != null && projectId.length() > 0) {
      params.add(new String[] { "project", projectId });
    }
    if (buildType != null && buildType.length() > 0) {
      params.add(new String[] { "buildType", buildType });
    }
    params.add(new String[] { "start", start + "" });
    params.add(new String[] { "count", "100" });
    if (sinceChange > 0) {
      params.add(new String[] { "sinceChange", sinceChange + "" });
    }
    return get(r(q, params), Changes.class);
  }

  /**
   * One request returns the build refs, then each ref is fetched in full, so n builds cost n+1
   * requests; a null reply or list gives an empty result.
   */
  public List<Build> getBuildsSince(String buildTypeId, long sinceBuild, boolean successfulOnly) {
    List<Build> res = ListSequence.fromList(new LinkedList<Build>());
    Builds builds = getBuildsRefsSince(buildTypeId, successfulOnly, sinceBuild);
    if (builds != null && builds.builds != null) {
      for (BuildRef br : builds.builds) {
        Build b = getBuild(br);
        ListSequence.fromList(res).addElement(b);
      }
    }
    return res;
  }

  /**
   * Both start dates are parsed to epoch millis; equal times return false because the comparison
   * is strictly greater.
   */
  public boolean newer(Build b1, Build b2) {
    return DateTimeOperations.compare(toDatetime(b1.startDate), CompareType.GT, toDatetime(b2.startDate),
      DateTimeFieldType.millisOfSecond());
  }

  public Build getBuild(long buildId) {
    return populateBuild(get(r("/builds/id:" + buildId), Build.class));
  }

  public Build getBuild(BuildRef br) {
    return populateBuild(get(_r(br.href), Build.class));
  }

  /**
   * Mutates and returns the given build: when related issues came back as only an href with no
   * inline usages, the full IssueUsages object is fetched and replaces it.
   */
  private Build populateBuild(Build b) {
    if (b.relatedIssues != null && (b.relatedIssues.issueUsage == null || b.relatedIssues.issueUsage.isEmpty()) && isNotEmptyHref(b.relatedIssues.href)) {
      b.relatedIssues = get(_r(b.relatedIssues.href), IssueUsages.class);
    }
    return b;
  }

  public User getUser(UserRef userRef) {
    return get(r("/users/id:" + userRef.id), User.class);
  }

  private WebResource.Builder r(String path) {
    return r(path, null);
  }

  /**
   * Prefixes the REST root, so callers pass paths such as /projects; hrefs returned by the server
   * go to _r directly.
   */
  private WebResource.Builder r(String path, List<String[]> params) {
    return _r("/app/rest" + path, params);
  }

  public String getVersion() {
    return get(r("/version"), String.class);
  }

  public WebResource.Builder _r(String path) {
    return _r(path, null);
  }

  /**
   * Builds the request against the client's base URL and appends each name/value pair in order. It
   * adds the Authorization header and a user-agent made of the application name, version, build
   * and the notifications base URL. Any failure while building is logged and rethrown as a
   * LocalizedLogicException whose message comes from createLocalizationObject.
   */
  private WebResource.Builder _r(String path, List<String[]> params) {
    try {
      WebResource _wr = wr.path(path);
      if (params != null) {
        for (String[] param : params) {
          _wr = _wr.queryParam(param[0], param[1]);
        }
      }
      CentralManager central = (CentralManager) ServiceLocator.getBean("centralManager");
      return _wr.header("Authorization", auth).header("user-agent", central.getApplicationName() +
        "/" + central.getAppicationVersion() + " (build #" + central.getAppicationBuild() + "). Base URL: " +
        (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error while communicating with TeamCity", e);
      }
      throw new LocalizedLogicException(createLocalizationObject(e));
    }
  }

  /**
   * Every failure of the request, including error replies that Jersey raises as exceptions, is
   * wrapped unchanged in LocalizedLogicException.
   */
  public <T> T get(WebResource.Builder builder, Class<T> c) {
    try {
      return builder.get(c);
    } catch (Exception e) {
      throw new LocalizedLogicException(e);
    }
  }

  public Entity getTeamcityServer() {
    return server;
  }

  /**
   * Reports through the callback: null on success, or a localized message. In async mode the
   * shared URL slot is claimed with compareAndSet(null, url). If another test holds it, the
   * callback gets "already in testing" when the URLs are equal and "another server" otherwise, and
   * no test runs. Only async runs clear the slot, and they do it in finally.
   */
  private void test(final _FunctionTypes._void_P1_E0<? super String> callback, final String urlString, final boolean async) {
    final ServerUnderTesting serverUnderTesting = (ServerUnderTesting) ServiceLocator.getBean("serverUnderTesting");
    if (async && !serverUnderTesting.getUrl().compareAndSet(null, urlString)) {
      callback.invoke(isEqualUrl(urlString, serverUnderTesting.getUrl().get())
        ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Already_in_testing", new Object[0])
        : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Another_server_is_in_testing", new Object[0]));
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          // The URL is validated before any request, so a malformed or host-less URL is reported
          // without contacting the server; getVersion then proves that connecting and
          // authenticating both work.
          TeamcityRest.checkUrl(urlString);
          getVersion();
          callback.invoke(null);
        } catch (Exception e) {
          if (log.isDebugEnabled()) {
            log.debug("Can't connect to TeamCity Reason: ", e);
          }
          callback.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Can_t_connect_to_TeamCity_{reason}",
            new Object[] { TeamcityRest.createLocalizationObject(e).getLocalizedMessage() }));
        } finally {
          if (async) {
            serverUnderTesting.getUrl().set(null);
          }
        }
      }
    };
    // Async runs are handed to the executor and return at once; sync runs call the callback before
    // this method returns, which testSync and create depend on.
    if (async) {
      ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(runnable);
    } else {
      runnable.run();
    }
  }

  /**
   * Parses the compact form with a literal T and a numeric zone offset into epoch millis. A new
   * formatter per call means no formatter state is shared between threads. A parse failure becomes
   * a RuntimeException carrying a localized message.
   */
  public static Long toDatetime(String date) {
    try {
      return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(date).getTime();
    } catch (ParseException e) {
      throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Can_t_parse_date_{0}", new Object[] { date }));
    }
  }

  public static TeamcityRest create(Entity ts) {
    return create(ts, false);
  }

  public static TeamcityRest createAndCheck(Entity ts) {
    return create(ts, true);
  }

  /**
   * When the check is set, a construction failure is thrown instead of returning null. A failed
   * synchronous test makes the callback throw LogicException out of the runnable's catch block, so
   * createAndCheck only returns clients that answered the version request.
   */
  private static TeamcityRest create(Entity ts, boolean check) {
    if (FACTORY != null) {
      return FACTORY.invoke();
    }
    TeamcityRest rest;
    try {
      rest = new TeamcityRest(ts);
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error creating a client for TeamCity REST", e);
      }
      if (check) {
        throw new LocalizedLogicException(createLocalizationObject(e));
      }
      return null;
    }
    if (check) {
      rest.test(new _FunctionTypes._void_P1_E0<String>() {
        public void invoke(String errorMessage) {
          if (errorMessage != null) {
            throw new LogicException(errorMessage);
          }
        }
      }, (String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null), false);
    }
    return rest;
  }

  /**
   * Validates input first and only then builds a throwaway client; its construction errors go to
   * the callback, and the connection test itself runs asynchronously.
   */
  public static void test(String url, Entity sslKey, String login, String password, int socketTimeout, int readTimeout, _FunctionTypes._void_P1_E0<? super String> callback) {
    if (checkUrlAndCredentials(url, login, password, sslKey, callback)) {
      TeamcityRest rest = null;
      try {
        rest = new TeamcityRest(url, login, password, socketTimeout, readTimeout, sslKey);
      } catch (Exception e) {
        callback.invoke(createLocalizationObject(e).getLocalizedMessage());
        return;
      }
      rest.test(callback, url, true);
    }
  }

  /**
   * A disabled server is reported without any network call. The callback is adapted to also
   * receive the entity, and a null from create is reported as an unknown error.
   */
  private static void test(final Entity ts, final _FunctionTypes._void_P2_E0<? super Entity, ? super String> callback, boolean async) {
    if (!(Boolean) PrimitiveAssociationSemantics.get(ts, "enabled", Boolean.class, null)) {
      callback.invoke(ts, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Teamcity_integration_is_disabled_for_this_server", new Object[0]));
      return;
    }
    _FunctionTypes._void_P1_E0<? super String> c = new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        callback.invoke(ts, message);
      }
    };
    if (checkUrlAndCredentials((String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null),
      (String) PrimitiveAssociationSemantics.get(ts, "login", String.class, null),
      (String) PrimitiveAssociationSemantics.get(ts, "password", String.class, null),
      AssociationSemantics.getToOne(ts, "sslKey"), c)) {
      final TeamcityRest rest = create(ts, false);
      if (rest == null) {
        c.invoke(new LocalizationObject("TeamcityRest.Unknown_error", new Object[0]).getLocalizedMessage());
        return;
      }
      rest.test(c, (String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null), async);
    }
  }

  public static boolean checkUrlAndCredentials(String url, String login, String password, Entity key, _FunctionTypes._void_P1_E0<? super String> callback) {
    // The URL counts only after trimming, so a value of spaces fails. The check passes with a
    // non-empty URL plus either an SSL key or both a login and a password; the callback is called
    // only on failure.
    String urlString = url == null || url.length() == 0 ? null : (url == null ? null : url.trim()).toLowerCase();
    if (urlString != null && urlString.length() != 0 && (!EntityOperations.equals(key, null) || login != null && login.length() != 0 && password != null && password.length() != 0)) {
      return true;
    }
    callback.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.URL_and_credentials_should_be_defined", new Object[0]));
    return false;
  }

  public static void testAsync(Entity ts, _FunctionTypes._void_P2_E0<? super Entity, ? super String> callback) {
    test(ts, callback, true);
  }

  public static String testSync(final Entity ts) {
    // One-element array so the anonymous callback can store the message; it holds null on success
    // because the sync test finishes before the return.
    final String[] result = new String[1];
    test(ts, new _FunctionTypes._void_P2_E0<Entity, String>() {
      public void invoke(Entity server, String message) {
        result[0] = message;
      }
    }, false);
    return result[0];
  }

  public static boolean isInTesting(Entity server) {
    String url = (String) PrimitiveAssociationSemantics.get(server, "url", String.class, null);
    if (url == null || url.length() == 0) {
      return false;
    }
    // Normalized by trimming and lower-casing before being compared with the slot holding the URL
    // under test.
    url = (url == null ? null : url.trim()).toLowerCase();
    return isEqual(url, ((ServerUnderTesting) ServiceLocator.getBean("serverUnderTesting")).getUrl().get());
  }

  /**
   * A NullPointerException maps to the generic unknown-error message; any other exception is
   * described through createExceptionPresentations.
   */
  private static LocalizationObject createLocalizationObject(Exception e) {
    if (e instanceof NullPointerException) {
      return new LocalizationObject("TeamcityRest.Unknown_error", new Object[] {});
    }
    return new LocalizationObject("TeamcityRest.Error_caused_by_{0}", new Object[] { createExceptionPresentations(e) });
  }

  /**
   * A LogicException or an exception with no cause gives its own message, and a single cause gives
   * that cause's message. With deeper nesting the walk starts at the cause's cause, stops at a
   * self-referencing cause and takes at most 10 more steps. The result is that exception's class
   * name, a colon and the deepest message, or just its own message when the deepest message is
   * empty.
   */
  private static String createExceptionPresentations(Exception e) {
    if (e instanceof LogicException) {
      return e.getMessage();
    }
    if (e.getCause() == null) {
      return e.getMessage();
    }
    Throwable kindaCause = e.getCause().getCause();
    if (kindaCause == null) {
      return e.getCause().getMessage();
    } else {
      Throwable deeperCause = kindaCause;
      int i = 0;
      while (deeperCause.getCause() != null && deeperCause.getCause() != deeperCause) {
        // follow the cause chain at most 10 levels deep
        if (i++ >= 10) {
          break;
        }
        deeperCause = deeperCause.getCause();
      }
      return isEmpty(deeperCause.getMessage()) ? kindaCause.getMessage() : kindaCause.getClass().getName() + ":" + deeperCause.getMessage();
    }
  }

  /**
   * Case-insensitive, so SUCCESS and success both count; a null status gives false.
   */
  public static boolean isSuccessfulBuild(Build build) {
    return "success".equalsIgnoreCase(build.status);
  }

  public static void setFactory(_FunctionTypes._return_P0_E0<? extends TeamcityRest> factory) {
    // The same thread-name guard as the test constructor; once set, the factory applies to every
    // later create call in the JVM.
    if (!"TEST_THREAD".equals(Thread.currentThread().getName())) {
      throw new UnsupportedOperationException("This constructor is for test purposes only");
    }
    FACTORY = factory;
  }

  public static void main(String[] args) {
    // Zero timeouts are raised to the maximum by the constructor; the loop then prints each
    // related issue id and the hrefs of its changes.
    TeamcityRest r = new TeamcityRest("http://localhost", "login", "password", 0, 0, null);
    Build b = r.getBuild(Long.parseLong("1"));
    for (IssueUsage i : ListSequence.fromList(b.relatedIssues.issueUsage)) {
      System.out.println(i.issue.id);
      for (ChangeRef c : ListSequence.fromList(i.changes.changes)) {
        System.out.println(c.href);
      }
    }
  }

  /**
   * The URL constructor rejects malformed syntax, and a URL whose host is empty, as with a file
   * URL that has no authority, is rejected with a localized error.
   */
  public static URL checkUrl(final String urlString) throws MalformedURLException, LocalizedLogicException {
    final URL url = new URL(urlString);
    if (isEmptyHost(url.getHost())) {
      throw new LocalizedLogicException(new LocalizationObject("TeamcityRest.Host_must_be_non-empty", new Object[0]));
    }
    return url;
  }

  private static boolean isEqual(Object a, Object b) {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }

  public static boolean isEmpty(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyHost(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isNotEmpty(final String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyHref(final String str) {
    return str != null && str.length() > 0;
  }

  private static boolean isEqualUrl(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
