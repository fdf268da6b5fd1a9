/*
 * Builds an HTML release-notes page for a search query, optionally limited to a project the
 * current user can read issues in. calculate resolves the project, parses the query through
 * FilterData, fetches the matching issues, filters them by the user's permissions and groups them
 * by issue type through TypeCategoryFilter. It then streams the HTML straight to the servlet
 * response. export wraps that work in a ResponseAction that sets the response headers and opens a
 * transient store session when the thread has none, so calculate always runs inside a session. All
 * fields except css, projectKey, query and owner are filled in only by calculate.
 */
package jetbrains.charisma.smartui.releaseNotes;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.TypeCategoryFilter;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class _ReleaseNotesCalculator {
  /**
   * Passed as the result limit to both FilterData and TypeCategoryFilter; being the largest int,
   * it lets every matching issue through.
   */
  private static final int MAX_SHOW = Integer.MAX_VALUE;

  private String projectKey;
  private String query;

  /**
   * Set by calculate. Every place that renders the project name first checks for null and leaves
   * the name out when it is null.
   */
  private Entity projectFilter;
  private Entity owner;

  private FilterData filterData;
  private ParseResult parseResult;

  /**
   * The query result after UserImpl.applyPermissions has removed the issues the owner may not see;
   * only this decides whether the "not found" page is shown.
   */
  private Iterable<Entity> unsortedIssues;
  /**
   * The raw query result; each type group is built by intersecting this set with the group's
   * issues.
   */
  private Iterable<Entity> unsecuredIssues;

  /**
   * Filled only when the permission-filtered result is non-empty, so getParams returns null before
   * calculate or when nothing was found.
   */
  private Set<FilterParam> typeParams;

  /**
   * Inline style block that calculate copies verbatim into the page head.
   */
  public String css;

  public _ReleaseNotesCalculator(String projectKey, String query) {
    css = "<style type='text/css'>" +
        "body{\n" +
        "font-family:arial,tahoma,verdana,sans-serif;" +
        "font-size: 90%;" +
        "padding:10px" +
        "}" +
        "ul{" +
        "padding-left:15px" +
        "}" +
        "li{" +
        "color:#d4d5d6;" +
        "list-style-position:outside;" +
        "padding-left:0;" +
        "padding-bottom:0.3em" +
        "}" +
        "h1{" +
        "font-size:170%;" +
        "padding:0" +
        "}" +
        "h2{" +
        "font-size:130%;" +
        "border-bottom:1px solid #d4d5d6" +
        "}" +
        "p{" +
        "margin:0;" +
        "background-color:#f1f1f1;" +
        "font-size:90%" +
        "}" +
        "a{" +
        "color:#084b96}," +
        "a:hover{" +
        "color:#0066CC" +
        "}" +
        ".query{" +
        "font-family:monospace;" +
        "margin:0;" +
        "font-weight:bold;" +
        "font-size:140%" +
        "}" +
        "span{" +
        "color:black" +
        "}" +
        "</style>";
    this.projectKey = projectKey;
    this.query = query;
    // The user is captured when the object is built, not when calculate runs, so the same user
    // drives the project lookup, the query and the permission filter.
    owner = CurrentUserResidence.getResident();
  }

  public void calculate(HttpServletResponse res) throws IOException {
    Context context = new Context();

    // The project is looked up with the READ_ISSUE permission.
    projectFilter = ProjectImpl.findProjectSecured(projectKey, PermissionImpl.READ_ISSUE.get());
    filterData = new FilterData(this.projectFilter, this.query, owner, MAX_SHOW);
    parseResult = filterData.getFilter();
    context.setProject(projectFilter);

    unsecuredIssues = parseResult.getIssues(context, owner);
    // The owner entity is wrapped in its UserImpl persistent class so that its permission rules
    // can be applied to the raw results.
    unsortedIssues = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).applyPermissions(unsecuredIssues, owner);

    boolean notFound;
    // Type groups are computed only for a non-empty result; otherwise the page shows just a "No
    // issues found!" heading.
    if (!QueryOperations.isEmpty(unsortedIssues)) {
      typeParams = TypeCategoryFilter.createFilterParams(unsortedIssues, projectFilter, owner, parseResult, MAX_SHOW, false).getFoundParams();
      notFound = false;
    } else {
      notFound = true;
    }

    // UTF-8 here matches the charset that export sets on the response; closing this writer at the
    // end also closes the response stream.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"));
    pw.append("<html>\n" +
        "<head>\n\n");
    // The query is HTML-escaped before output; a null query is shown as a fixed placeholder
    // instead.
    pw.append("<title>").append("Release notes for query [").append(query == null ? "<empty>" : HtmlStringUtil.html(query));
    if (EntityOperations.equals(projectFilter, null)) {
      pw.append("]");
    } else {
      pw.append("] in project ").append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(projectFilter, "name", String.class, "<undefined>")));
    }
    pw.append("</title>\n");
    pw.append(css);
    pw.append("</head>\n");
    if (notFound) {
      pw.append("<h1>").append("No issues found!").append("</h1>\n");
    } else {
      {
        pw.append("<h1>").append("Release Notes").append("</h1>\n");
        pw.append("<p>Query: <span class='query'>").append(query == null ? "<empty>" : HtmlStringUtil.html(query));
        if (!EntityOperations.equals(this.projectFilter, null)) {
          pw.append("</span> in project <span class='query'>").append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(projectFilter, "name", String.class, "<undefined>"))).append("</span>\n");
        }
        pw.append("</span></p>");
      }
      // Each type parameter becomes one h2 section holding a bullet list of its issues, in the
      // set's iteration order.
      for (FilterParam param : SetSequence.fromSet(typeParams)) {
        pw.append("<h2>").append(HtmlStringUtil.html(param.getDisplayName())).append("</h2>\n");
        pw.append("<ul>\n");
        // For example, if the query matched issues A, B and C and this type covers B, C and D, the
        // section lists B and C.
        Iterable<Entity> foundIssues = QueryOperations.intersect(unsecuredIssues, param.getIntersectedIssues());
        for (Entity issue : Sequence.fromIterable(foundIssues)) {
          pw.append("<li>\n");
          // The link points to the Issue template with the issue id passed as the issueId
          // parameter, converted through the shared typeConvertManager bean.
          pw.append("<a href=\"").append(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))).append("\">");
          pw.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
          pw.append("</a><span> &mdash; ");
          // A missing summary falls back to null, which is handed to the HTML escaper.
          pw.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
          pw.append("</span>\n</li>\n");
        }
        pw.append("</ul>");
        // Flushing after each group sends the page to the client section by section instead of all
        // at once.
        pw.flush();
      }
    }
    pw.append("</html>").close();
  }

  public Set<FilterParam> getParams() {
    return typeParams;
  }

  /**
   * The returned action does nothing until the framework calls doAction with the live response.
   */
  public static ResponseAction export(final String projectKey, final String query) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse res) throws IOException {
        // The calculator opens and ends a session only when the thread had none; in that case it
        // alone commits or aborts, and an outer session is left to its owner.
        final boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
        final TransientStoreSession transientSession = DnqUtils.beginTransientSession("doAction_0");
        try {
          // The headers are set before calculate opens the output stream, because headers cannot
          // change once body bytes are written.
          res.setContentType("text/html");
          res.setCharacterEncoding("UTF-8");
          CacheControlUtil.setNonCacheableHeaders(res);
          new _ReleaseNotesCalculator(projectKey, query).calculate(res);
        } catch (Throwable ex) {
          if (ownSession) {
            TransientStoreUtil.abort(ex, transientSession);
          }
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        } finally {
          if (ownSession) {
            TransientStoreUtil.commit(transientSession);
          }
        }
      }
    };
  }
}
