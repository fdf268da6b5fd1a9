/*
 * Renders an issue's voters as a collapsible HTML panel whose open or closed state is the Boolean
 * template parameter "expanded". onEnter must set that flag before renderTemplate or the click
 * handler unbox it. A click on the header widget flips the flag and asks for a refresh of this
 * component, which re-renders the panel. When expanded, the panel lists a vote link if the issue
 * allows voting. It then lists the sorted voters: the current user gets a "Take vote back" link,
 * other voters with a readable profile get a link to their user page, and the rest appear as plain
 * names.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "IssueVotersList" template; it reads the issue entity from the
 * "issue" template parameter.
 */
public class IssueVotersList_HtmlTemplateComponent extends TemplateComponent {
  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Builds a root component with no action controller and no parent, bound to the fixed template
   * name "IssueVotersList".
   */
  public IssueVotersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVotersList", templateParameters);
  }
  public IssueVotersList_HtmlTemplateComponent() {
    super(null, null, "IssueVotersList");
  }
  /**
   * Registers the only handler defined here, bound to the click event of the "votersListToggler"
   * widget.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("votersListToggler").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Negates the stored flag, e.g. false becomes true; the cast and unboxing fail if
        // "expanded" is absent, so onEnter must already have run.
        IssueVotersList_HtmlTemplateComponent.this.getTemplateParameters().put("expanded", !((Boolean)IssueVotersList_HtmlTemplateComponent.this.getTemplateParameters().get("expanded")));
        // Queues a refresh command for this component; the element replaced is the one whose id
        // renderTemplate passed to setRefreshElementId.
        Widget.addCommandResponseSafe(IssueVotersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueVotersList_HtmlTemplateComponent.this));
      }
    }));
  }
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  protected void onEnter() {
    // Defaults the panel to collapsed, but only when no value exists, so a flag already carried in
    // the parameters is kept.
    if (this.getTemplateParameters().get("expanded") == null) {
      this.getTemplateParameters().put("expanded", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is resolved from the "votersList" parameter and registered as the refresh target
    // before anything is written, so a later refresh can locate this block.
    String id = ParameterUtil.getParameterString("votersList");
    this.setRefreshElementId(id);
    // When tryRenderHidden reports it handled the render, no markup is emitted here.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("votersList")));
    builderContext.append("\" class=\"jt-list-container ");
    // Adds the state class to the container, giving "jt-list-container active" when expanded and
    // "jt-list-container " otherwise.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")) {
      builderContext.append("active");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the widget reference path, tying the click handler registered in
    // initEventHandlers to this element.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votersListToggler"));
    builderContext.append("\"");
    // Template parameter attributes are written before the id, whose value is made from the
    // widget's labeled input name and checked by checkId.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);;builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersListToggler"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Voters <span class=\"light\">(");
    // Header count comes from the issue's "votes" property and is HTML-escaped, so it shows even
    // while the list is collapsed.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Integer>get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
    builderContext.append(")</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The list is rendered only when expanded; a collapsed panel shows just the header div.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The vote link appears only when the issue's persistent class reports that voting is
      // allowed for this issue.
      if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).canVote(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("voteForIssue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);;builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("voteForIssue"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Vote for this issue</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // An issue with no voters yields an empty ul. The voters association is fetched again for
      // the loop below.
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "voters"))))) {
        // Voters are iterated in the order returned by UserPresentation.sort.
        for (Entity user : UserPresentation.sort(new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "voters")))) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // READ access to the voter's profile decides whether the entry is interactive; without
          // it, only the name is shown.
          if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(user, "profile"), "UserProfile")).isAccessible(OperationImpl.READ, AssociationSemantics.<Entity>getToOne(user, "profile"))) {
            builderContext.appendIndent();
            // The entry for the current resident gets the "Take vote back" link instead of a
            // profile link.
            if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
              builderContext.appendIndent();
              builderContext.append("<label>You (<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unvoteIssue"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);;builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unvoteIssue"))));
              builderContext.append("\"");
              builderContext.append(" style=\"padding: 0;display: inline\"");
              builderContext.append(" href=\"javascript:void(0)\">Take vote back</a>)</label>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              // The p0 attribute holds the voter converted to a string by the typeConvertManager
              // bean, HTML-escaped for the attribute value.
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(user)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);;builderContext.append(" id=\"");
              // Passing the user to checkId ties each link's id to that voter, so repeated "user"
              // widgets in the loop get separate ids.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user"), user)));
              builderContext.append("\"");
              builderContext.append(" class=\"closure-wrapper\"");
              builderContext.append(" href=\"");
              // The href points at the "User" template, with the voter's login sent as the
              // userLogin query parameter and converted by the same typeConvertManager.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
              builderContext.append("\"><span class=\"closure-target\">");
              builderContext.append(HtmlStringUtil.html(UserPresentation.name(user)));
              builderContext.append("</span></a><span class=\"light\">&nbsp;</span>");
              builderContext.appendNewLine();
            }
            // This newline follows either branch, so readable entries end with an extra line
            // break.
            builderContext.appendNewLine();
          } else {
            // Voters whose profile is not readable appear by name only, inside the same wrapper
            // spans but with no link.
            builderContext.appendIndent();
            builderContext.append("<span class=\"closure-wrapper\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"closure-target\">");
            builderContext.append(HtmlStringUtil.html(UserPresentation.name(user)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span class=\"light\">&nbsp;</span>");
            builderContext.appendNewLine();
          }
          // Indent and close tags are balanced per item, matching the increaseIndent after the
          // opening li.
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      }
      // Closes the list opened when expanded, undoing its indent level.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // Undoes the indent taken after the container's opening tag so sibling output keeps its level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  /**
   * Factory used when a parent template embeds this one: under a current component it reuses that
   * parent's existing child with the same template name. It creates a new child only when there is
   * none.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Outside any current component, a standalone root instance with the default template name
      // is created.
      templateComponent = new IssueVotersList_HtmlTemplateComponent();
    }
    // The given parameters are set on the component whether it was reused or new.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
