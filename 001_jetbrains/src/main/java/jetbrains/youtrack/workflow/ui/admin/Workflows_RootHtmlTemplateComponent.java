/*
 * Renders the workflow administration panel and keeps it in sync with workflow data.
 * renderTemplate writes a titled panel holding three children: a note, the workflow container
 * "wfc" and the import dialog "uwd", with restore and upload links between them.
 * doBuildComponentTree creates the same children in the same order without writing markup. Between
 * onEnter and onDestroy, an entity listener re-renders "wfc" whenever a Workflow entity is added,
 * changed or removed, and a successful import refreshes it the same way. Restoring reinstalls the
 * supplied workflows only when the query finds a candidate, and access requires the application
 * admin permission.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Workflows_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Created in onEnter and unregistered in onDestroy, so it is null until the component has been
   * entered.
   */
  private IEntityListener listener;

  /**
   * Constructors that take no action controller pass null to the superclass; the ones that take
   * neither controller nor parent fix the template name to "Workflows".
   */
  public Workflows_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Workflows_RootHtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent(TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Workflows", templateParameters);
  }

  public Workflows_RootHtmlTemplateComponent() {
    super(null, null, "Workflows");
  }

  @Override
  protected void initEventHandlers() {
    // The click handler looks up the dialog child by the name "uwd", so it depends on
    // renderTemplate or doBuildComponentTree having registered that child first; showDlg gets null
    // as its argument.
    addEventHandler(new TemplateEventHandler(getWidget("uploadWorkflow").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {((ImportWorkflowDialog_HtmlTemplateComponent)getChildrenTemplateComponents(Workflows_RootHtmlTemplateComponent.this).get("uwd")).showDlg(null);
      }
    }));
    // The "methodCall_restoreWorkflows" event is routed to restoreWorkflows, which runs on the
    // server and answers with either an info message or a refresh.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_restoreWorkflows")) {
      public void handle() {
        restoreWorkflows();
      }
    });
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is the localized prefix followed directly by the application name from the
    // central manager, with no separator added here.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflows.Workflow_|", builderContext) + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Only a user holding ADMIN_APP may open the page; the controller checks this through
    // hasAccess before anything is rendered and returns null when it fails.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // Captured because inside the anonymous adapter "this" is the adapter, not this component, and
    // the children must be looked up from the root.
    final Workflows_RootHtmlTemplateComponent root = this;
    // All three callbacks do the same thing: they queue a refresh of the "wfc" child, so a
    // workflow that appears, changes or disappears shows up without reloading the page. Removal is
    // handled in the synchronous callback, additions and updates in the asynchronous ones.
    this.listener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        Widget.addCommandResponseSafe((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc"), HtmlTemplate.refresh((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc")));
      }

      @Override
      public void updatedAsync(Entity old, Entity cur) {
        Widget.addCommandResponseSafe((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc"), HtmlTemplate.refresh((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc")));
      }

      public void removedSync(Entity removed) {
        Widget.addCommandResponseSafe((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc"), HtmlTemplate.refresh((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc")));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Workflow", listener);
  }

  @Override
  protected void onDestroy() {
    // The listener is removed inside try so that super.onDestroy still runs even if removal
    // throws, which keeps the superclass teardown from being skipped.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Workflow", listener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id defaults to the full labeled input name of "workflowsPanel", and becomes the refresh
    // element id, so a later refresh replaces this outer div by that id.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workflowsPanel"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it has handled the output, none of the panel markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    // The outer div carries the same ref path and checked id that the refresh targets; every
    // increaseIndent below is matched by a decreaseIndent before its closing tag.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("workflowsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workflowsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // Appended without escaping because getTitle may return a ready-made span; getTitle escapes
    // the text it puts inside that span.
    builderContext.append(((Workflows_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTitle());
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
        // Child pattern used for every child here: reuse the child kept from the previous render
        // under the same name and give it the fresh parameters, or else create it. Then register
        // it with the current component and build it in place. With no current component the child
        // is created detached, with null names.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        String childTemplateName = null;
        if (currentTemplateComponent != null) {
          childTemplateName = "WorkflowNote";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name is set in both branches, so a reused child and a new one end up addressable
        // the same way.
        childTemplateComponent.setRefName("WorkflowNote");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The action bar holds the two links. Both use javascript:void(0), so a click never navigates,
    // and their behaviour comes only from the event handlers.
    builderContext.append("<div class=\"table__action-before\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The restore link gets the ref path and checked id for "restore"; its text is written
    // straight into the builder by localizedMsgForTemplateContent.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restore"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restore"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Workflows.Restore_Default_Workflows", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The upload link's "uploadWorkflow" widget is the one whose click event opens the import
    // dialog in initEventHandlers; its tooltip text is HTML-escaped, unlike the body text.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadWorkflow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadWorkflow"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflows.Import_workflow_distributive", builderContext)));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Workflows.Import_Workflow", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
        // The container is registered as "wfc"; the entity listener and the import callback both
        // look it up by exactly this name, so renaming it here would stop those refreshes.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        String childTemplateName = null;
        if (currentTemplateComponent != null) {
          childTemplateName = "wfc";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WorkflowContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new WorkflowContainer_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("wfc");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

        // A new callback is created on each render and passed to the dialog as "onSubmit"; after
        // an import it refreshes the workflow list.
        childTemplateParameters.put("onSubmit", ((Workflows_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnWorkflowImported());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        String childTemplateName = null;
        if (currentTemplateComponent != null) {
          childTemplateName = "uwd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("uwd");

        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        new AbstractWrapper(childTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            boolean result = false;
            return result;
          }
        };

        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the content div and then the outer panel div, undoing the two indent levels opened
    // for them.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children in the same order and under the same names as renderTemplate,
   * without writing markup. When there is no current component, it uses the parameters-only
   * constructors, which set the template name to null.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        String childTemplateName = null;
        if (currentTemplateComponent != null) {
          childTemplateName = "WorkflowNote";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike the render path, registration happens inside the non-null branch, so a detached
          // child is never registered anywhere.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        String childTemplateName = null;
        if (currentTemplateComponent != null) {
          childTemplateName = "wfc";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WorkflowContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WorkflowContainer_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

        // Gets the same onSubmit callback as in the render path, so a dialog built only through
        // the tree still refreshes "wfc" after an import.
        childTemplateParameters.put("onSubmit", ((Workflows_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnWorkflowImported());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        String childTemplateName = null;
        if (currentTemplateComponent != null) {
          childTemplateName = "uwd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  public void restoreWorkflows() {
    // Looks for Workflow entities whose name starts with "jetbrains-youtrack-" and whose
    // allowAutoUpdate is not equal to true. For example, such a workflow with allowAutoUpdate set
    // to false makes the result non-empty, so the install branch runs; if every match already has
    // true, only the info message is shown.
    boolean nothingToRestore = QueryOperations.isEmpty(QueryOperations.<Entity>query(null, "Workflow", new And(new UnaryNot(new PropertyEqual("allowAutoUpdate", true)), new PropertyStartsWith("name", "jetbrains-youtrack-"))));
    if (nothingToRestore) {
      // Nothing is installed in this branch; the user only gets a localized info message.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.<Workflows_RootHtmlTemplateComponent>showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflows.", new Object[0])));
    } else {
      // install is called with true, and then the whole root component is refreshed rather than
      // just "wfc", so the title and its broken-rules marker are recomputed too.
      SuppliedWorkflows.install(true);
      Widget.addCommandResponseSafe(this, HtmlTemplate.<Workflows_RootHtmlTemplateComponent>refresh(this));
    }
  }

  /**
   * The returned callback ignores the imported entity it receives and only re-renders "wfc"
   * through the root captured here.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> createOnWorkflowImported() {
    final Workflows_RootHtmlTemplateComponent root = this;
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity workflow) {
        Widget.addCommandResponseSafe((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc"), HtmlTemplate.refresh((WorkflowContainer_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("wfc")));
      }
    };
  }

  private String getTitle() {
    // Returns the plain localized title when there are no broken rules, and an HTML span
    // otherwise, so callers must not escape the result again.
    final String title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflows.Workflows", new Object[0]);
    // Checks only the projects the current user may read; a single project with a broken workflow
    // rule is enough to switch to the highlighted form.
    boolean brokenRules = WorkflowImpl.hasAtLestOneBrokenRule(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident()));
    if (brokenRules) {
      final String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowProblemsDecorator.You_have_project_s_with_broken_workflow_rules", new Object[0]);
      // The closure writes into a separate builder and returns its text. Both the tooltip message
      // and the title are HTML-escaped inside the span.
      return ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<span title=\"");
          builderContext.append(HtmlStringUtil.html(message));
          builderContext.append("\" class=\"workflow-error-highlight\">");
          builderContext.append(HtmlStringUtil.html(title));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }, false);
    } else {
      return title;
    }
  }

  /**
   * When an action controller is present, the component starts from a new empty map instead of the
   * superclass defaults. The controller constructs it with null parameters and fills them
   * afterwards.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String,Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

}
