/*
 * Turns GET paths of the classic interface into either a redirect target or a servlet to forward
 * to, and returns that to the web framework as a deferred response action. processRequest first
 * handles a few exact root paths by making sure the sign-in server knows this instance's redirect
 * address. It then asks getNewUri for an (Action, path) pair; a null pair means no response action
 * is produced. getNewUri tests path prefixes in a fixed order and reads feature flags, the current
 * user and hub settings inside transactions or transient sessions. The returned action later picks
 * a base address from a system property, the context path or the hub URL, and then redirects or
 * forwards.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;
import jetbrains.youtrack.ring.sync.AbstractRingSyncAdapter;
import jetbrains.youtrack.ring.sync.GroupRingSyncAdapter;
import jetbrains.youtrack.ring.sync.RingServiceManager;
import jetbrains.youtrack.ring.sync.UserRingSyncAdapter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class NewUiRequestProcessor implements RequestProcessor {

  /**
   * Every debug message below is guarded by isDebugEnabled, so its string is only built when debug
   * logging is on.
   */
  protected static Log log = LogFactory.getLog(NewUiRequestProcessor.class);

  /**
   * Exact short URIs, not prefixes, that trigger redirect-address registration in processRequest;
   * "/issues/1" is not in the set, but "/issues" is.
   */
  private Set uriRoots = new HashSet();

  {
    uriRoots.add("/rootGo");
    uriRoots.add("/issue");
    uriRoots.add("/login");
    uriRoots.add("/rest/ring");
    uriRoots.add("/issues");
    uriRoots.add("/newIssue");
  }

  /**
   * Only stored and returned here; no routing decision in this class reads it.
   */
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public NewUiRequestProcessor() {
  }

  /**
   * Accepts every URI; the real filtering happens in processRequest, which returns null when
   * getNewUri finds nothing to do.
   */
  public boolean isApplicable(RequestUri requestUri) {

    requestUri.getElement(0);
    return true;

  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(final RequestUri requestUri) {

    final String shortUri = requestUri.getShortUri();

    if (uriRoots.contains(shortUri)) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // String.replace removes every occurrence of the short URI from the full request URL, so
          // a URL ending in "/ctx/issues" becomes the base ending in "/ctx".
          if (RingSettingsImpl.isIntegrationEnabled()) {
            ((RingServiceManager) ServiceLocator.getBean("ringServiceManager")).ensureRedirectUriExists(BaseApplication.getRequest().getRequestURL().toString().replace(shortUri, ""));
          }
        }
      });
    }

    // The pair holds the action kind in _0 and the target path, with any query string, in _1.
    final Tuples._2<Action, String> action = getNewUri(requestUri);

    if (action == null) {
      if (log.isDebugEnabled()) {
        log.debug("No action required for " + shortUri);
      }
      return null;
    }

    if (log.isDebugEnabled()) {
      log.debug("Returning response action for " + shortUri);
    }

    // The decision is made now, but the response is written only when the framework calls
    // doAction, which runs against the live request again.
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {

        if (log.isDebugEnabled()) {
          log.debug("Executing response action for" + requestUri.getShortUri());
        }

        String newUiLocation = System.getProperty("jetbrains.youtrack.newUiUrl");
        // In app debug mode with the property set, every action kind becomes a plain redirect to
        // the property's base plus the path, including forwards and hub redirects.
        if (((CentralManager) ServiceLocator.getBean("centralManager")).isAppDebugMode() && newUiLocation != null) {

          // Drops one trailing slash, because every path from getNewUri starts with "/"; a base
          // ending in "ui/" plus "/issues" becomes "ui/issues".
          newUiLocation = (newUiLocation.endsWith("/")) ?
              StringUtils.substring(newUiLocation, 0, newUiLocation.length() - 1) :
              newUiLocation;

          if (log.isDebugEnabled()) {
            log.debug("Redirecting to " + newUiLocation);
          }
          response.sendRedirect(newUiLocation + action._1());
          return;
        }

        // Outside debug mode the property still serves as the base for REDIRECT when it is
        // non-empty. Otherwise the context path is used, and if that is null the action writes
        // nothing to the response.
        if (newUiLocation == null || newUiLocation.length() == 0) {
          newUiLocation = requestUri.getContextPath();
          if (newUiLocation == null) {
            return;
          }
        }

        if (action._0() == Action.REDIRECT) {
          final String url = (newUiLocation != null ? newUiLocation + action._1() : action._1());
          if (log.isDebugEnabled()) {
            log.debug("Redirecting to " + url);
          }
          response.sendRedirect(url);
          return;
        }

        // Hub redirects ignore the local base and prefix the "url" property of the ringSettings
        // entity, which is read in its own transaction because doAction runs outside getNewUri's
        // transactions.
        if (action._0() == Action.REDIRECT_HUB) {

          final Wrappers._T<String> hubUrl = new Wrappers._T<String>();

          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              hubUrl.value = PrimitiveAssociationSemantics.get(
                  ((Entity) ServiceLocator.getBean("ringSettings")), "url", String.class, null);
            }
          });

          String url = hubUrl.value + action._1();

          if (log.isDebugEnabled()) {
            log.debug("Redirecting to Hub to " + url);
          }

          response.sendRedirect(url);
          return;
        }

        // Only the FORWARD kinds reach this point, because both REDIRECT kinds have a null servlet
        // and have already returned.
        final HttpServletRequest request = BaseApplication.getRequest();

        try {
          String name = action._0().servlet;
          if (log.isDebugEnabled()) {
            log.debug("Forwarding to " + name);
          }
          // ServletException is wrapped because doAction may only throw IOException.
          request.getServletContext().getNamedDispatcher(name).forward(request, response);
        } catch (ServletException e) {
          throw new RuntimeException(e);
        }

      }
    };
  }

  /**
   * Returns null for anything other than a GET with a non-empty path other than "/". The prefix
   * checks run in order, and some of them fall through to the next check when their flags are off.
   */
  private static Tuples._2<Action, String> getNewUri(final RequestUri requestUri) {

    final HttpServletRequest request = BaseApplication.getRequest();
    final String shortUri = requestUri.getShortUri();

    if (nullSafeNotEquals(request.getMethod(), "GET") || shortUri == null || shortUri.length() == 0 || nullSafeEquals(shortUri, "/")) {
      return null;
    }

    if (shortUri.startsWith("/rest/reports")) {

      // Skips the prefix and the following slash; for "/rest/reports" alone the start is past the
      // end, so the tail is empty and the request goes to "/reports".
      String tail = StringUtils.substring(shortUri, "/rest/reports".length() + 1);

      if (tail == null || tail.length() == 0) {
        return MultiTuple.from(Action.REDIRECT, "/reports");
      }

      // Only "type/name" is handled, so "/rest/reports/time/Weekly" gives type "time" and name
      // "Weekly", while one or three segments give no action.
      final String[] parts = tail.split("/");
      if (parts.length != 2) {
        return null;
      }

      final String type = parts[0];
      final String name = parts[1];

      return _Txn.eval(new _FunctionTypes._return_P0_E0<Tuples._2<Action, String>>() {
        public Tuples._2<Action, String> invoke() {

          // Matrix reports are looked up among IssueReport entities and redirected under
          // "issueDistribution"; time reports are looked up among TimeReport entities and keep
          // "time".
          if (nullSafeEqualsMatrix(type, "matrix")) {
            return getNewUriToOldReport("issueDistribution", name, QueryOperations.queryGetAll("IssueReport"));
          }
          if (nullSafeEqualsTime(type, "time")) {
            return getNewUriToOldReport("time", name, QueryOperations.queryGetAll("TimeReport"));
          }
          // These two data requests return null so they are not turned into a page redirect.
          if ((nullSafeEqualsTimeReports(type, "timeReports") && nullSafeEqualsGroupBy(name, "possibleGroupByCategories")) ||
              (nullSafeEqualsCumulativeFlow(type, "cumulativeFlowReports") && nullSafeEqualsAvailableSeries(name, "availableSeries"))) {
            return null;
          }

          // any other report type: redirect to the reports page
          return MultiTuple.from(Action.REDIRECT, "/reports/");
        }
      });
    }

    if (shortUri.startsWith("/dashboard")) {
      // the transient session is committed only when no action was returned, otherwise it is aborted
      final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      // A session is begun in every case, but the finally block only finishes one that this method
      // opened, meaning none was current before; an outer session is left to its owner.
      final TransientStoreSession session = DnqUtils.beginTransientSession();

      boolean wasException = true;
      try {
        if (useNewDashboard()) {
          // Example: "/dashboard/abc" with query "x=1" gives "/ring-dashboard/abc?x=1", forwarded
          // to DashboardServlet. With the flag off, control falls through to the later checks.
          return doAction(Action.FORWARD_DASHBOARD, shortUri.replaceFirst("/dashboard", "/ring-dashboard"), request);
        }
        wasException = false;
      } finally {
        if (ownsSession && session.isOpened()) {
          if (wasException) {
            session.abort();
          } else {
            session.commit();
          }
        }
      }
    }

    // The "/issue" prefix also covers "/issues". Forwarding needs both the global flag and the
    // current user's profile setting.
    if ((shortUri.startsWith("/issues") || shortUri.startsWith("/issue")) && useNewUi()) {
      return doAction(Action.FORWARD, shortUri, request);
    }

    if (shortUri.startsWith("/timeline")) {
      PerGroupFeatureFlag timelineFeatureFlag = (PerGroupFeatureFlag) ServiceLocator.getBean("timelineFeatureFlag");
      if (timelineFeatureFlag.isEnabled()) {
        return doAction(Action.FORWARD, shortUri, request);
      }
    }

    // The three flags are mutually exclusive, so at most one branch below can match.
    final boolean users = shortUri.startsWith("/users");
    final boolean groups = !users && shortUri.startsWith("/groups");
    final boolean roles = !users && !groups && shortUri.startsWith("/roles");

    // Same session pattern as the dashboard branch: any returned action skips the success flag, so
    // an owned session is aborted rather than committed.
    if (users || groups || roles) {

      final boolean ownsAdminSession = DnqUtils.getCurrentTransientSession() == null;
      final TransientStoreSession adminSession = DnqUtils.beginTransientSession();

      boolean wasAdminException = true;
      try {
        if (AbstractRingSyncAdapter.isPermissionManagementEnabled()) {
          // A "noRedirect" parameter of any value keeps the classic page.
          if (request.getParameter("noRedirect") != null) {
            return null;
          }
          if (RingSettingsImpl.isEmbeddedHub()) {
            // The subpath and query string are dropped, so "/users/42" still goes to
            // "/admin/users".
            if (users) {
              return doAction(Action.REDIRECT, "/admin/users");
            }
            if (groups) {
              return doAction(Action.REDIRECT, "/admin/groups");
            }
            if (roles) {
              return doAction(Action.REDIRECT, "/admin/roles");
            }
          } else {
            if (users) {
              return doAction(Action.REDIRECT_HUB, "/users");
            }
            if (groups) {
              return doAction(Action.REDIRECT_HUB, "/groups");
            }
            if (roles) {
              return doAction(Action.REDIRECT_HUB, "/roles");
            }
          }
        }
        wasAdminException = false;
      } finally {
        if (ownsAdminSession && adminSession.isOpened()) {
          if (wasAdminException) {
            adminSession.abort();
          } else {
            adminSession.commit();
          }
        }
      }
    }

    if (shortUri.startsWith("/changePassword")) {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<Tuples._2<Action, String>>() {
        public Tuples._2<Action, String> invoke() {
          final String userId = request.getParameter("userId");
          // passwords are the sign-in server's only while it manages the users, as above
          if (!(AbstractRingSyncAdapter.isPermissionManagementEnabled())) {
            return null;
          }
          if (RingSettingsImpl.isEmbeddedHub()) {
            return doAction(Action.REDIRECT, "/admin/users/" + userId);
          } else {
            return doAction(Action.REDIRECT_HUB, "/users/" + userId);
          }
        }
      });
    }

    if (shortUri.startsWith("/userByRingId")) {

      final boolean ownsRingSession = DnqUtils.getCurrentTransientSession() == null;
      final TransientStoreSession ringSession = DnqUtils.beginTransientSession();

      boolean wasRingException = true;
      try {
        if (AbstractRingSyncAdapter.isPermissionManagementEnabled() && RingSettingsImpl.isEmbeddedHub()) {
          // The text after "/userByRingId/" is the key passed to RingUserDataImpl.get; when no
          // entity is found, no action is returned.
          String id = StringUtils.substring(shortUri, "/userByRingId".length() + 1);
          final Entity data = RingUserDataImpl.get(id);
          if (EntityOperations.equals(data, null)) {
            return null;
          }
          // Redirects to the classic user page by login, with "<no user>" used when the linked
          // user has no login value.
          return doAction(Action.REDIRECT, "/user/" +
              PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(data, "user"), "login", String.class, "<no user>"));
        }
        wasRingException = false;
      } finally {
        if (ownsRingSession && ringSession.isOpened()) {
          if (wasRingException) {
            ringSession.abort();
          } else {
            ringSession.commit();
          }
        }
      }
    }

    // Unlike the user and group branches, this one redirects regardless of whether permission
    // management is enabled.
    if (shortUri.startsWith("/authmodules")) {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<Tuples._2<Action, String>>() {
        public Tuples._2<Action, String> invoke() {
          if (RingSettingsImpl.isEmbeddedHub()) {
            return doAction(Action.REDIRECT, "/admin/authmodules");
          } else {
            return doAction(Action.REDIRECT_HUB, "/authmodules");
          }
        }
      });
    }

    // The group and user edit pages share getEditAdminUri and differ only in the prefix, the sync
    // adapter and the target list.
    if (shortUri.startsWith("/editGroup")) {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<Tuples._2<Action, String>>() {
        public Tuples._2<Action, String> invoke() {
          return getEditAdminUri(shortUri, "/editGroup", GroupRingSyncAdapter.get(), "/groups/", request.getParameter("noRedirect"));
        }
      });
    }

    if (shortUri.startsWith("/editUser")) {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<Tuples._2<Action, String>>() {
        public Tuples._2<Action, String> invoke() {
          return getEditAdminUri(shortUri, "/editUser", UserRingSyncAdapter.get(), "/users/", request.getParameter("noRedirect"));
        }
      });
    }

    return null;
  }

  /**
   * Redirects by entity id when the current user owns a report with that name, and falls back to
   * the name itself otherwise. For example, "Bugs" with no match gives
   * "/reports/issueDistribution/Bugs".
   */
  public static Tuples._2<Action, String> getNewUriToOldReport(final String type, final String name, final Iterable<Entity> reports) {

    Entity report = QueryOperations.getFirst(QueryOperations.query(reports, "Report", new And(
        new PropertyEqual("name", name),
        new LinkEqual("owner", CurrentUserResidence.getResident())
    )));

    return MultiTuple.from(Action.REDIRECT, "/reports/" + type + "/" + (EntityOperations.equals(report, null) ? name : report.getId()));
  }

  /**
   * Returns null, keeping the classic page, when permission management is off, when "noRedirect"
   * is present, or when no matching entity exists.
   */
  private static Tuples._2<Action, String> getEditAdminUri(String shortUri, String uriStart, AbstractRingSyncAdapter adapter, String redirectTo, String noRedirect) {

    if (!AbstractRingSyncAdapter.isPermissionManagementEnabled()) {
      return null;
    }

    if (noRedirect != null) {
      return null;
    }

    // Example: "/editUser/admin#tab" gives "admin#tab", which the '#' cut turns into "admin".
    String entityName = StringUtils.substring(shortUri, uriStart.length() + 1);

    int nameEnd = entityName.indexOf("#");
    if (nameEnd != -1) {
      entityName = StringUtils.substring(entityName, 0, nameEnd);
    }

    // A prefix containing "Group" searches UserGroup by name; any other prefix searches User by
    // login.
    Entity entity = uriStart.contains("Group") ?
        QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", entityName))) :
        QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", entityName)));

    if (EntityOperations.equals(entity, null)) {
      return null;
    }

    // The path uses the entity's associated hub id, so "/editGroup/dev" becomes
    // "/admin/groups/<id>" on an embedded hub and "/groups/<id>" on an external one.
    String id = adapter.getAssociatedHubIdOrFail(entity);

    if (RingSettingsImpl.isEmbeddedHub()) {
      return doAction(Action.REDIRECT, "/admin" + redirectTo + id);
    } else {
      return doAction(Action.REDIRECT_HUB, redirectTo + id);
    }
  }

  /**
   * Keeps the incoming query string, adding "?" only when there is one, so a request without a
   * query gives the bare path.
   */
  private static Tuples._2<Action, String> doAction(final Action action, final String shortUri, final HttpServletRequest request) {
    return MultiTuple.from(action, shortUri + (isEmpty(request.getQueryString()) ? "" : "?" + request.getQueryString()));
  }

  /**
   * Drops the query string; the admin redirects use this form.
   */
  private static Tuples._2<Action, String> doAction(final Action action, final String shortUri) {
    return MultiTuple.from(action, shortUri);
  }

  /**
   * Both the feature flag and the current resident's profile "useNewUi" value must be true, and
   * both are read in a single transaction.
   */
  private static boolean useNewUi() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((PerGroupFeatureFlag) ServiceLocator.getBean("newUiFeatureFlag")).isEnabled()
            && PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "useNewUi", Boolean.class, null);
      }
    });
  }

  public static boolean useNewDashboard() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((PerGroupFeatureFlag) ServiceLocator.getBean("ringDashboardFeatureFlag")).isEnabled();
      }
    });
  }

  /**
   * The servlet name is the named-dispatcher target for forwards; the redirect kinds need none
   * because doAction handles them before forwarding.
   */
  private enum Action {
    FORWARD("StaticServlet"),
    FORWARD_HUB("HubServlet"),
    FORWARD_DASHBOARD("DashboardServlet"),
    REDIRECT(null),
    REDIRECT_HUB(null);

    public final String servlet;

    Action(String servlet) {
      this.servlet = servlet;
    }
  }

  /**
   * Two nulls count as equal; a null first argument is never dereferenced.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * The negation of nullSafeEquals, so a null request method counts as "not GET".
   */
  private static boolean nullSafeNotEquals(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  /**
   * Same null-tolerant equality as nullSafeEquals; each report check below uses its own copy.
   */
  private static boolean nullSafeEqualsMatrix(Object a, Object b) { return a != null ? a.equals(b) : a == b; }

  private static boolean nullSafeEqualsTime(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsTimeReports(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsGroupBy(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsCumulativeFlow(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsAvailableSeries(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * Treats null and "" alike, which decides whether doAction appends a "?" query part.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
