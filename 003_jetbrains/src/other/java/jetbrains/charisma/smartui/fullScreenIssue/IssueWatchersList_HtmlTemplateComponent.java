/*
 * Renders a collapsible watchers panel for one issue and manages the Watcher child components
 * inside it. Before rendering, the issue in the issue parameter is asked for the users watching it
 * under five notification rule types, and the result is kept in the watchers template variable. A
 * boolean expanded parameter decides whether the list body and its children exist. It defaults to
 * false on entry and is flipped by clicks on the toggler widget; when collapsed, only a header
 * with the watcher count is written. renderTemplate and doBuildComponentTree create the same
 * children, one per watcher in sorted order, each named from its watcher so existing components
 * are reused across refreshes.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueWatchersList_HtmlTemplateComponent extends TemplateComponent {

  // --------------------------------------------------------------------------------------------
  // Constructors
  // --------------------------------------------------------------------------------------------

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueWatchersList", templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent() {
    super(null, null, "IssueWatchersList");
  }

  // --------------------------------------------------------------------------------------------
  // Initialize
  // --------------------------------------------------------------------------------------------

  protected void initEventHandlers() {
    // Clicking the toggler inverts expanded and queues a refresh of this component, so the next
    // render shows or hides the list. For example, false becomes true and the list with its
    // Watcher children appears.
    addEventHandler(new TemplateEventHandler(getWidget("watchersListToggler").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        getTemplateParameters().put("expanded", !(((Boolean)getTemplateParameters().get("expanded"))));
        Widget.addCommandResponseSafe(IssueWatchersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueWatchersList_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  // --------------------------------------------------------------------------------------------
  // Lifecycle
  // --------------------------------------------------------------------------------------------

  protected void doBeforeRender(TBuilderContext builderContext) {
    // Watchers are looked up only when an issue is present; with no issue, the watchers variable
    // is left unset.
    if (!(EntityOperations.equals(((Entity)getTemplateParameters().get("issue")), null))) {
      // Collects watchers for comment posts, issue updates, new issues, resolves and votes. The
      // result feeds both the header count and the list entries below.
      getTemplateVariables().put("watchers", ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getTagWatchers(new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE}, ((Entity)getTemplateParameters().get("issue"))));
    }
  }

  protected void onEnter() {
    // Defaults expanded to false only when it is absent, so a value already toggled by a click
    // survives. This gives the Boolean casts and the negation elsewhere a value when the parameter
    // was never set.
    if (getTemplateParameters().get("expanded") == null) {
      getTemplateParameters().put("expanded", false);
    }
  }

  /**
   * With a current parent, this reuses the previous child registered under templateName or creates
   * a new one. Without a parent, it builds a standalone component. In every case, the given
   * parameters then replace the component's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      templateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueWatchersList_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueWatchersList_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

  // --------------------------------------------------------------------------------------------
  // Render
  // --------------------------------------------------------------------------------------------

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList"));
    // Records the element id used when this component is refreshed. If tryRenderHidden reports
    // that it handled the output, nothing else is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList"))));
    builderContext.append("\"");

    // The container gets class "jt-list-container active" when expanded and "jt-list-container "
    // otherwise. The trailing space inside the literal keeps the two class names apart.
    builderContext.append(" class=\"jt-list-container ");
    if ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")))) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This toggler div carries the watchersListToggler widget name, whose click event is the one
    // handled in initEventHandlers.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersListToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersListToggler"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Watchers <span class=\"light\">(");
    // Shows the watcher count; e.g. three watchers give "Watchers (3)". The count is written
    // whether or not the list is expanded.
    builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("watchers")))));
    builderContext.append(")</span>");

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");

    builderContext.appendNewLine();
    // The list body, including every Watcher child, is written only when expanded; collapsed
    // output ends after the header.
    if ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")))) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The watch link appears only when the current user has CREATE_WATCH_FOLDER permission and
      // the issue lacks the "Watched Issues" tag. Once the tag is present, only the watcher
      // entries are listed.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident()) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Watched Issues", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item\">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchIssue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchIssue"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Watch this issue</a>");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");

        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("");

      builderContext.appendNewLine();
      // With no watchers, no entries are written and sorting is skipped.
      if (!(QueryOperations.isEmpty(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("watchers"))))) {
        // UserPresentation.sort fixes the order of entries; doBuildComponentTree iterates the same
        // sorted sequence, so the children line up.
        for (Entity watcher : UserPresentation.sort(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("watchers")))) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");

          // Each child gets a fresh map holding the shared issue and its own watcher.
          Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("watcher", watcher);
          TemplateComponent templateComponent = null;
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            // The child name is derived from the watcher, so the same watcher maps to the same
            // previous component across renders. That component keeps its state, and only its
            // parameters are replaced.
            String childTemplateName = ParameterUtil.getParameterString("w", watcher);
            templateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
            if (templateComponent == null) {
              templateComponent = new Watcher_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              templateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            templateComponent = new Watcher_HtmlTemplateComponent();
            templateComponent.setTemplateParameters(childTemplateParameters);
          }
          // All children share the ref name w and are told apart by the watcher passed as their
          // call parameter.
          templateComponent.setRefName("w");
          templateComponent.setCallParam(watcher);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // Registers the child with this component under its template name, the same name that
          // getOldChildTemplateComponent is asked for on the next pass.
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          }
          // Renders the child inside the open li, before the li is closed.
          TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
          builderContext.append("</li>");

          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");

      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");

    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Children are built under the same condition as in renderTemplate: expanded and at least one
    // watcher. Otherwise, no Watcher components are created.
    if ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded"))) && !(QueryOperations.isEmpty(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("watchers"))))) {
      for (Entity watcher : UserPresentation.sort(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("watchers")))) {
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("watcher", watcher);
        TemplateComponent templateComponent = null;
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", watcher);
          templateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
          // The branches are ordered differently from renderTemplate, but the outcome matches: an
          // existing child gets the new parameters, and a missing one is created with them.
          if (templateComponent != null) {
            templateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            templateComponent = new Watcher_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        } else {
          // Without a parent, the child is built standalone and is not registered with any
          // component.
          templateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(templateComponent, builderContext);
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

}
