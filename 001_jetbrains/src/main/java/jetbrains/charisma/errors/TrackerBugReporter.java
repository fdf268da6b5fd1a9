/*
 * Reports a throwable as an issue in the JT project, sending it to a remote tracker over HTTP or
 * creating it directly in the local entity store. postException builds the summary and description
 * and chooses the path with isLocalReport. It wraps every outcome in a ReportStatus that carries a
 * success flag and a localized message. On success, getMessage or getLocalMessage renders that
 * message as HTML with a link to the new issue. getSystemInfo separately gathers host, version,
 * JVM, OS and memory details into a text block. Callers obtain the shared reporter through get(),
 * and its host check runs only once, in the constructor.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TrackerBugReporter {
    /**
     * The canonical host name of this machine must equal this value exactly before local reporting
     * is even considered.
     */
    private static final String PRIMARY_HOST = "primary.example";
    public static final String LOGIN = "<login>";
    public static final String PASSWORD = "<password>";
    /**
     * Used both as the "project" form field on the remote path and as the lookup key for the local
     * project.
     */
    private static final String PROJECT_SHORT_NAME = "JT";

    /**
     * Sent as the "type" field only on the remote path; the local path sets the type through
     * IssueTypeService.
     */
    private static final String REPORTED_ISSUE_TYPE = "Exception";

    /**
     * Created by get() on its first call and shared by all later callers.
     */
    private static TrackerBugReporter instance;

    protected static Log log = LogFactory.getLog(TrackerBugReporter.class);

    /**
     * With flags 0, '.' does not cross newlines, so find() matches on the first line that holds an
     * id="..." attribute. The greedy leading .* makes it capture the last such value on that line;
     * for example, a line containing id="JT-42" yields JT-42.
     */
    private static Pattern ISSUE_ID_PATTERN = Pattern.compile(".*id=\"([^\"]+)\".*", 0);
    /**
     * Fixed at construction and left false if the local host cannot be resolved.
     */
    private boolean reportIsLocal = false;

    private TrackerBugReporter() {
        try {
            // True only on an exact match; any other host name, or a failed lookup, keeps
            // reporting remote.
            reportIsLocal = safeEquals(InetAddress.getLocalHost().getCanonicalHostName(), PRIMARY_HOST);
        } catch (UnknownHostException ignored) {
            // ignored if local host cannot be resolved
        }
    }

    /**
     * Failures caught while reporting (network, store, response parsing) come back as an
     * unsuccessful status rather than an exception. A null throwable gives a "nothing to report"
     * status, but the summary and description are still built before that null check.
     */
    public ReportStatus postException(Throwable throwable, String description) {
        ReportStatus status;
        String summary = ExceptionUtil.getMessage(throwable);
        // The stack trace comes first, and the caller's text follows it after a newline.
        description = ExceptionUtil.stackTraceToString(throwable) + '\n' + description;
        if (throwable != null) {
            try {
                if (!isLocalReport()) {
                    HttpClient client = new HttpClient();
                    PostMethod loginMethod = new PostMethod("https://tracker.example/rest/user/login");
                    loginMethod.setParameter("login", LOGIN);
                    loginMethod.setParameter("password", PASSWORD);
                    // The same client is reused for the issue post so that cookies set by the
                    // login response go with it.
                    client.executeMethod(loginMethod);

                    PostMethod postIssueMethod = new PostMethod("https://tracker.example/rest/issue");
                    // The explicit charset makes non-ASCII text in the summary and description
                    // travel as UTF-8 form data.
                    postIssueMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    postIssueMethod.setParameter("project", PROJECT_SHORT_NAME);
                    postIssueMethod.setParameter("summary", summary);
                    postIssueMethod.setParameter("description", description);
                    postIssueMethod.setParameter("type", REPORTED_ISSUE_TYPE);
                    postIssueMethod.setParameter("affectsVersions", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());

                    int returnCode = client.executeMethod(postIssueMethod);
                    // Any 2xx code counts as accepted; every other code is logged and reported as
                    // a failure.
                    if (200 <= returnCode && returnCode < 300) {
                        String response = postIssueMethod.getResponseBodyAsString();
                        // Starts out as a parse failure and is replaced only when ISSUE_ID_PATTERN
                        // finds an id in the body.
                        status = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.Can_t_parse_server_response", new Object[0]));
                        Pattern pattern = ISSUE_ID_PATTERN;
                        Matcher matcher = pattern.matcher(response);
                        if (matcher.find()) {
                            status = new ReportStatus(true, getMessage(matcher.group(1)));
                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error("Error sending exception with answer code: " + returnCode);
                        }
                        status = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue", new Object[0]));
                    }
                } else {
                    // The project is looked up again here; if it is missing, the thrown
                    // RuntimeException is caught below and becomes a "can't report" status.
                    Entity project = ProjectImpl.findProject(PROJECT_SHORT_NAME);
                    if (EntityOperations.equals(project, null)) {
                        throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.No_such_project_{0}", new Object[]{PROJECT_SHORT_NAME}));
                    }
                    Entity issue = IssueImpl.constructor(CurrentUserResidence.getResident(), project);
                    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
                    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
                    // Marks the new issue as an exception-type issue; this is the local
                    // counterpart of REPORTED_ISSUE_TYPE.
                    IssueTypeService.setException(issue);

                    // post changes immediately
                    DnqUtils.getCurrentTransientSession().flush();
                    status = new ReportStatus(true, getLocalMessage(issue));
                }
            } catch (RuntimeException e) {
                // Only a RuntimeException whose cause is a socket timeout gets the "server too
                // slow" message; all other runtime failures get the generic one.
                if (e.getCause() instanceof SocketTimeoutException) {
                    if (log.isErrorEnabled()) {
                        log.error("Request timed out", e);
                    }
                    status = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.Server_responds_too_slow", new Object[0]));
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("Can't report", e);
                    }
                    status = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue", new Object[0]));
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Can't report", e);
                }
                status = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue", new Object[0]));
            }
        } else {
            status = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.Nothing_to_report", new Object[0]));
        }
        return status;
    }

    /**
     * Immutable result of postException; the message may hold HTML when the report succeeded.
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
     * Local reporting needs three things: the host matched at construction, the JT project exists,
     * and the current user has CREATE_ISSUE permission in it. The last two are checked on every
     * call, so they follow the current user and the current data.
     */
    public boolean isLocalReport() {
        boolean localReport = false;
        if (reportIsLocal) {
            Entity project = ProjectImpl.findProject(PROJECT_SHORT_NAME);
            localReport = !EntityOperations.equals(project, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, project, CurrentUserResidence.getResident());
        }
        return localReport;
    }

    /**
     * Builds the success text for a remote report. The issue id is HTML-escaped both in the href,
     * under the tracker's issue/ path, and in the link text.
     */
    private String getMessage(final String issueId) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TrackerBugReporter.Thank_you_for_your_help_Issue_{issue_id}_was_reported", builderContext, new Object[]{(_FunctionTypes._void_P1_E0<TBuilderContext>) new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    @Override
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.append("<a href=\"");
                        builderContext.append(HtmlStringUtil.html("http://tracker.example/"));
                        builderContext.append("issue/");
                        builderContext.append(HtmlStringUtil.html(issueId));
                        builderContext.append("\">");
                        builderContext.append(HtmlStringUtil.html(issueId));
                        builderContext.append("</a>");
                    }
                }});
                builderContext.appendNewLine();
            }
        }, false);
    }

    /**
     * Builds the success text for a local report, linking to the issue's URL with its id and
     * summary as the link text. It reads the issue after postException has flushed the session.
     */
    private String getLocalMessage(final Entity issue) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TrackerBugReporter.Issue_reported_{issue_id_and_summary}", builderContext, new Object[]{(_FunctionTypes._void_P1_E0<TBuilderContext>) new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    @Override
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.append("<a href=\"");
                        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(CurrentUserResidence.getResident(), issue)));
                        builderContext.append("\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TrackerBugReporter.{issue_id}_{issue_summary}", builderContext, new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)});
                        builderContext.append("</a>");
                    }
                }});
                builderContext.appendNewLine();
            }
        }, false);
    }

    /**
     * Every entry starts with a newline, so a non-empty result also begins with one. The host line
     * is left out if the host cannot be resolved, and system properties that are unset or empty
     * are skipped. thrownAt is printed in the default time zone using the English full date-time
     * format.
     */
    public String getSystemInfo(Long thrownAt) {
        StringBuilder result = new StringBuilder();
        String hostName = null;
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
            result.append('\n').append("host: ").append(hostName);
        } catch (UnknownHostException ignored) {
            // ignored if local host cannot be resolved
        }
        try {
            // Catching Throwable means a missing bean or a failed cast only drops the base-url
            // line and is logged.
            Entity notificationsConfig = (Entity) ServiceLocator.getBean("notificationsConfig");
            String baseUrl = (String) PrimitiveAssociationSemantics.get(notificationsConfig, "baseUrl", String.class, null);
            result.append('\n').append("base url: ").append(baseUrl);
        } catch (Throwable e) {
            if (log.isErrorEnabled()) {
                log.error("Can't get base url", e);
            }
        }
        result.append('\n').append("version: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
        result.append('\n').append("build: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());

        String[] props = {"java.version", "java.vendor", "java.vm.specification.version", "java.vm.specification.vendor", "java.vm.specification.name", "java.vm.version", "java.vm.vendor", "java.vm.name", "java.specification.version", "java.specification.vendor", "java.specification.name", "java.class.version", "os.name", "os.arch", "os.version"};
        for (String propName : props) {
            String propValue = System.getProperty(propName);
            if (propValue != null && propValue.length() > 0) {
                result.append('\n').append(propName).append(": ").append(propValue);
            }
        }

        // Max, free and total memory come from the Runtime at the moment of the call.
        appendSize(result, "Max memory: ", Runtime.getRuntime().maxMemory());
        appendSize(result, "Free memory: ", Runtime.getRuntime().freeMemory());
        appendSize(result, "Total memory: ", Runtime.getRuntime().totalMemory());
        result.append('\n').append("Available processors: ").append(Runtime.getRuntime().availableProcessors());
        result.append('\n').append("Thrown at: ").append(DateTimeOperations.print(DateTimeOperations.convert(thrownAt, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH));

        return result.toString();
    }

    /**
     * Writes a readable size followed by the exact byte count; for example, 1048576 becomes "1 MB
     * (1048576 bytes)".
     */
    private void appendSize(StringBuilder result, String fieldName, long fieldValue) {
        result.append('\n').append(fieldName).append(FileUtils.byteCountToDisplaySize(fieldValue)).append(" (").append(fieldValue).append(" bytes)");
    }

    /**
     * Creates the reporter on first use and returns that same instance afterwards, so the host
     * check result lasts for the instance's lifetime.
     */
    public static TrackerBugReporter get() {
        if (instance == null) {
            instance = new TrackerBugReporter();
        }
        return instance;
    }

    /**
     * Null-safe equality in which two nulls are equal and a null compared with a non-null value is
     * not.
     */
    private static boolean safeEquals(Object obj1, Object obj2) {
        return (obj1 != null) ? obj1.equals(obj2) : obj1 == obj2;
    }

}
