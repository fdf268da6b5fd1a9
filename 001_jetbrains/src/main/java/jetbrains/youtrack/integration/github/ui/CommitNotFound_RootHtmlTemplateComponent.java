/*
 * Renders an error page for a commit SHA that was not found in the GitHub repositories linked to
 * an issue's project. The issueId and sha parameters come either from the request action, through
 * initTemplateParameters, or from the map the caller passes in. onEnter turns the issue into its
 * project and stores it in the project field, and renderTemplate reads that field to decide
 * whether to list the project's repositories with links to the commit. If renderTemplate ran
 * without onEnter, project would stay null and the repository list would be left out.
 * initEventHandlers ties the "back" link rendered at the end to a browser history-back response.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommitNotFound_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Project of the issue named by the issueId parameter, set in onEnter; null hides the repository
   * list.
   */
  private Entity project;


  public CommitNotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, componentName, templateParameters);
  }

  public CommitNotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentName) {
    super(null, parentTemplateComponent, componentName);
  }

  public CommitNotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, String componentName, Map<String, Object> templateParameters) {
    super(templateActionController, null, componentName, templateParameters);
  }

  public CommitNotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, componentName, templateParameters);
  }

  /**
   * With no parent or action controller, the component name defaults to "CommitNotFound".
   */
  public CommitNotFound_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommitNotFound", templateParameters);
  }

  public CommitNotFound_RootHtmlTemplateComponent() {
    super(null, null, "CommitNotFound");
  }

  protected void initEventHandlers() {
    // The event name comes from the "back" widget, the same one whose ref path and id
    // renderTemplate writes onto the back link.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(CommitNotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(CommitNotFound_RootHtmlTemplateComponent.this));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext tbuilderContext) {
    // The application name is HTML-escaped before it is passed as the message argument along with
    // the builder context.
    MapSequence.fromMap(layoutParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommitNotFound.{0}_|_Unsupported_Browser", new Object[]{tbuilderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));

    MapSequence.fromMap(layoutParameters).put("rootClass", "errorPage error404");
  }

  protected void onEnter() {
    // Reads issueId from the template parameters, loads the issue by that id and follows its
    // to-one "project" link.
    project = ((Entity) AssociationSemantics.getToOne(IssueImpl.fromId((String) this.getTemplateParameters().get("issueId")), "project"));
  }

  protected void renderTemplate(Map<String, Object> tc, TBuilderContext context) {
    context.appendIndent();
    context.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommitNotFound.No_github_commit_found", context, new Object[0]);
    context.append("</h1>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<p class=\"error-text\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommitNotFound.We_failed_to_find_the_commit_in_any_of_the_repositories_associated_with_the_project", context, new Object[0]);
    context.append("</p>");
    context.appendNewLine();
    // The hint and repository links appear only when a project was found; the heading, explanation
    // and back link always render.
    if (!(EntityOperations.equals(project, null))) {
      context.appendIndent();
      context.append("<p class=\"error-text\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommitNotFound.Don_t_trust_YouTrack_Try_yourself", context, new Object[0]);
      context.append("</p>");
      context.appendNewLine();
      context.appendIndent();
      context.append("<div class=\"error-text\">");
      context.appendNewLine();
      context.increaseIndent();
      // Selects every GithubRepo entity whose "project" link equals this project; with no such
      // repository the wrapping div is still written, but empty.
      for (Entity repo : QueryOperations.query((Iterable) null, "GithubRepo", new LinkEqual("project", project))) {
        context.appendIndent();
        context.append("<div>");
        context.appendNewLine();
        context.increaseIndent();
        {
          context.appendIndent();
          context.append("<a href=\"");
          // The repository builds the commit URL from the sha parameter of the current template
          // component, and the result is HTML-escaped because it goes into an attribute.
          context.append(HtmlStringUtil.html(((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getUrlString((String) context.getCurrentTemplateComponent().getTemplateParameters().get("sha"), repo)));
          context.append("\">");
          // The link text is the repository's full name, escaped as well.
          context.append(HtmlStringUtil.html(((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo)));
          context.append("</a>");
          context.appendNewLine();
        }
        context.decreaseIndent();
        context.appendIndent();
        context.append("</div>");
        context.appendNewLine();
      }
      context.decreaseIndent();
      context.appendIndent();
      context.append("</div>");
      context.appendNewLine();
    }
    context.appendIndent();
    context.append("<a");
    context.append(" cn=\"");
    // The back link is identified by its ref path and a checked id. Its href is a no-op; its
    // click handler sends the browser back.
    context.append(context.getCurrentTemplateComponent().getRefPath("back"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    // The id is checked through the builder context against the full labeled name of "back", so it
    // lines up with the widget that the click handler listens to.
    context.append(HtmlStringUtil.html(context.checkId("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    context.append("\"");
    context.append(" class=\"errorPage__back\"");
    context.append(" href=\"");
    context.append(HtmlStringUtil.html("javascript:void(0)"));
    context.append("\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[]{})));
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</a>");
    context.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // An action controller is present only when the component was built from one, as in the
    // constructors that take it; the parameters then come from the request instead of the caller's
    // map.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> templateParameters = new StringHashMap<Object>();
      // issueId and sha are each read as strings from the action parameters and passed through the
      // type converter as String before they are stored.
      MapSequence.fromMap(templateParameters).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(templateParameters).put("sha", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("sha"), String.class.getName()));
      return templateParameters;
    } else {
      // Without an action controller, the superclass supplies the parameters.
      return super.initTemplateParameters();
    }
  }



}
