/*
 * Renders and drives the editing page for one project entity, which is kept in the template
 * parameter "p". onEnter sets default parameters, resolves "p" from "shortName" when one is given,
 * and rejects a missing project. renderTemplate writes the panel markup: a breadcrumb, a tab panel
 * with five fixed child templates plus plugin tabs from the "projectTabs" bean, a delete link and
 * a save dialog. doBuildComponentTree builds the same child tree without writing output. The
 * handlers registered in initEventHandlers copy form input into the entity and call save, cancel,
 * delete or backToList. Each of those runs through the component's executor and opens its own
 * transaction only when the thread's session is not the executor's.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.ProjectTab;
import jetbrains.charisma.plugins.ProjectTabs;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root component with the template name "EditProject". Instances come from the constructors below
 * or from getTemplateComponent. All state lives in the inherited template parameters map, which
 * event handlers, rendering and tree building read by the keys "p", "shortName" and "isNew".
 */
public class EditProject_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form with no action controller, so initTemplateParameters takes the superclass branch
   * and does not decode action parameters.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without a parameter map; getTemplateComponent uses it and then sets the parameters
   * explicitly.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller. With a controller present,
   * initTemplateParameters decodes "p", "shortName" and "isNew" from the action's string
   * parameters.
   */
  public EditProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms with the fixed name "EditProject" and neither parent nor controller.
   * getTemplateComponent uses the no-argument one when the builder context has no current
   * component.
   */
  public EditProject_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProject", templateParameters);
  }

  public EditProject_RootHtmlTemplateComponent() {
    super(null, null, "EditProject");
  }

  @Override
  protected void initEventHandlers() {
    // Fires on tabdeactivate of the editProject tab panel. When the first tab item (Main) is left
    // while p holds unsaved changes, the EditProjectSaveDialog child is shown. The dialog is found
    // by name in the children map, so renderTemplate or doBuildComponentTree must already have
    // registered it.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("editProject").getEventName("tabdeactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // hasChanges is evaluated first, so the event's index parameter is read only for a changed
        // entity. Index 0 is the first header cell written under the panel, which is Main whenever
        // p is not importing.
        if (EntityOperations.hasChanges(((TransientEntity) getTemplateParameters().get("p"))) && ControllerOperations.getEventParameter("index", Integer.class) == 0) {
          ((EditProjectSaveDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectSaveDialog")).showDlg();
        }
      }
    }));
    // Save button of the main form. It validates the typed project ID, copies four form values
    // into p, and then calls save(). The second function given to the handler returns whether the
    // UPDATE operation is accessible for p.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("saveProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The ID input is the EditProjectMain child's widget whose name ParameterUtil derives from
        // "shortName". Its labeled value is read as a String.
        String string = ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), String.class);
        boolean dash;
        // dash is assigned only inside the condition, and short-circuit evaluation skips the slash
        // test once a dash is found. For "AB-1", dash is true and the message says Dash. For
        // "AB/1", dash is false and the slash test decides, so it says Slash. For "AB", or an
        // empty or null value, the branch is skipped and the value goes on to be stored.
        if (StringUtils.isNotEmpty(string) && ((dash = string.indexOf("-") >= 0) || string.indexOf("/") != -1)) {
          // The error is sent as a highlight command on the ID widget. The return that follows
          // leaves p untouched, so a rejected ID changes no field.
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), (dash ? "Dash" : "Slash") + " is not allowed in project ID."));
          return;
        }
        // the main form's inputs are not bound to the project: their values are set here
        EditProjectMain_HtmlTemplateComponent main = (EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProject_RootHtmlTemplateComponent.this).get("EditProjectMain");
        // p is the same entity object the tab children were given, so the property writes below
        // are what save() later commits through the session.
        Entity p = (Entity) getTemplateParameters().get("p");
        // The name and description are read as Strings and the leader as an Entity, each from the
        // main form's labeled inputs. shortName reuses the string already checked above instead of
        // reading the widget a second time.
        PrimitiveAssociationSemantics.set(p, "name", ControllerOperations.getLabeledInputValue(main.getWidget("projectName").getWidgetId(), String.class), String.class);
        PrimitiveAssociationSemantics.set(p, "shortName", string, String.class);
        DirectedAssociationSemantics.setToOne(p, "leader", ControllerOperations.getLabeledInputValue(main.getWidget("projectLead").getWidgetId(), Entity.class));
        PrimitiveAssociationSemantics.set(p, "description", ControllerOperations.getLabeledInputValue(main.getWidget("projectDescr").getWidgetId(), String.class), String.class);
        // The info message is queued before save() is called, so it comes ahead of the full
        // refresh that save() queues.
        Widget.addCommandResponseSafe(EditProject_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditProject_RootHtmlTemplateComponent.this, "Changes have been saved."));
        EditProject_RootHtmlTemplateComponent.this.save();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // DnqUtils resolves p to its ProjectImpl persistent class. isAccessible is then asked
        // about the UPDATE operation on p itself.
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("p")), "Project")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("p")));
      }
    }));
    // Cancel button. It delegates straight to cancel() and has no access guard, unlike the save
    // click.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("cancelProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditProject_RootHtmlTemplateComponent.this.cancel();
      }
    }));
    // The methodCall_* event paths map client calls by name to the public methods save, cancel,
    // delete and backToList.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditProject_RootHtmlTemplateComponent.this.save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditProject_RootHtmlTemplateComponent.this.cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        // delete takes its entity from the event parameter "__param__p", not from the template
        // parameter "p", so the client decides which entity is passed.
        EditProject_RootHtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__p", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_backToList")) {
      public void handle() {
        EditProject_RootHtmlTemplateComponent.this.backToList();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // All four public methods read this executor field, so it must be set before any of them runs.
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Only a null isNew is replaced, so an explicit true or false passes through.
    // EditProjectAssignees later receives this Boolean.
    if (getTemplateParameters().get("isNew") == null) {
      getTemplateParameters().put("isNew", false);
    }
    // shortName takes precedence: when both keys are present, p is overwritten by the lookup
    // result. If that lookup yields null, the check below rejects the page even though a p was
    // supplied.
    if (((String) getTemplateParameters().get("shortName")) != null) {
      getTemplateParameters().put("p", ProjectImpl.findProject(((String) getTemplateParameters().get("shortName"))));
    }
    // Rendering, the handlers and doBuildComponentTree all cast and read p without their own null
    // checks. This is the one place a missing project is reported, as PageNotFoundException.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("p"), null)) {
      throw new PageNotFoundException("Project was not found or has been removed.");
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap_1, final TBuilderContext builderContext_1) {
    // The outer div's id is built from the full labeled input name of EditProjectPanel and
    // recorded as this component's refresh element id before anything is written.
    String refreshId_1 = ParameterUtil.getParameterString("id", new Object[]{builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("EditProjectPanel")});
    this.setRefreshElementId(refreshId_1);
    // When tryRenderHidden returns true, it has dealt with this refresh id and the method writes
    // nothing more.
    if (this.tryRenderHidden(rootMap_1, builderContext_1, refreshId_1)) {
      return;
    }
    builderContext_1.appendIndent();
    builderContext_1.append("<div");
    builderContext_1.append(" cn=\"");
    // The cn attribute holds the ref path of EditProjectPanel. The same cn, id and
    // template-parameter attribute pattern is repeated below for editProject and
    // deleteCurrentProject.
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("EditProjectPanel"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    // checkId receives the name under the key "id", and its result is HTML-escaped before it is
    // written into the attribute.
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("EditProjectPanel"))));
    builderContext_1.append("\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div");
    builderContext_1.append(" class=\"jt-panel\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    // The panel title holds only the breadcrumb child.
    builderContext_1.append("<div class=\"jt-panel-title\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    // Breadcrumb trail with two entries. The first pairs "Projects" with the Projects template
    // URI. The second has a single element, the project name, which falls back to "<undefined>",
    // so it carries no link.
    childTemplateParameters.put("nav", ListSequence.<String[]>fromListAndArray(new ArrayList<String[]>(), new String[]{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")}, new String[]{PrimitiveAssociationSemantics.get(((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")), "name", String.class, "<undefined>")}));
    TemplateComponent currentTemplateComponent = builderContext_1.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      // Reuse pattern repeated for every fixed child: take the instance kept from the previous
      // build under the template name and give it fresh parameters, or construct one under the
      // current component. Without a current component, a parentless instance is made.
      childTemplateComponent = builderContext_1.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // No current component, so the parent lookup below also returns null and this breadcrumb is
      // rendered without being registered anywhere.
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("AdminBreadcrumb");
    TemplateComponent parentTemplateComponent = builderContext_1.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // Registration under the template name is how handlers and cancel() later find children
      // through getChildrenTemplateComponents.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext_1);
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.appendIndent();
    // Body wrapper; its center column at full width holds the editProject tab panel.
    builderContext_1.append("<div class=\"jt-bl-wrapper\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div");
    builderContext_1.append(" cn=\"");
    // The tabdeactivate handler is bound to this widget's event name. activeTab is written as 0
    // and watchState as "project-tab", both as literal attribute values.
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("editProject"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("editProject"))));
    builderContext_1.append("\"");
    builderContext_1.append(" class=\"jt-panel\"");
    builderContext_1.append(" activeTab=\"0\" watchState=\"");
    builderContext_1.append(HtmlStringUtil.html("project-tab"));
    builderContext_1.append("\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div class=\"jt-tabpanel-body\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    // The navigation bar is a two-cell row. The left cell holds a nested table whose single row
    // receives the tab header cells, and the right cell holds the toolbar with the delete link.
    builderContext_1.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<tbody>");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<tr>");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<td align=\"left\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<tbody>");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<tr>");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    // While isImporting is true, only a text notice is written and no tab headers or bodies exist.
    // doBuildComponentTree skips the same children under the negated test. The property is read as
    // a Boolean with a null default and used directly as the condition.
    if (PrimitiveAssociationSemantics.get(((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")), "isImporting", Boolean.class, null)) {
      builderContext_1.appendIndent();
      // The apostrophe is pre-escaped as &#39; because this literal is appended without going
      // through HtmlStringUtil.html.
      builderContext_1.append("Project is being imported now or failed to be imported earlier, you can&#39;t edit it.");
      builderContext_1.appendNewLine();
    } else {
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-item\">");
      builderContext_1.appendNewLine();
      builderContext_1.increaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-title\">Main</div>");
      builderContext_1.appendNewLine();
      builderContext_1.decreaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("</td>");
      builderContext_1.appendNewLine();
      // The header cell above goes into the navigation row. From here to endContentBlock, the tab
      // body is diverted into the block "__TAB_PANEL_ITEM_BODY_editProject", which
      // addContentPlaceholder later emits inside jt-tabpanel-content.
      builderContext_1.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
      builderContext_1.appendIndent();
      // The body div is opened without a newline and closed right after the child, so each tab
      // body is one inactive panel around its child's markup.
      builderContext_1.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> childTemplateParameters_1 = new StringHashMap<>();
      // The Main tab child gets only p. It owns the widgets projectName, projectLead,
      // projectDescr, saveProject, cancelProject and the shortName input that the handlers read
      // through the children map.
      childTemplateParameters_1.put("p", ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_1 = builderContext_1.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName = "EditProjectMain";
        childTemplateComponent_1 = builderContext_1.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new EditProjectMain_HtmlTemplateComponent();
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("EditProjectMain");
      TemplateComponent parentTemplateComponent_1 = builderContext_1.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext_1);
      builderContext_1.append("</div>");
      builderContext_1.appendNewLine();
      builderContext_1.endContentBlock();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext_1.appendNewLine();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-item\">");
      builderContext_1.appendNewLine();
      builderContext_1.increaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-title\">Assignees</div>");
      builderContext_1.appendNewLine();
      builderContext_1.decreaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("</td>");
      builderContext_1.appendNewLine();
      builderContext_1.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> childTemplateParameters_2 = new StringHashMap<>();
      childTemplateParameters_2.put("p", ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      // Assignees is the only tab child that also receives isNew, the value onEnter defaulted to
      // false when it was absent.
      childTemplateParameters_2.put("isNew", ((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("isNew")));
      TemplateComponent currentTemplateComponent_2 = builderContext_1.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_2;
      if (currentTemplateComponent_2 != null) {
        String childTemplateName = "EditProjectAssignees";
        childTemplateComponent_2 = builderContext_1.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_2 == null) {
          childTemplateComponent_2 = new EditProjectAssignees_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName, childTemplateParameters_2);
        } else {
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        }
      } else {
        childTemplateComponent_2 = new EditProjectAssignees_HtmlTemplateComponent();
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      }
      childTemplateComponent_2.setRefName("EditProjectAssignees");
      TemplateComponent parentTemplateComponent_2 = builderContext_1.getCurrentTemplateComponent();
      if (parentTemplateComponent_2 != null) {
        parentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext_1);
      builderContext_1.append("</div>");
      builderContext_1.appendNewLine();
      builderContext_1.endContentBlock();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext_1.appendNewLine();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-item\">");
      builderContext_1.appendNewLine();
      builderContext_1.increaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-title\">Subsystems</div>");
      builderContext_1.appendNewLine();
      builderContext_1.decreaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("</td>");
      builderContext_1.appendNewLine();
      builderContext_1.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-inactive\">");
      // Subsystems, and after it Versions and Builds, follow the Main pattern with only p. Each
      // header cell is followed by a separator cell.
      Map<String, Object> childTemplateParameters_3 = new StringHashMap<>();
      childTemplateParameters_3.put("p", ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_3 = builderContext_1.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3;
      if (currentTemplateComponent_3 != null) {
        String childTemplateName = "ProjectSubsystems";
        childTemplateComponent_3 = builderContext_1.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_3 == null) {
          childTemplateComponent_3 = new ProjectSubsystems_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName, childTemplateParameters_3);
        } else {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        }
      } else {
        childTemplateComponent_3 = new ProjectSubsystems_HtmlTemplateComponent();
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      }
      childTemplateComponent_3.setRefName("ProjectSubsystems");
      TemplateComponent parentTemplateComponent_3 = builderContext_1.getCurrentTemplateComponent();
      if (parentTemplateComponent_3 != null) {
        parentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext_1);
      builderContext_1.append("</div>");
      builderContext_1.appendNewLine();
      builderContext_1.endContentBlock();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext_1.appendNewLine();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-item\">");
      builderContext_1.appendNewLine();
      builderContext_1.increaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-title\">Versions</div>");
      builderContext_1.appendNewLine();
      builderContext_1.decreaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("</td>");
      builderContext_1.appendNewLine();
      builderContext_1.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> childTemplateParameters_4 = new StringHashMap<>();
      childTemplateParameters_4.put("p", ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_4 = builderContext_1.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_4;
      if (currentTemplateComponent_4 != null) {
        String childTemplateName = "ProjectVersions";
        childTemplateComponent_4 = builderContext_1.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_4 == null) {
          childTemplateComponent_4 = new ProjectVersions_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName, childTemplateParameters_4);
        } else {
          childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
        }
      } else {
        childTemplateComponent_4 = new ProjectVersions_HtmlTemplateComponent();
        childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
      }
      childTemplateComponent_4.setRefName("ProjectVersions");
      TemplateComponent parentTemplateComponent_4 = builderContext_1.getCurrentTemplateComponent();
      if (parentTemplateComponent_4 != null) {
        parentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_4, builderContext_1);
      builderContext_1.append("</div>");
      builderContext_1.appendNewLine();
      builderContext_1.endContentBlock();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext_1.appendNewLine();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-item\">");
      builderContext_1.appendNewLine();
      builderContext_1.increaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-title\">Builds</div>");
      builderContext_1.appendNewLine();
      builderContext_1.decreaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("</td>");
      builderContext_1.appendNewLine();
      builderContext_1.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> childTemplateParameters_5 = new StringHashMap<>();
      childTemplateParameters_5.put("p", ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_5 = builderContext_1.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_5;
      if (currentTemplateComponent_5 != null) {
        String childTemplateName = "ProjectBuilds";
        childTemplateComponent_5 = builderContext_1.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_5 == null) {
          childTemplateComponent_5 = new ProjectBuilds_HtmlTemplateComponent(currentTemplateComponent_5, childTemplateName, childTemplateParameters_5);
        } else {
          childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
        }
      } else {
        childTemplateComponent_5 = new ProjectBuilds_HtmlTemplateComponent();
        childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
      }
      childTemplateComponent_5.setRefName("ProjectBuilds");
      TemplateComponent parentTemplateComponent_5 = builderContext_1.getCurrentTemplateComponent();
      if (parentTemplateComponent_5 != null) {
        parentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_5, builderContext_1);
      builderContext_1.append("</div>");
      builderContext_1.appendNewLine();
      builderContext_1.endContentBlock();
      builderContext_1.appendIndent();
      builderContext_1.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext_1.appendNewLine();
      // Plugin tabs from the projectTabs bean are appended after the five fixed tabs, in the order
      // getTabs returns them. Each tab name is HTML-escaped, and each body goes into the same
      // content block. An empty tab list leaves only the fixed tabs.
      for (final ProjectTab tab : ((ProjectTabs) ServiceLocator.getBean("projectTabs")).getTabs()) {
        builderContext_1.appendIndent();
        builderContext_1.append("<td class=\"jt-tabpanel-item\">");
        builderContext_1.appendNewLine();
        builderContext_1.increaseIndent();
        builderContext_1.appendIndent();
        builderContext_1.append("<div class=\"jt-panel-title\">");
        builderContext_1.append(HtmlStringUtil.html(tab.getName()));
        builderContext_1.append("</div>");
        builderContext_1.appendNewLine();
        builderContext_1.decreaseIndent();
        builderContext_1.appendIndent();
        builderContext_1.append("</td>");
        builderContext_1.appendNewLine();
        builderContext_1.startContentBlock("__TAB_PANEL_ITEM_BODY_editProject");
        builderContext_1.appendIndent();
        builderContext_1.append("<div class=\"jt-panel-inactive\">");
        Map<String, Object> childTemplateParameters_6 = new StringHashMap<>();
        childTemplateParameters_6.put("p", ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
        TemplateComponent currentTemplateComponent_6 = builderContext_1.getCurrentTemplateComponent();
        // the tab's template is only known at runtime, so it is created by name
        String childTemplateName = tab.getTemplate();
        TemplateComponent childTemplateComponent_6;
        if (currentTemplateComponent_6 != null) {
          // A previous instance of a plugin tab is looked up by this name derived from p and the
          // tab's id. The ref name set below is the literal "tab" for every plugin tab, and the
          // child is registered under its template name.
          String childTemplateRefName = ParameterUtil.getParameterString("tab", new Object[]{((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")), tab.getId()});
          // The lookup uses the derived name, so a kept plugin tab is reused only for the same
          // project and tab id.
          childTemplateComponent_6 = builderContext_1.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent_6 == null) {
            // TemplateComponent.create instantiates the template by name, with this component as
            // parent and the derived name. A reused instance just receives the new parameter map.
            childTemplateComponent_6 = TemplateComponent.create(childTemplateName, currentTemplateComponent_6, childTemplateRefName, childTemplateParameters_6);
          } else {
            childTemplateComponent_6.setTemplateParameters(childTemplateParameters_6);
          }
        } else {
          childTemplateComponent_6 = TemplateComponent.create(childTemplateName);
          childTemplateComponent_6.setTemplateParameters(childTemplateParameters_6);
        }
        // Registers with the builder context the script dependencies of the template named at
        // runtime. The fixed children above have no such call.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext_1, childTemplateName);
        childTemplateComponent_6.setRefName("tab");
        // The project is given to the plugin child twice: as the "p" template parameter and as its
        // call param.
        childTemplateComponent_6.setCallParam(((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")));
        TemplateComponent parentTemplateComponent_6 = builderContext_1.getCurrentTemplateComponent();
        if (parentTemplateComponent_6 != null) {
          parentTemplateComponent_6.addChildTemplateComponent(childTemplateComponent_6.getTemplateName(), childTemplateComponent_6);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_6, builderContext_1);
        builderContext_1.append("</div>");
        builderContext_1.appendNewLine();
        builderContext_1.endContentBlock();
        builderContext_1.appendIndent();
        builderContext_1.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        builderContext_1.appendNewLine();
      }
    }
    // These closings run in both the importing and the normal branch: they end the inner row,
    // tbody and table, then the left cell.
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</tr>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</tbody>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</table>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</td>");
    builderContext_1.appendNewLine();
    builderContext_1.appendIndent();
    // The right cell holds the toolbar. Its only possible item is the delete link below.
    builderContext_1.append("<td align=\"right\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div");
    builderContext_1.append(" class=\"jt-toolbar\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div class=\"jt-toolbar-d-right\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    // The delete link is rendered under the same condition that delete() passes to
    // UserImpl.checkAccess: DELETE access on p, or p marked isImporting.
    if (((ProjectImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")), "Project")).isAccessible(OperationImpl.DELETE.get(), ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p"))) || PrimitiveAssociationSemantics.get(((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")), "isImporting", Boolean.class, null)) {
      builderContext_1.appendIndent();
      builderContext_1.append("<div class=\"jt-toolbar-item-d\">");
      builderContext_1.appendNewLine();
      builderContext_1.increaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("<a");
      builderContext_1.append(" cn=\"");
      builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("deleteCurrentProject"));
      builderContext_1.append("\"");
      builderContext_1.append(" p0=\"");
      // p is converted to a string by the typeConvertManager bean and HTML-escaped into the p0
      // attribute.
      builderContext_1.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
      builderContext_1.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
      builderContext_1.append(" id=\"");
      // Unlike the panel ids, checkId here also receives p along with the labeled name.
      builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("deleteCurrentProject"), ((Entity) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
      builderContext_1.append("\"");
      builderContext_1.append(" class=\"deleteIssueBut\"");
      builderContext_1.append(" href=\"javascript:void(0)\">Delete Project</a>");
      builderContext_1.appendNewLine();
      builderContext_1.decreaseIndent();
      builderContext_1.appendIndent();
      builderContext_1.append("</div>");
      builderContext_1.appendNewLine();
    }
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</td>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</tr>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</tbody>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</table>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.appendIndent();
    builderContext_1.append("<div class=\"jt-tabpanel-content\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    // Emits every body collected under the content block key, so all tab bodies end up inside
    // jt-tabpanel-content, apart from their header cells.
    builderContext_1.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_editProject");
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    // Save dialog child with an empty parameter map, built after the panel divs close. The
    // tabdeactivate handler calls showDlg on it through the children map.
    Map<String, Object> childTemplateParameters_7 = new StringHashMap<>();
    TemplateComponent currentTemplateComponent_7 = builderContext_1.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_7;
    if (currentTemplateComponent_7 != null) {
      String childTemplateName = "EditProjectSaveDialog";
      childTemplateComponent_7 = builderContext_1.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_7 == null) {
        childTemplateComponent_7 = new EditProjectSaveDialog_HtmlTemplateComponent(currentTemplateComponent_7, childTemplateName, childTemplateParameters_7);
      } else {
        childTemplateComponent_7.setTemplateParameters(childTemplateParameters_7);
      }
    } else {
      childTemplateComponent_7 = new EditProjectSaveDialog_HtmlTemplateComponent();
      childTemplateComponent_7.setTemplateParameters(childTemplateParameters_7);
    }
    childTemplateComponent_7.setRefName("EditProjectSaveDialog");
    TemplateComponent parentTemplateComponent_7 = builderContext_1.getCurrentTemplateComponent();
    if (parentTemplateComponent_7 != null) {
      parentTemplateComponent_7.addChildTemplateComponent(childTemplateComponent_7.getTemplateName(), childTemplateComponent_7);
    }
    // An anonymous AbstractWrapper is constructed around the dialog child, and its
    // shouldRenderUnWrapped returns true for any context.
    new AbstractWrapper(childTemplateComponent_7) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return true;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent_7, builderContext_1);
    // Closes the outermost EditProjectPanel div opened at the start of the method.
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap_2, final TBuilderContext builderContext_2) {
    Map<String, Object> childTemplateParameters_8 = new StringHashMap<>();
    // The nav list is recomputed with the current project name, so a reused breadcrumb gets
    // up-to-date parameters here too.
    childTemplateParameters_8.put("nav", ListSequence.<String[]>fromListAndArray(new ArrayList<String[]>(), new String[]{"Projects", UrlUtil.getHtmlTemplateUri("Projects", "")}, new String[]{PrimitiveAssociationSemantics.get((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>")}));
    TemplateComponent currentTemplateComponent_8 = builderContext_2.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_8;
    if (currentTemplateComponent_8 != null) {
      String childTemplateName = "AdminBreadcrumb";
      childTemplateComponent_8 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_8 != null) {
        childTemplateComponent_8.setTemplateParameters(childTemplateParameters_8);
      } else {
        childTemplateComponent_8 = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent_8, childTemplateName, childTemplateParameters_8);
      }
      currentTemplateComponent_8.addChildTemplateComponent(childTemplateComponent_8.getTemplateName(), childTemplateComponent_8);
    } else {
      childTemplateComponent_8 = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters_8);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_8, builderContext_2);
    // Negated form of the render test, so the tab children are built only for a project that is
    // not importing.
    if (!(PrimitiveAssociationSemantics.get((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p"), "isImporting", Boolean.class, null))) {
      Map<String, Object> childTemplateParameters_9 = new StringHashMap<>();
      childTemplateParameters_9.put("p", ((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_9 = builderContext_2.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_9;
      if (currentTemplateComponent_9 != null) {
        String childTemplateName = "EditProjectMain";
        childTemplateComponent_9 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_9 != null) {
          childTemplateComponent_9.setTemplateParameters(childTemplateParameters_9);
        } else {
          childTemplateComponent_9 = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent_9, childTemplateName, childTemplateParameters_9);
        }
        currentTemplateComponent_9.addChildTemplateComponent(childTemplateComponent_9.getTemplateName(), childTemplateComponent_9);
      } else {
        childTemplateComponent_9 = new EditProjectMain_HtmlTemplateComponent(childTemplateParameters_9);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_9, builderContext_2);
      Map<String, Object> childTemplateParameters_10 = new StringHashMap<>();
      childTemplateParameters_10.put("p", ((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      // As in renderTemplate, only the Assignees child also receives isNew.
      childTemplateParameters_10.put("isNew", ((Boolean) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("isNew")));
      TemplateComponent currentTemplateComponent_10 = builderContext_2.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_10;
      if (currentTemplateComponent_10 != null) {
        String childTemplateName = "EditProjectAssignees";
        childTemplateComponent_10 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_10 != null) {
          childTemplateComponent_10.setTemplateParameters(childTemplateParameters_10);
        } else {
          childTemplateComponent_10 = new EditProjectAssignees_HtmlTemplateComponent(currentTemplateComponent_10, childTemplateName, childTemplateParameters_10);
        }
        currentTemplateComponent_10.addChildTemplateComponent(childTemplateComponent_10.getTemplateName(), childTemplateComponent_10);
      } else {
        childTemplateComponent_10 = new EditProjectAssignees_HtmlTemplateComponent(childTemplateParameters_10);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_10, builderContext_2);
      Map<String, Object> childTemplateParameters_11 = new StringHashMap<>();
      childTemplateParameters_11.put("p", ((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_11 = builderContext_2.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_11;
      if (currentTemplateComponent_11 != null) {
        String childTemplateName = "ProjectSubsystems";
        childTemplateComponent_11 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_11 != null) {
          childTemplateComponent_11.setTemplateParameters(childTemplateParameters_11);
        } else {
          childTemplateComponent_11 = new ProjectSubsystems_HtmlTemplateComponent(currentTemplateComponent_11, childTemplateName, childTemplateParameters_11);
        }
        currentTemplateComponent_11.addChildTemplateComponent(childTemplateComponent_11.getTemplateName(), childTemplateComponent_11);
      } else {
        childTemplateComponent_11 = new ProjectSubsystems_HtmlTemplateComponent(childTemplateParameters_11);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_11, builderContext_2);
      Map<String, Object> childTemplateParameters_12 = new StringHashMap<>();
      childTemplateParameters_12.put("p", ((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_12 = builderContext_2.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_12;
      if (currentTemplateComponent_12 != null) {
        String childTemplateName = "ProjectVersions";
        childTemplateComponent_12 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_12 != null) {
          childTemplateComponent_12.setTemplateParameters(childTemplateParameters_12);
        } else {
          childTemplateComponent_12 = new ProjectVersions_HtmlTemplateComponent(currentTemplateComponent_12, childTemplateName, childTemplateParameters_12);
        }
        currentTemplateComponent_12.addChildTemplateComponent(childTemplateComponent_12.getTemplateName(), childTemplateComponent_12);
      } else {
        childTemplateComponent_12 = new ProjectVersions_HtmlTemplateComponent(childTemplateParameters_12);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_12, builderContext_2);
      Map<String, Object> childTemplateParameters_13 = new StringHashMap<>();
      childTemplateParameters_13.put("p", ((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      TemplateComponent currentTemplateComponent_13 = builderContext_2.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_13;
      if (currentTemplateComponent_13 != null) {
        String childTemplateName = "ProjectBuilds";
        childTemplateComponent_13 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_13 != null) {
          childTemplateComponent_13.setTemplateParameters(childTemplateParameters_13);
        } else {
          childTemplateComponent_13 = new ProjectBuilds_HtmlTemplateComponent(currentTemplateComponent_13, childTemplateName, childTemplateParameters_13);
        }
        currentTemplateComponent_13.addChildTemplateComponent(childTemplateComponent_13.getTemplateName(), childTemplateComponent_13);
      } else {
        childTemplateComponent_13 = new ProjectBuilds_HtmlTemplateComponent(childTemplateParameters_13);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_13, builderContext_2);
      // Plugin tabs use the same derived lookup name, the literal ref name "tab" and the call
      // param as in renderTemplate, but without the LinkUtil script registration.
      for (final ProjectTab tab : ((ProjectTabs) ServiceLocator.getBean("projectTabs")).getTabs()) {
        Map<String, Object> childTemplateParameters_14 = new StringHashMap<>();
        childTemplateParameters_14.put("p", ((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
        TemplateComponent currentTemplateComponent_14 = builderContext_2.getCurrentTemplateComponent();
        String childTemplateName = tab.getTemplate();
        TemplateComponent childTemplateComponent_14;
        if (currentTemplateComponent_14 != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("tab", new Object[]{((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")), tab.getId()});
          childTemplateComponent_14 = builderContext_2.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent_14 == null) {
            childTemplateComponent_14 = TemplateComponent.create(childTemplateName, currentTemplateComponent_14, childTemplateRefName, childTemplateParameters_14);
          } else {
            childTemplateComponent_14.setTemplateParameters(childTemplateParameters_14);
          }
        } else {
          childTemplateComponent_14 = TemplateComponent.create(childTemplateName);
          childTemplateComponent_14.setTemplateParameters(childTemplateParameters_14);
        }
        childTemplateComponent_14.setRefName("tab");
        childTemplateComponent_14.setCallParam(((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("p")));
        // Registration is guarded by its own null test because the parentless branch above has no
        // component to register with.
        if (currentTemplateComponent_14 != null) {
          currentTemplateComponent_14.addChildTemplateComponent(childTemplateComponent_14.getTemplateName(), childTemplateComponent_14);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_14, builderContext_2);
      }
    }
    // The dialog is built last with empty parameters, matching its position after the panel in
    // renderTemplate.
    Map<String, Object> childTemplateParameters_15 = new StringHashMap<>();
    TemplateComponent currentTemplateComponent_15 = builderContext_2.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_15;
    if (currentTemplateComponent_15 != null) {
      String childTemplateName = "EditProjectSaveDialog";
      childTemplateComponent_15 = builderContext_2.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_15 != null) {
        childTemplateComponent_15.setTemplateParameters(childTemplateParameters_15);
      } else {
        childTemplateComponent_15 = new EditProjectSaveDialog_HtmlTemplateComponent(currentTemplateComponent_15, childTemplateName, childTemplateParameters_15);
      }
      currentTemplateComponent_15.addChildTemplateComponent(childTemplateComponent_15.getTemplateName(), childTemplateComponent_15);
    } else {
      childTemplateComponent_15 = new EditProjectSaveDialog_HtmlTemplateComponent(childTemplateParameters_15);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_15, builderContext_2);
  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap_3, final PopulateParameters populateParameters) {
  }

  /**
   * Commits pending changes and then refreshes the whole component. The same transaction wrapper
   * appears in all four public methods. If the thread has no session, or one that is not this
   * executor's, the method opens its own transaction (prolog, then start) and closes it in finally
   * with epilog. Otherwise the work runs inside the caller's session.
   */
  public void save() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    // Example: a call with no thread session gives a null tran, so useExec is true and the session
    // from prolog is later passed to epilog. When the thread already runs in exec's session,
    // useExec is false and none of prolog, start, handleException or epilog is called.
    boolean useExec = tran == null || (tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The intermediate commit is requested on the session DnqUtils reports as current, which
      // holds the property writes made by the save handler.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The refresh is queued only after the commit call returns, so a throw from the commit skips
      // it.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // With an owned transaction, the executor handles the failure and DoNothingException
      // replaces it. Without one, runtime exceptions propagate unchanged and checked ones are
      // wrapped in RuntimeException for the caller.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reverts pending changes with intermediateAbort, then queues refreshes of only the
   * EditProjectMain and AdminBreadcrumb children plus an info message. The other tabs are not
   * refreshed here. It uses the same transaction wrapper as save().
   */
  public void cancel() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || (tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Both children are looked up by name in the children map filled during rendering or tree
      // building.
      Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("EditProjectMain")), HtmlTemplate.refresh(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("EditProjectMain"))));
      Widget.addCommandResponseSafe(((AdminBreadcrumb_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("AdminBreadcrumb")), HtmlTemplate.refresh(((AdminBreadcrumb_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("AdminBreadcrumb"))));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Current changes have been reverted."));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes the given project after an access check, reports it, and redirects to the project
   * list, all inside one wrapped transaction. Nothing is deleted unless checkAccess returns
   * normally; a throw from it goes to the catch, skipping the deletion, the message and the
   * redirect.
   */
  public void delete(final Entity p) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || (tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          // The same condition that decides whether the delete link is rendered, evaluated here
          // for the entity passed in rather than the template's p.
          return ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(OperationImpl.DELETE.get(), p) || PrimitiveAssociationSemantics.get(p, "isImporting", Boolean.class, null);
        }
      }, "You have no enough permissions to delete this project.");
      ProjectImpl.deleteProject(p);
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Project has been deleted."));
      // When the thread's session equals the executor's session, backToList runs its script inside
      // this transaction without opening another one.
      backToList();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues a JavaScript eval response that sends the browser to the Projects template URI through
   * Webr.Event.redirect. The script is built with ContentBuilder in the same indented style as the
   * page markup.
   */
  public void backToList() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || (tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // setInterval with 1000 ms first fires one second after the script runs, so a message
            // queued just before, as delete() does, is visible for about a second before the
            // redirect.
            builderContext.append("window.setInterval(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.redirect(\"");
            // The Projects URI goes through BaseHtmlStringUtil.stringLiteral and is placed between
            // the quote characters written around it here.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Projects", "")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}, 1000);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap_4 = new StringHashMap<>();
      // p is converted to an Entity; a missing action parameter is handed to fromString as null.
      MapSequence.fromMap(rootMap_4).put("p", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("p")), Entity.class.getName()));
      MapSequence.fromMap(rootMap_4).put("shortName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("shortName")), String.class.getName()));
      // isNew is converted by the primitive boolean class name and cast to Boolean. A null result
      // is later replaced with false in onEnter.
      MapSequence.fromMap(rootMap_4).put("isNew", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("isNew")), boolean.class.getName()));
      return rootMap_4;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Factory for use inside a builder context. It reuses the child kept under localName from the
   * previous build, or constructs one under the current component, or a parentless one when there
   * is no current component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String localName, Map<String, Object> templateParameters) {
    TemplateComponent thiz = builderContext.getCurrentTemplateComponent();
    TemplateComponent component = null;
    if (thiz != null) {
      component = builderContext.getOldChildTemplateComponent(localName);
      if (component == null) {
        component = new EditProject_RootHtmlTemplateComponent(thiz, localName);
      }
    } else {
      component = new EditProject_RootHtmlTemplateComponent();
    }
    // Parameters are set on every path, so even a reused component gets the new map in place of
    // its old one.
    component.setTemplateParameters(templateParameters);
    return component;
  }
}
