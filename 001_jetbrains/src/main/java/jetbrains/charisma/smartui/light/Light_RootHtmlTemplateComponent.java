/*
 * Renders a lightweight, paged list of the issues the current user is permitted to see. The "p"
 * offset is set up in initTemplateParameters, which converts the request's "p" action parameter to
 * an int. Before rendering, the handler built in initEventHandlers uses that offset to store one
 * page of issues in the permittedIssues field. renderTemplate then reads that field to write a
 * table with two rows per issue, followed by next and previous links that reload the same "Light"
 * template with a shifted offset. doHasAccess gates the page on the READ_ISSUE permission, and
 * fillLayoutParameters supplies the page title and the body class.
 */
package jetbrains.charisma.smartui.light;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Light_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the page computed by the before-render handler, and renderTemplate iterates over it. It
   * stays null until that handler runs.
   */
  private Iterable<Entity> permittedIssues;

  public Light_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Light_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name bind to "Light", the same name the navigation
   * links target.
   */
  public Light_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Light", templateParameters);
  }

  public Light_RootHtmlTemplateComponent() {
    super(null, null, "Light");
  }

  protected void initEventHandlers() {
    // The handler filters every "Issue" entity through the current user's applyPermissions, then
    // skips p entries and takes p + 10 - p entries. For example, with p = 20 it skips 20 and takes
    // 10, giving the 21st to 30th permitted issues. The value "p" is unboxed, so it must be
    // present as an Integer.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // page of 10 permitted issues starting at offset "p"
        permittedIssues = QueryOperations.take(QueryOperations.skip((((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident()), (Integer) getTemplateParameters().get("p")), ((Integer) getTemplateParameters().get("p")) + 10 - (Integer) getTemplateParameters().get("p"));
      }
    };
  }

  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The layout receives the application name from centralManager as "title", and "lightWeight"
    // as "bodyClassName".
    MapSequence.fromMap(templateParameters).put("title", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    MapSequence.fromMap(templateParameters).put("bodyClassName", "lightWeight");
  }

  public boolean doHasAccess(final TBuilderContext builderContext) {
    // The page is available only to a current user who holds Permission.READ_ISSUE.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An empty page renders nothing at all, including the navigation links, so paging past the
    // last issue leaves a blank body.
    if (!(QueryOperations.isEmpty(permittedIssues))) {
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each issue produces two table rows. The first holds the ID and the summary, and the second
      // holds the description across both columns.
      for (Entity issue : permittedIssues) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h1>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link points at the "Issue" template with an "issueId" query parameter converted by
        // typeConvertManager. The ID is HTML-escaped both in the attribute and in the link text.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h1>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h1>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The summary cell links to the same issue URL as the ID cell, so either cell opens the
        // issue.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\">");
        // The summary is read as a String primitive property and escaped before it is written.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h1>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td colspan=\"2\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The description is shown as plain text with wiki markup removed. It is built in a
        // separate content buffer; the remove-markup processor already escapes the text, so the
        // resulting string is appended as is.
        builderContext.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            // The processor is set up with this issue for issue links and attribute filtering.
            // Exceptions are expanded unless the current user's profile has exceptionsCollapsed
            // set.
            builderContext.append(((CharismaWikiProcessorRemoveMarkup) CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).setCharismaWikiProcessor_exceptionsExpanded(!(((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)))).setIssueLinkissue(issue).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue)).processSafe(builderContext));
            builderContext.appendNewLine();
          }
        }, false));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // A horizontal rule closes each issue's description row and visually separates consecutive
        // issues.
        builderContext.append("<hr/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"jt-player-item\"");
      builderContext.append(" href=\"");
      // The next link is rendered whenever the current page is non-empty and points to offset p +
      // 10. For example, p = 20 links to p = 30. It targets the "Light" template again, so the
      // offset is parsed anew by initTemplateParameters.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter[]{new QueryParameter("p", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) + 10, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Light.Next_10_issues", builderContext, new Object[0]);
      builderContext.append("&raquo;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // The previous link appears only when p is greater than 0. Math.max clamps its target at 0,
      // so p = 5 links to 0 and p = 30 links to 20.
      if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) > 0) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"jt-player-item\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter[]{new QueryParameter("p", ((Integer) Math.max(0, (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p") - 10)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("&laquo;");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Light._Previous_10_issues", builderContext, new Object[0]);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    // When the component runs under an action controller, its parameters come from the request,
    // not from the caller.
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap();
      // The string action parameter "p" is converted to an int by typeConvertManager. This is the
      // only place "p" is given a numeric type, and every later read casts it to Integer.
      MapSequence.fromMap(rootMap).put("p", ((Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), int.class.getName())));
      return rootMap;
    }
    // Without an action controller, the parameters come from TemplateComponent's default behavior.
    return super.initTemplateParameters();
  }
}
