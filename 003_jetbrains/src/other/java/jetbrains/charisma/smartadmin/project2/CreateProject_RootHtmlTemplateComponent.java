/*
 * Serves the page for creating a project: it renders a breadcrumb and an EditProjectMain form
 * inside nested panel divs, and it handles the form's save and cancel clicks. The form child gets
 * the value of ProjectImpl.constructor("", "", null) as template parameter "p". The save handler
 * reads "p" back from that same child to set the next issue number and to build the redirect. Both
 * rendering and component-tree building reuse a child of the same name that the builder context
 * still holds, giving it new parameters, or else create a new one. Handlers find the child by the
 * name "EditProjectMain", so the tree must be built with the child registered under that name
 * before a click can be handled.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings(value = {"unused"})
public class CreateProject_RootHtmlTemplateComponent extends TemplateComponent {

  public CreateProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Constructors that take no template name use "CreateProject" and pass null for both the action
  // controller and the parent; the others differ only in which of controller and parent they pass
  // on.
  public CreateProject_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateProject", templateParameters);
  }

  public CreateProject_RootHtmlTemplateComponent() {
    super(null, null, "CreateProject");
  }

  // Registers two click handlers. Each event name comes from a widget ("saveProject" or
  // "cancelProject") of the EditProjectMain child, resolved through
  // FakeTemplateComponent.getChild.
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("saveProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the shortName value from the child's labeled input; the widget is looked up by
        // whatever name ParameterUtil.getParameterString("shortName") returns. An empty or null
        // name skips the character check and goes straight to the issue-number step.
        String name = ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), String.class);
        if (StringUtils.isNotEmpty(name)) {
          // d records whether a dash is present, and it is tested first, so "a-b" and "a-b/c" both
          // give "Dash is not allowed in project ID." while "a/b" gives "Slash is not allowed in
          // project ID.". The error is highlighted on the shortName widget, and the return leaves
          // before any commit or redirect.
          boolean d = name.indexOf("-") >= 0;
          if (d || name.indexOf("/") != -1) {
            Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), (d ? "Dash" : "Slash") + " is not allowed in project ID."));
            return;
          }
        }

        // Assigned only inside the try, because every failing parse returns from the handler
        // before the value is used.
        long nextIssueNumber;
        try {
          // Long.parseLong throws NumberFormatException for empty text, non-digits or values
          // outside the long range, such as "" or "12a". Text like "-5" or "0" parses without
          // error.
          nextIssueNumber = Long.parseLong(ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("nextIssueNumber")).getWidgetId(), String.class));
        } catch (NumberFormatException e) {
          // Highlights the nextIssueNumber widget and returns, so the session is not committed and
          // no redirect is sent.
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("nextIssueNumber")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("nextIssueNumber")).getWidgetId(), "Next issue number should be a positive integer"));
          return;

        }

        // Reached only after both input checks pass. The session is committed at an intermediate
        // point, and then the project held in the child's "p" parameter gets the entered number
        // minus one: entering 100 stores 99.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) ((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"), "Project")).setNextIssueNumber(nextIssueNumber - 1L, (Entity) ((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"));

        // Redirects to the EditProject template. The project's shortName and isNew=true are passed
        // as query parameters, both converted through the "typeConvertManager" bean, and
        // "#project-tab=1" is appended to the resulting URI.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get((Entity) ((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getTemplateParameters().get("p"), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("isNew", true, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=1"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the save handler: the current resident, cast to UserImpl, must hold
      // PermissionImpl.CREATE_PROJECT. Action.hasAccess in the controller makes the same check.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident());
      }
    }));

    // Unlike save, cancel is registered without a guard function, so no permission is checked.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("cancelProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Aborts the current transient session at an intermediate point instead of committing it,
        // then redirects to the Projects template.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Projects", "")));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // The page uses a LongTransactionExecutor. Both handlers work through
    // DnqUtils.getCurrentTransientSession and call intermediateCommit or intermediateAbort on it.
    executor = new LongTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  // Writes a jt-panel div that holds a title div with the breadcrumb, followed by a jt-bl-wrapper
  // div whose full-width center div holds the form. Four divs are opened with four indent
  // increases and closed with four decreases, so the context's indent level on exit equals its
  // level on entry.
  protected void renderTemplate(Map<String, Object> builderTimeMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      Map<String, Object> templateParameters = new StringHashMap<String, Object>();
      // The breadcrumb's "nav" list has two entries. The first pairs the label "Projects" with the
      // Projects template URI; the last is the label "Create New Project" with no URI.
      templateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")}, new String[]{"Create New Project"}));
      TemplateComponent templateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String templateName = "AdminBreadcrumb";
        // If the context still holds a child under this name from an earlier build, it is reused
        // and only its parameters are replaced. Otherwise a new child is created with the current
        // component as its parent.
        templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        {
          if (templateComponent == null) {
            templateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          } else {
            templateComponent.setTemplateParameters(templateParameters);
          }
        }
      } else {
        // With no current component, the breadcrumb is created on its own and is not attached to
        // any parent before it is built.
        templateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(templateParameters);
      }
      templateComponent.setRefName("AdminBreadcrumb");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Registering the child under its template name is what lets lookups by name, such as
        // get("EditProjectMain") in the save handler, find it later.
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%;min-height: 300px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      Map<String, Object> templateParameters = new StringHashMap<String, Object>();
      // ProjectImpl.constructor is called on every render. A reused EditProjectMain child has its
      // earlier "p" replaced by the new value.
      templateParameters.put("p", ProjectImpl.constructor("", "", null));
      TemplateComponent templateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String templateName = "EditProjectMain";
        templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        {
          if (templateComponent == null) {
            templateComponent = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          } else {
            templateComponent.setTemplateParameters(templateParameters);
          }
        }
      } else {
        templateComponent = new EditProjectMain_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(templateParameters);
      }
      templateComponent.setRefName("EditProjectMain");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // Sets up the same two children as renderTemplate with the same reuse-or-create rule, but writes
  // no markup and recurses through buildComponentTree instead. In the case with no current
  // component, the parameters go to the constructor rather than being set afterwards. This method
  // also calls ProjectImpl.constructor, so the "p" the save handler reads is whichever value was
  // set on the child last.
  protected void doBuildComponentTree(Map<String, Object> builderTimeMap, TBuilderContext builderContext) {
    TemplateComponent templateComponent;
    {
      Map<String, Object> templateParameters = new StringHashMap<String, Object>();
      templateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")}, new String[]{"Create New Project"}));
      templateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String templateName = "AdminBreadcrumb";
        templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        {
          if (templateComponent != null) {
            templateComponent.setTemplateParameters(templateParameters);
          } else {
            templateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          }
        }
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        templateComponent = new AdminBreadcrumb_HtmlTemplateComponent(templateParameters);
      }
    }
    // The breadcrumb's subtree is built before the form's, the same order renderTemplate uses.
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    {
      Map<String, Object> templateParameters = new StringHashMap<String, Object>();
      templateParameters.put("p", ProjectImpl.constructor("", "", null));
      templateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String templateName = "EditProjectMain";
        templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        {
          if (templateComponent != null) {
            templateComponent.setTemplateParameters(templateParameters);
          } else {
            templateComponent = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          }
        }
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        templateComponent = new EditProjectMain_HtmlTemplateComponent(templateParameters);
      }
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> builderTimeMap, PopulateParameters populateParameters) {
  }

  // When an action controller is attached, as in Action.createTemplateComponent, the component
  // starts from an empty parameter map. Otherwise it uses the superclass's result.
  protected Map<String, Object> initTemplateParameters() {
    if (templateActionController != null) {
      Map<String, Object> builderTimeMap = new StringHashMap<String, Object>();
      return builderTimeMap;
    }
    return super.initTemplateParameters();
  }

  // Supplies this page as a child of another component. It reuses the context's old child with the
  // given name or creates a new one, parented to the current component when there is one. The
  // given parameters are set in every case, so a reused instance ends up with this map as well.
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      {
        if (templateComponent == null) {
          templateComponent = new CreateProject_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
        }
      }
    } else {
      templateComponent = new CreateProject_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
