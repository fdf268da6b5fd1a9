/*
 * Files an exception as an issue of type EXCEPTION in the project with short name "JT", either
 * through the tracker's REST resources or straight into the local database. The single instance
 * from get() records at construction whether this machine's canonical host name equals
 * PRIMARY_HOST. postException calls isLocalReport on each report, and that check also needs the
 * project to exist and the current user to hold create-issue permission there. The description
 * joins optional details, the stack trace and getSystemInfo's host, build, JVM and memory lines.
 * Exceptions raised while filing are logged and returned as a failed ReportStatus with a short
 * message.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueTypeImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TrackerBugReporter {

  protected static Log log = LogFactory.getLog(TrackerBugReporter.class);

  /**
   * Root of the tracker: REST calls go to BASE_URL + "rest", and the success message links to
   * BASE_URL + "issue/" + id.
   */
  private static final String BASE_URL = "http://tracker.example/";
  /**
   * Canonical host name compared in the constructor; only on this host can reports be written to
   * the local database.
   */
  private static String PRIMARY_HOST = "primary.example";
  /**
   * Login and password are posted to the user login resource before the issue is posted on the
   * remote path.
   */
  public static final String LOGIN = "reporter";
  public static final String PASSWORD = "<password>";
  /**
   * Project short name used on both paths; locally, a missing project makes filing throw.
   */
  private static final String PROJECT_SHORT_NAME = "JT";
  /**
   * Created on the first get() call and reused afterwards.
   */
  private static TrackerBugReporter instance;
  /**
   * Set once in the constructor and left false when the host name cannot be resolved.
   */
  private boolean reportIsLocal = false;

  private TrackerBugReporter() {
    // issues may be filed directly into the local database only when running on the primary host
    try {
      // ObjectUtils.equals tolerates a null host name and yields false for it.
      reportIsLocal = ObjectUtils.equals(InetAddress.getLocalHost().getCanonicalHostName(), PRIMARY_HOST);
    } catch (UnknownHostException ignored) {
    }
  }

  public ReportStatus postException(Throwable exception, String details) {
    // With details "Save failed", the description is "Save failed\n" followed by the stack trace
    // text and the system info lines; empty details add nothing.
    String summary = ExceptionUtil.getMessage(exception);

    String description = (StringUtils.isNotEmpty(details) ? details + "\n" : "") + ExceptionUtil.stackTraceToString(exception) + getSystemInfo();
    // A null exception gives a failed status, and nothing is sent or stored.
    if (exception == null) {
      return new ReportStatus(false, "Nothing to report");
    }

    try {
      ReportStatus reportStatus;
      if (!isLocalReport()) {
        // Sets up the HTTP client for the REST root; the finally block below clears it whether or
        // not the login or the post throws.
        HttpClientHandler.create(BASE_URL + "rest");
        try {
          // Posts the login form first, then the issue post follows in the same client scope.
          LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", LOGIN), new NameValue("password", PASSWORD)}), ListSequence.fromList(new ArrayList<>())));
          // Only project, summary, description, type and affectsVersion carry values;
          // affectsVersion is the running application's version from the centralManager bean, and
          // the other fields are sent as null.
          issue_Proxy issue = issue_Proxy.fromStream(Resource_Client.doPost(Issue_Resource_Client.calculateUrl() + Issue_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("project", PROJECT_SHORT_NAME), new NameValue("assignee", null), new NameValue("summary", summary), new NameValue("description", description), new NameValue("priority", null), new NameValue("type", IssueTypeImpl.EXCEPTION), new NameValue("subsystem", null), new NameValue("state", null), new NameValue("affectsVersion", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()), new NameValue("fixedVersions", null)}), null));
          // The message is built from the id of the issue that the tracker returns.
          reportStatus = new ReportStatus(true, getMessage(issue.id, summary));
        } finally {
          HttpClientHandler.clear();
        }
      } else {
        // Local path: a missing project throws a RuntimeException, which the catch below turns
        // into "Can't report an issue".
        final Entity project = ProjectImpl.findProject(PROJECT_SHORT_NAME);
        if (EntityOperations.equals(project, null)) {
          throw new RuntimeException("No such project " + PROJECT_SHORT_NAME);
        }
        final Entity issue = IssueImpl.constructor(CurrentUserResidence.getResident(), project, null);
        PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
        DirectedAssociationSemantics.setToOne(issue, "type", IssueTypeImpl.findType(IssueTypeImpl.EXCEPTION));
        // Commits the changes made so far in the current transient session, so the new issue is
        // stored within the ongoing request before the message is built.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        reportStatus = new ReportStatus(true, getLocalMessage(issue));
      }
      return reportStatus;
    } catch (RuntimeException e) {
      // A timeout is recognised only when it is the direct cause of a RuntimeException; it gives
      // "Server responds too slow", and any other runtime failure gives "Can't report an issue".
      if (e.getCause() instanceof SocketTimeoutException) {
        if (log.isErrorEnabled()) {
          log.error("Request timed out", e);
        }
        return new ReportStatus(false, "Server responds too slow");
      } else {
        if (log.isErrorEnabled()) {
          log.error("Can't report", e);
        }
        return new ReportStatus(false, "Can't report an issue");
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't report", e);
      }
      return new ReportStatus(false, "Can't report an issue");
    }

  }

  /**
   * True only when the constructor matched the primary host, the project exists and the current
   * user has CREATE_ISSUE permission on it; it is checked again on each call because the user can
   * differ between requests.
   */
  public boolean isLocalReport() {
    boolean local = false;
    if (reportIsLocal) {
      Entity project;
      project = ProjectImpl.findProject(PROJECT_SHORT_NAME);
      local = !EntityOperations.equals(project, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, project, CurrentUserResidence.getResident());
    }
    return local;
  }


  /**
   * Outcome of a report: a success flag plus a message, which is HTML on success and plain text on
   * failure.
   */
  public static class ReportStatus {
    private boolean succeed;
    private String message;

    public ReportStatus(boolean succeed, String message) {
      this.succeed = succeed;
      this.message = message;
    }

    public boolean isSucceed() {
      return succeed;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * For id "JT-42" this yields a thank-you line with an anchor whose href ends in "issue/JT-42"
   * and whose text is "JT-42"; the id is HTML-escaped in both places.
   */
  private String getMessage(final String id, final String summary) {
    _FunctionTypes._void_P1_E0<TBuilderContext> buildFunc = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext cx) {
        cx.appendIndent();
        cx.append("Thank you for your help. Issue ");
        cx.appendNewLine();
        cx.appendIndent();
        cx.append("<a href=\"");
        cx.append(HtmlStringUtil.html(BASE_URL));
        cx.append("issue/");
        cx.append(HtmlStringUtil.html(id));
        cx.append("\">");
        cx.append(HtmlStringUtil.html(id));
        cx.append("</a>");
        cx.appendNewLine();
        cx.appendIndent();
        cx.append(" was reported.");
        cx.appendNewLine();
      }
    };
    return ContentBuilder.toString(buildFunc, false);
  }

  /**
   * Link to the locally created issue, built from the issue's own URL and id, with its summary as
   * the text; each part is HTML-escaped.
   */
  private String getLocalMessage(final Entity issue) {
    _FunctionTypes._void_P1_E0<TBuilderContext> buildFunc = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext cx) {
        cx.appendIndent();
        cx.append("Issue reported: ");
        cx.appendNewLine();
        cx.appendIndent();
        cx.append("<a href=\"");
        cx.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(CurrentUserResidence.getResident(), issue)));
        cx.append("\">");
        cx.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
        cx.append(": ");
        cx.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
        cx.append("</a>");
        cx.appendNewLine();
      }
    };
    return ContentBuilder.toString(buildFunc, false);
  }

  /**
   * Each entry starts with '\n', so the block can be appended straight after the stack trace. The
   * host line is left out when lookup fails, and any property that is unset or empty is skipped.
   */
  public String getSystemInfo() {
    StringBuilder sb = new StringBuilder();
    try {
      String localhost = InetAddress.getLocalHost().getCanonicalHostName();
      sb.append('\n').append("host: ").append(localhost);
    } catch (UnknownHostException ignored) {
    }
    sb.append('\n').append("build: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
    //system
    String[] props = new String[]{
      "java.version",
      "java.vendor",

      "java.vm.specification.version",
      "java.vm.specification.vendor",
      "java.vm.specification.name",
      "java.vm.version",
      "java.vm.vendor",
      "java.vm.name",

      "java.specification.version",
      "java.specification.vendor",
      "java.specification.name",
      "java.class.version",

      "os.name",
      "os.arch",
      "os.version"
    };
    for (String prop : props) {
      String property = System.getProperty(prop);
      if (StringUtils.isNotEmpty(property)) {
        sb.append('\n').append(prop).append(": ").append(property);
      }
    }
    appendSize(sb, "Max memory: ", Runtime.getRuntime().maxMemory());
    appendSize(sb, "Free memory: ", Runtime.getRuntime().freeMemory());
    appendSize(sb, "Total memory: ", Runtime.getRuntime().totalMemory());
    sb.append('\n').append("Available processors: ").append(Runtime.getRuntime().availableProcessors());
    return sb.toString();
  }

  private void appendSize(StringBuilder sb, final String fieldName, final long fieldValue) {
    // For 1048576 bytes this appends "\nMax memory: 1 MB (1048576 bytes)".
    sb.append('\n').append(fieldName).append(FileUtils.byteCountToDisplaySize(fieldValue)).append(" (").append(fieldValue).append(" bytes)");
  }

  /**
   * The first call creates the instance, and that runs the host lookup once; later calls return
   * the same object.
   */
  public static TrackerBugReporter get() {
    if (instance == null) {
      instance = new TrackerBugReporter();
    }
    return instance;
  }
}
