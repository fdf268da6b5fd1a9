/*
 * Renders a printable HTML page of the issues that a search query matches, scoped by a project
 * key, and writes it straight to a servlet response. export wraps the work in a ResponseAction
 * that sets UTF-8 HTML and non-cacheable headers, opens a transient store session, then builds a
 * controller and runs calculate. calculate resolves the project, parses the query through
 * FilterData into a ParseResult, fetches the issues and narrows them with the owner's permissions.
 * It then groups them by TypeCategoryFilter parameters and writes one container of issue tables
 * per group. The instance fields carry these intermediate results from one step of calculate to
 * the next, so getParams only has a value after calculate has run.
 */
package jetbrains.charisma.smartui.printIssueList;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

/**
 * Holds the state of one request; export creates a new instance per call, so nothing here is
 * shared between requests.
 */
public class __PrintIssueList {

    /**
     * Passed as the limit to both FilterData and TypeCategoryFilter.createFilterParams, so this
     * class sets no cap below Integer.MAX_VALUE on how many issues or groups are printed.
     */
    private static final int MAX_SHOW = Integer.MAX_VALUE;

    private String query;
    private String projectKey;
    /**
     * Result of looking up projectKey with the READ_ISSUE permission. The title code compares it
     * with null and then drops the project name, so a null here still yields a page.
     */
    private Entity projectFilter;
    /**
     * Taken from CurrentUserResidence when the object is built. It is used both to run the query
     * and as the user whose permissions filter the results.
     */
    private Entity owner;

    private FilterData filterData;
    private ParseResult parseResult;
    /**
     * Issues after applyPermissions; this is the set that is grouped and printed, despite the
     * name.
     */
    private Iterable<Entity> unsortedIssues;
    /**
     * Raw query result before permission filtering; it is only used as the input to
     * applyPermissions.
     */
    private Iterable<Entity> unsecuredIssues;
    /**
     * Groups found among the permitted issues. It stays null when no issue survives filtering, and
     * its iteration order decides the order of groups on the page.
     */
    private Set<FilterParam> typeParams;

    /**
     * Only stores the inputs and captures the owner; the project lookup, query parsing and
     * database reads are all deferred to calculate.
     */
    public __PrintIssueList(String projectKey, String query) {
        this.projectKey = projectKey;
        this.query = query;
        this.owner = CurrentUserResidence.getResident();
    }

    /**
     * Returns null before calculate runs, and also afterwards if no permitted issue matched.
     */
    public Set<FilterParam> getParams() {
        return typeParams;
    }

    /**
     * Does the lookups and writes the whole HTML document in one pass. IOException can only escape
     * from getOutputStream or the UTF-8 writer setup, because PrintWriter write methods do not
     * throw it.
     */
    public void calculate(HttpServletResponse res) throws IOException {
        // The context is given the project so that ParseResult.getIssues can see the project scope
        // along with the query.
        Context context = new Context();
        this.projectFilter = ProjectImpl.findProjectSecured(projectKey,PermissionImpl.READ_ISSUE.get());
        // The query text, project and owner all go into FilterData; the parsed filter it produces
        // drives the issue search below.
        filterData = new FilterData(projectFilter, query, owner, MAX_SHOW);
        parseResult = filterData.getFilter();
        context.setProject(this.projectFilter);

        unsecuredIssues = parseResult.getIssues(context, owner);
        // applyPermissions is called on the User persistent class instance for owner, with owner
        // also passed as the user to check. Only the issues it returns are printed.
        unsortedIssues = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).applyPermissions(unsecuredIssues, this.owner);
        // notFound stays true when the permitted set is empty. In that case grouping is skipped
        // entirely, typeParams stays null, and the body prints only the no-issues heading.
        boolean notFound = true;
        if (!QueryOperations.isEmpty(unsortedIssues)) {
            // getFoundParams gives the groups actually present among the permitted issues; the
            // same owner, project and ParseResult used for the search are passed again.
            typeParams = TypeCategoryFilter.createFilterParams(unsortedIssues, projectFilter, owner, parseResult, MAX_SHOW, false).getFoundParams();
            notFound = false;
        }


        // The writer encodes as UTF-8 to match the character encoding that export sets on the
        // response, so the header and the bytes agree.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"));
        pw.append("<html>\n").append("<head>\n\n");

        pw.append("<title>");
        // A null query prints the placeholder text instead. For example, the query #Open in a
        // project whose name is Core gives the title Print Issue List for query [#Open] in project
        // Core.
        pw.append("Print Issue List for query [").append(this.query != null ? HtmlStringUtil.html(this.query) : "<empty>");
        // When there is no project the bracket simply closes; otherwise the project name attribute
        // is appended, with <undefined> as the fallback passed to the getter.
        if (EntityOperations.equals(projectFilter, null)) {
            pw.append("]");
        } else pw.append("] in project ").append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(projectFilter
                , "name", String.class, "<undefined>")));
        pw.append("</title>\n");
        // The href is relative, so the browser resolves printIssueList.css against the URL of this
        // page; the inline style block that follows adds further rules.
        pw.append("<link type='text/css' media='all' rel='stylesheet' href='printIssueList.css'/>");
        pw.append("</head>");
        // These rules style the class names that the markup below writes: issueContainer, num,
        // nameAttribute, attributes, issueDescription, issueDescriptoinTable, issueText and
        // description. Renaming a class in either place breaks the styling.
        pw.append("<style type='text/css'>\n" +
                "  \n" +
                ".issueContainer { \n" +
                "  margin-top: -1px; \n" +
                "  padding: 6px  .5em  10px  .3em; \n" +
                "  font-family: arial,tahoma,verdana,sans-serif; \n" +
                "} \n" +
                "\n" +
                ".issueContainer table { \n" +
                "  margin: 0  0  0.2em  0; \n" +
                "  padding: 0; \n" +
                "  width: 100%; \n" +
                "  border-spacing: 0; \n" +
                "  border-collapse: collapse; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer table td { \n" +
                "  padding: 10px; \n" +
                "  text-align: left; \n" +
                "  vertical-align: top; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer table td table td { \n" +
                "  padding: 7px 2px 0;\n" +
                "  background: #F0F1F2;\n" +
                "  text-align: left; \n" +
                "  vertical-align: middle; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer table td table td.nameAttribute { \n" +
                "  background: none;\n" +
                "} \n" +
                "  \n" +
                "  \n" +
                ".issueContainer table td.num { \n" +
                "  width: 20%; \n" +
                "  white-space: nowrap; \n" +
                "} \n" +
                ".issueContainer table td.issueDescription table.issueDescriptoinTable { \n" +
                "  table-layout: fixed; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer table td .issueText { \n" +
                "  padding-right: 30px; \n" +
                "  padding-bottom: 0.1em; \n" +
                "  overflow: hidden; \n" +
                "  position: relative; \n" +
                "  *position: static; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.expand table td .issueText { \n" +
                "  overflow: visible; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer span.attachment { \n" +
                "  margin: 0  0.3em  0  0; \n" +
                "  padding: .3em  .6em; \n" +
                "  background: #ccc; \n" +
                "} \n" +
                "\n" +
                ".name { \n" +
                "  margin: 0  2.6em  0  0; \n" +
                "  padding: 0; \n" +
                "  text-align: right; \n" +
                "  font-size: 85%; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties { \n" +
                "  margin: 0  0  0  -0.3em; \n" +
                "  padding: 0; \n" +
                "  z-index: 1; \n" +
                "  table-layout: fixed; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.new .properties { \n" +
                "  width: 99%; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties td.attributesIco { \n" +
                "  width: 7.8em; \n" +
                "  text-align: right !important; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.new .properties td.attributesIco { \n" +
                "  width: 6.3em; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties td.attributesIco table { \n" +
                "  width: auto; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties .ico { \n" +
                "  width: 2.5em; \n" +
                "  color: #e9f3fd ; \n" +
                "  padding: 0; \n" +
                "  padding-bottom: 0.2em; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties .ico div { \n" +
                "  color: #ffffff ; \n" +
                "  display: block; \n" +
                "  font-size: 85%; \n" +
                "  cursor: pointer; \n" +
                "  border-left: solid  1px  #e8eaec ; \n" +
                "  border: 0; \n" +
                "  padding: 0.25em  0  0.4em; \n" +
                "} \n" +
                "  \n" +
                " \n" +
                ".issueContainer .properties .favorites div { \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties .favorites div.active { \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .properties .voters div { \n" +
                "  text-align: center; \n" +
                "  font-weight: bold; \n" +
                "  text-indent: 0; \n" +
                "  padding-top: 0.3em; \n" +
                "  padding-bottom: 0.55em; \n" +
                "  color: link; \n" +
                "} \n" +
                ".issueContainer td.attributeList { \n" +
                "  padding-left: 0.5em; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer td.attributes { \n" +
                "  padding: 0; \n" +
                "  min-width: 2%; \n" +
                "  max-width: 10%; \n" +
                "  font-size: 85% !important; \n" +
                "  font-family: ,tahoma  ,arial  ,verdana  ,sans-serif;\n" +
                "  text-align:center;\n" +
                "} \n" +
                "  \n" +
                ".issueContainer table.properties td.attributes .attribute { \n" +
                "  overflow: hidden; \n" +
                "  height: 17px; \n" +
                "  position: relative; \n" +
                "  white-space: nowrap; \n" +
                "  border-left: solid  1px  #fff ; \n" +
                "  border-right: solid  1px  #d4d5d6 ; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer table.properties td.attributes .attribute.active { \n" +
                "  border-left: solid  1px  #ccc\n" +
                "} \n" +
                "  \n" +
                ".issueContainer table.properties td.attributes a.inline { \n" +
                "  display: inline; \n" +
                "  white-space: nowrap; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer table.properties td.attributes a.inline:hover { \n" +
                "  border-bottom: solid  1px  link; \n" +
                "} \n" +
                "  \n" +
                "  \n" +
                ".issueContainer table td.date { \n" +
                "  padding-top: 2px; \n" +
                "  padding-right: 2.6em; \n" +
                "  width: 15%; \n" +
                "  font-size: 85%; \n" +
                "  text-align: right !important; \n" +
                "  white-space: nowrap; \n" +
                "  border-left: solid  1px  #ffffff ; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.selected table td.date, .issueContainer.checked table td.date, .issueContainer.create table td.date, .issueContainer.expand table td.date { \n" +
                "  border-left: solid  1px  #e8eaec ; \n" +
                "} \n" +
                "  \n" +
                "a.checkbox { \n" +
                "  margin: 0; \n" +
                "  padding: 0.5em  1.6em  0.5em  0; \n" +
                "  color: #ffffff ; \n" +
                "  font-size: 11px; \n" +
                "} \n" +
                "  \n" +
                "a.checkbox.empty { \n" +
                "  background: uri(classpath: [smartui/img/checkboxEmpty.gif])  no-repeat  0.3em  0.6em; \n" +
                "} \n" +
                "  \n" +
                "a.checkbox.check { \n" +
                "  background: uri(classpath: [smartui/img/checkbox.gif])  no-repeat  0.3em  0.6em; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer h2 { \n" +
                "  margin: 0  0  0.2em  0; \n" +
                "  display: inline; \n" +
                "  font-size: 135%; \n" +
                "  color: #0066cc ; \n" +
                "  line-height: 1.1em; \n" +
                "  font-weight: normal; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer h2 a { \n" +
                "  text-decoration: none; \n" +
                "} \n" +
                "  \n" +
                ".oneLine .issueContainer h2 { \n" +
                "  font-size: 110%; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.resolved h2 a, .issueContainer.resolved h2, .issueContainer .attributeList .resolved a { \n" +
                "  color: #676e75 ; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.resolved h2 a:hover { \n" +
                "  color: #8a929b ; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.resolved td.num h2 a, .issueContainer.resolved td.num h2 { \n" +
                "  text-decoration: line-through; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.resolved h2 a span.num { \n" +
                "  text-decoration: line-through; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer.edit h2 { \n" +
                "  color: #333333 ; \n" +
                "} \n" +
                "  \n" +
                ".issuePage .issueContainer h2 { \n" +
                "  margin: 0  0  0.2em  0; \n" +
                "  color: #202020 ; \n" +
                "  font-size: 170%; \n" +
                "  display: block; \n" +
                "} \n" +
                "  \n" +
                ".issuePage .issueContainer.resolved td h2 { \n" +
                "  color: #676e75 ; \n" +
                "} \n" +
                "  \n" +
                ".issueContainer .description { \n" +
                "  margin: 0; \n" +
                "  display: inline; \n" +
                "  line-height: 1.4em; \n" +
                "} \n" +
                ".issuePage .issueContainer .description { \n" +
                "  margin-top: 1em; \n" +
                "  margin-bottom: 2em; \n" +
                "  font-size: 110%; \n" +
                "  line-height: 1.3em; \n" +
                "} \n" +
                "</style>");

        pw.append("<body>\n");
        // This test must come before the loop, because typeParams is null whenever notFound is
        // true.
        if (notFound) {
            pw.append("<h1>No issues found!</h1>\n");
        } else
            for (FilterParam param : SetSequence.fromSet(typeParams)) {
                // Each group shows the issues that are in both the permitted set and the group's
                // own issue set. An issue that belongs to several groups' sets is therefore
                // printed once under each of them.
                Iterable<Entity> foundIssues = QueryOperations.intersect(unsortedIssues, param.getIntersectedIssues());
                pw.append("<div class='issueContainer'>\n");
                // Each issue becomes a two-column bordered table. The left cell holds the id link
                // and the attribute rows; the right cell holds the summary and the description.
                for (Entity e : Sequence.fromIterable(foundIssues)) {

                    pw.append("<table border='1'>\n");
                    pw.append("<tr>\n");
                    pw.append("<td class='num'>\n");
                    pw.append("<h2>\n");
                    // The href comes from the Issue HTML template, with an issueId query parameter
                    // holding the issue id converted by the typeConvertManager bean.
                    pw.append("<a href=\"")
                            .append(UrlUtil.getHtmlTemplateUri("Issue", "issueId"
                                    , new QueryParameter("issueId"
                                    , ((IssueImpl) DnqUtils.getPersistentClassInstance(e, "Issue")).getId(e)
                                    , (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
                    pw.append("\">");
                    // The same id read through IssueImpl.getId is used as the link text, passed
                    // through HtmlStringUtil.html like every other value printed on the page.
                    pw.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(e, "Issue")).getId(e)));
                    pw.append("</a>");
                    pw.append("</h2>");
                    pw.append("<table class='attributes'>\n");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Priority");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute'>\n");
                    // Priority passes <no priority> as the fallback to
                    // PrimitiveAssociationSemantics.get. Subsystem does the same with <no
                    // subsystem>, while Type and State pass null.
                    pw.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "priority"), "name", String.class, "<no priority>")));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Type");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    pw.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "type"), "name", String.class, null)));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("State");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    pw.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "state"), "name", String.class, null)));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Assignee");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    // fullName is read first and used whenever it is non-null; otherwise login is
                    // read, with <no user> as its fallback. The assignee link is fetched again for
                    // each of these reads.
                    pw.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "assignee"), "fullName", String.class, null)) != null ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "assignee"), "fullName", String.class, null) : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "assignee"), "login", String.class, "<no user>")));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Subsystem");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    pw.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "subsystem"), "name", String.class, "<no subsystem>")));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Affected versions");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    // Affected versions, fixed versions and the fixed-build title are each
                    // produced as a single string by IssueImpl helpers on the issue entity.
                    pw.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(e, "Issue")).getAffectedVersionsAsString(e)));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Fixed in");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    pw.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(e, "Issue")).getFixedVersionsAsString(e)));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("<tr>\n");
                    pw.append("<td class='nameAttribute'>\n");
                    pw.append("Fixed in build");
                    pw.append("</td>");
                    pw.append("<td>\n");
                    pw.append("<div class='attribute dark'>\n");
                    pw.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(e, "Issue")).getFixedBuildTitle(e)));
                    pw.append("</div>\n");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("</table>");
                    pw.append("</td>");
                    pw.append("<td class='issueDescription'>\n");
                    // The class name issueDescriptoinTable has to be spelled exactly as in the
                    // style block's selector for its table-layout rule to apply.
                    pw.append("<table class='issueDescriptoinTable'>\n" +
                            "<tbody><tr>\n" +
                            "<td>\n" +
                            "<div class='issueText'><h2>\n");
                    // The summary is printed as the heading inside issueText, which the CSS styles
                    // with clipped overflow and right padding.
                    pw.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(e, "summary", String.class, null))));
                    pw.append("</h2>");
                    pw.append("<br/><div class='description'>");
                    // The description is read from a blob attribute as a string rather than as a
                    // plain property, then passed through HtmlStringUtil.html.
                    pw.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(e, "description")));
                    pw.append("</div>");
                    pw.append("</div>\n" +
                            "</td></tr>\n" +
                            "</tbody></table>");
                    pw.append("</td>");
                    pw.append("</tr>");
                    pw.append("</table>");
                }
                pw.append("</div>");
                // Flushing after each group sends that group's markup to the client before the
                // next group's intersection is computed, instead of holding the whole page in the
                // writer's buffer.
                pw.flush();
            }
        pw.append("</body>");
        // Closing the writer also closes the response output stream it wraps, so nothing can be
        // written to this response afterwards.
        pw.append("</html>").close();
    }

    /**
     * Captures projectKey and query in the returned action; no session, header or database work
     * happens until doAction is called.
     */
    public static ResponseAction export(String projectKey, String query) {
        return new ResponseAction() {
            public void doAction(HttpServletResponse resp) throws IOException {
                // Records whether a session was current before beginTransientSession is called.
                // Only when none was current does this method abort or commit it, so an outer
                // session stays under its caller's control.
                boolean newTransternalSession = DnqUtils.getCurrentTransientSession() == null;
                TransientStoreSession startedSession = DnqUtils.beginTransientSession("doAction_" + 0);
                try {
                    // Content type, encoding and no-cache headers are all set before calculate
                    // obtains the output stream, because headers cannot change once the response
                    // has been committed.
                    resp.setContentType("text/html");
                    resp.setCharacterEncoding("UTF-8");
                    CacheControlUtil.setNonCacheableHeaders(resp);
                    // A new controller per call captures the current user at this point, inside
                    // the transient session.
                    __PrintIssueList controller = new __PrintIssueList(projectKey, query);

                    controller.calculate(resp);
                } catch (Throwable exception) {
                    if (newTransternalSession)
                        TransientStoreUtil.abort(exception, startedSession);

                    if (exception instanceof RuntimeException)
                        throw (RuntimeException) exception;
                    else
                        throw new RuntimeException(exception);
                } finally {
                    // The commit applies only to a session that this action opened itself.
                    if (newTransternalSession) {
                        TransientStoreUtil.commit(startedSession);
                    }
                }
            }

        };
    }
}
