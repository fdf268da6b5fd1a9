/*
 * Renders one list item among a user profile's predefined searches: an issue counter followed by a
 * link to the Issues page filtered by the "query" parameter. The counter comes from countIssues,
 * which picks the issue set through getSecuredIssues and may run it under the profile owner's
 * identity. All inputs arrive as the "user", "query", "name", "title" and optional "project"
 * template parameters, and no state is kept between renders.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PredefinedSearch_HtmlTemplateComponent extends TemplateComponent {
  public PredefinedSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PredefinedSearch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no name use "PredefinedSearch" as the template name.
   */
  public PredefinedSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PredefinedSearch", templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent() {
    super(null, null, "PredefinedSearch");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<li id=\"");
    // The list item id is produced by checkId from the "predefinedSearch" prefix and the query
    // string.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("predefinedSearch", new Object[]{((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("query"))})));
    builderContext.append("\" class=\"vert-list-item vert-list-item_profile\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"vert-list-item-counter\" title=\"");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PredefinedSearch.Number_of_issues", builderContext, new Object[0]);
    builderContext.append("\">");
    // The counter text is taken from the current component cast to this class, so the count is
    // computed again on every render.
    builderContext.append(HtmlStringUtil.html(((PredefinedSearch_HtmlTemplateComponent) builderContext
        .getCurrentTemplateComponent())
        .countIssues()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"vert-list-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn and p0 attributes carry the reference path of "savedQueryLink" and the query turned
    // into text by the type convert manager.
    builderContext.append(builderContext
        .getCurrentTemplateComponent()
        .getRefPath("savedQueryLink"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("query")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext
        .getCurrentTemplateComponent()
        .getFullLabeledInputName("savedQueryLink"), ((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("query"))})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // A missing title renders as an empty title attribute.
    builderContext.append(HtmlStringUtil.html(((((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("title")) != null)) ? (((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("title"))) : ""));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list-value\"");
    builderContext.append(" href=\"");
    // The link points at the Issues template with the query passed as the q parameter, converted
    // through the type convert manager.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", (((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("query"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // The visible link text is the "name" parameter, passed through HtmlStringUtil.html like every
    // other inserted value.
    builderContext.append(HtmlStringUtil.html((((String) builderContext
        .getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("name")))));

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  public String countIssues() {
    Entity me = (Entity) this.getTemplateParameters().get("user");
    // count as the profile owner when another user may read that profile
    boolean switchUser = !(EntityOperations.equals(CurrentUserResidence.getResident(), me)) && ((UserProfileImpl) DnqUtils.getPersistentClassInstance(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getUserProfile(me), "UserProfile")).isAccessible(Operation.READ, CurrentUserResidence.getResident(), ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getUserProfile(me));
    Iterable<Entity> issues;
    if (switchUser) {
      // The temporary principal is unset in finally, so the viewer's identity comes back even when
      // the query throws.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(me);
        issues = this.getSecuredIssues(me);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      issues = this.getSecuredIssues(me);
    }
    // The result is the decimal string of QueryOperations.roughSize over the chosen issues, for
    // example "12".
    return Integer.toString(QueryOperations.roughSize(issues));
  }

  /**
   * With a "project" parameter the count covers that project's Issue entities, passed through
   * applyGroupPermissions for the user and then excludeDraftsAndDeleted, and "query" is not used.
   * Without a project the "query" text goes to RequestBuilder with the user as me and secure()
   * applied before its issues are taken.
   */
  private Iterable<Entity> getSecuredIssues(Entity me) {
    Entity project = ((Entity) (this.getTemplateParameters().get("project")));
    if (!(EntityOperations.equals(project, null))) {
      return IssueImpl.excludeDraftsAndDeleted(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyGroupPermissions(QueryOperations.query(null, "Issue", new LinkEqual("project", project)), me));
    } else {
      return new RequestBuilder((String) this.getTemplateParameters().get("query"), null).me(me).secure().issues();
    }
  }
}
