/*
 * Renders one watch toggle for the issue in the "issue" template parameter and handles clicks on
 * it. renderTemplate writes a single div whose title and "active" class show whether the issue
 * carries the "Watched Issues" tag. It also registers that div's id through setRefreshElementId.
 * initEventHandlers binds a click on the "watch" widget to a handler that may first queue a
 * warning, then adds or removes the tag, commits, and queues a refresh of this component.
 * getTemplateComponent is the factory that creates or reuses an instance and installs its
 * parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Watches2_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors without a controller pass null for it, and those without a parent pass null for
   * the parent. The two that take no name use the fixed template name "Watches2".
   */
  public Watches2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Watches2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Watches2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Watches2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Watches2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watches2", templateParameters);
  }

  public Watches2_HtmlTemplateComponent() {
    super(null, null, "Watches2");
  }

  protected void initEventHandlers() {

    // The click action re-reads the issue from getTemplateParameters on every call instead of
    // capturing it. It therefore works on whatever parameters the component holds when the click
    // is handled.
    addEventHandler(new TemplateEventHandler(
      getWidget("watch").getEventName("click"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {

          // Before starting to watch, warn the user if no watch rule would notify about the tag
          if (!((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).hasTag("Watched Issues", ((Entity) getTemplateParameters().get("issue")))) {
            // This branch is reached only when the issue is not yet tagged, so the click is about
            // to add the tag. The current user's own "Watched Issues" tag is looked up with the
            // third argument true, and its watch rule is fetched.
            Entity u = CurrentUserResidence.getResident();
            Entity tag = IssueTagImpl.getTag(u, "Watched Issues", true);
            Entity watchRule = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(u, tag);
            // The warning is raised when the rule is null or reports itself empty. It is only
            // queued as a command response and does not stop the toggle below from running.
            if (EntityOperations.equals(watchRule, null) || ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).isEmpty(watchRule)) {
              Widget.addCommandResponseSafe(Watches2_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Watches2_HtmlTemplateComponent.this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.append("Warning! You have no rules to notify you about ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html("Watched Issues"));
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(" tag set. Go to ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<a");
                  builderContext.append(" href=\"");
                  // The link points to the "User" template's "userLogin" page with the query
                  // parameter tab set to 1, built through the typeConvertManager bean. It is
                  // HTML-escaped because it sits inside an href attribute.
                  builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", 1, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                  builderContext.append("\">your profile page</a>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("and check some checkboxes near it.");
                  builderContext.appendNewLine();
                }
              }, false)));
            }
          }

          // getTag returning null means the issue has no "Watched Issues" tag, so the tag is
          // added; otherwise it is removed. Example: for an untagged issue, addTag runs, and the
          // next render shows the title "Stop watching issue" with class "watchers active".
          if (EntityOperations.equals(IssueTagImpl.getTag(((Entity) getTemplateParameters().get("issue")), "Watched Issues"), null)) {
            IssueTagImpl.addTag(((Entity) getTemplateParameters().get("issue")), "Watched Issues");
          } else {
            IssueTagImpl.removeTag(((Entity) getTemplateParameters().get("issue")), "Watched Issues");
          }
          // The tag change is committed in the current session before the refresh response is
          // queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();

          // Queues HtmlTemplate.refresh for this component. This pairs with the element id that
          // renderTemplate registered through setRefreshElementId.
          Widget.addCommandResponseSafe(Watches2_HtmlTemplateComponent.this, HtmlTemplate.refresh(Watches2_HtmlTemplateComponent.this));
        }
      }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // This is the second callback given to the event handler. It yields true only when the
      // current user holds Permission.CREATE_WATCH_FOLDER, checked against the resident user
      // entity.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());
      }
    }));

  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id combines the full labeled input name of "watch" with the issue, so it depends on both
    // the widget and the issue. The same pair is passed to checkId for the id attribute written
    // below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});

    setRefreshElementId(id);
    // The refresh id is set before this check, so it is recorded even when tryRenderHidden returns
    // true and nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn carries the ref path of the "watch" widget. p0 carries the issue converted to a string by
    // the typeConvertManager bean, HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watch"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // Title and class test the same tag. Tagged gives "Stop watching issue" and class "watchers
    // active"; untagged gives "Watch issue" and class "watchers " with a trailing space.
    builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Watched Issues", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) ? "Stop watching issue" : "Watch issue"));
    builderContext.append("\"");
    builderContext.append(" class=\"watchers ");
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Watched Issues", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">&nbsp;</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Under a parent, this reuses the child component of the same templateName that the builder
   * context still holds, creating one only if none is found. With no parent it builds a root
   * component named "Watches2". In both cases the given parameters replace the current ones, so a
   * reused instance renders the newly passed issue.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Watches2_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Watches2_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
