/*
 * Implements a web dialog for attaching a custom field to a project or updating one that is
 * already attached. It renders a panel with focus, close, Save and Cancel controls around a nested
 * child component named "cpcfd". That child receives the project, the project custom field and an
 * edit flag from this component's template variables. showDlg stores those variables and an
 * onSubmit callback, loads the template and makes the dialog visible. submit either commits the
 * existing field or links the field chosen in the child to the project, then hides the dialog and
 * runs the callback, while dismiss aborts the session's pending changes and hides it. All three
 * action methods run through the executor that createExecutor sets up and act on the current
 * transient session.
 */
package jetbrains.charisma.customfields.ui;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectCustomFieldDialog_HtmlTemplateComponent extends TemplateComponent {

  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ProjectCustomFieldDialog" with neither a controller nor a parent
   * component; the no-argument constructor below does the same without parameters.
   */
  public ProjectCustomFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldDialog", templateParameters);
  }

  public ProjectCustomFieldDialog_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldDialog");
  }

  /**
   * Click events on the close and cancel widgets both lead to dismiss, and Save leads to submit.
   * The three methodCall_ event paths let a client invoke showDlg, submit and dismiss by name.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ProjectCustomFieldDialog_HtmlTemplateComponent.this.dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ProjectCustomFieldDialog_HtmlTemplateComponent.this.dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ProjectCustomFieldDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        // The three showDlg arguments come from event parameters named with a "__param__" prefix
        // plus the argument name, typed as two entities and a no-argument closure.
        ProjectCustomFieldDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.<Entity>getEventParameter("__param__p", Entity.class), ControllerOperations.<Entity>getEventParameter("__param__cf", Entity.class), ControllerOperations.<_FunctionTypes._void_P0_E0>getEventParameter("__param__onSubmit", _FunctionTypes._void_P0_E0.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        ProjectCustomFieldDialog_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_dismiss")) {
      public void handle() {
        ProjectCustomFieldDialog_HtmlTemplateComponent.this.dismiss();
      }
    });
  }

  protected void createExecutor() {
    // showDlg, submit and dismiss all read this executor field, so it must be set before any of
    // them runs.
    executor = new LongTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  protected void onEnter() {
    // Resets the edit flag on entry; showDlg later overwrites it depending on whether an existing
    // field was passed.
    getTemplateVariables().put("edit", false);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same id is passed to setRefreshElementId and checked by tryRenderHidden, so refreshes
    // and hidden rendering target the outer dialog element written below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldChooser"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup at all is written by this method.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The outer div's cn ref path and id come from "customFieldChooser", the widget that showDlg,
    // submit and dismiss look up to show or hide the dialog.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldChooser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldChooser"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel cfChooserDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    // Focus anchor; its ref path makes it reachable as the "getFocus" widget.
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The title depends only on the projectCustomField variable: after showDlg(p, null, cb) it
    // reads "Attach custom field", and after showDlg(p, cf, cb) with a non-null cf it reads
    // "Update custom field".
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectCustomField"), null) ? "Attach" : "Update")));
    builderContext.append(" custom field");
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
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    // The child gets p, projectCustomField and edit under the names project, pcf and edit;
    // doBuildComponentTree builds the same map, so the two must stay in step.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("p"));
    childTemplateParameters.put("pcf", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectCustomField"));
    childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("edit"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cpcfd";
      // A child named "cpcfd" left from an earlier build is reused with fresh parameters, so the
      // same child instance survives re-rendering; only when none exists is a new one created
      // under this component.
      TemplateComponent templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (templateComponent == null) {
        templateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        templateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent = templateComponent;
    } else {
      // Without a current component the child is created without a parent, and its parameters are
      // set afterwards.
      childTemplateComponent = new ContentProjectCFDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "cpcfd" is the key submit later uses to find this child among the children of
    // this component.
    childTemplateComponent.setRefName("cpcfd");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return true;
      }
    };
    // The child's markup is written inline here, inside the centre div, before that div is closed.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Save and Cancel buttons carry the "submit" and "cancel" ref paths, which initEventHandlers
    // binds to submit and dismiss.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button-default\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button\"");
    builderContext.append(">Cancel</button>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child setup in renderTemplate without writing any markup, so the "cpcfd" child
   * exists in the component tree and is registered with this component before event handling. With
   * no current component it uses the child's parameter constructor and registers nothing.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("p"));
    childTemplateParameters.put("pcf", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectCustomField"));
    childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("edit"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cpcfd";
      TemplateComponent templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        templateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      childTemplateComponent = templateComponent;
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Stores the dialog state before loading the template, so the render that load triggers sees the
   * new p, projectCustomField and edit values. Passing a null cf puts the dialog into attach mode,
   * and a non-null cf into update mode.
   */
  public void showDlg(Entity p, Entity cf, _FunctionTypes._void_P0_E0 onSubmit) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // a new transaction is only started when the thread is not already inside the executor's session
    boolean useExec = tran == null || tran != exec.getSession();
    // prolog returns the session that epilog closes in the finally block; when the thread already
    // runs in the executor's session, both steps are skipped and the work joins that session.
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Example: cf null gives edit false and the title "Attach"; any existing cf gives edit true
      // and "Update".
      getTemplateVariables().put("edit", !EntityOperations.equals(cf, null));
      getTemplateVariables().put("projectCustomField", cf);
      getTemplateVariables().put("p", p);
      getTemplateVariables().put("onSubmit", onSubmit);

      // The template is loaded first and the dialog element is made visible second, both queued as
      // command responses.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("customFieldChooser")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("customFieldChooser")).getWidgetId(), true));
    } catch(Throwable ex) {
      // Inside its own executor run, the exception goes to handleException and is replaced by
      // DoNothingException. When joining an outer session it is rethrown unchecked, with checked
      // exceptions wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only if this call opened the session in prolog, and it runs even after an
      // early return or an exception.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * In update mode (projectCustomField already set) it only commits the pending changes. In attach
   * mode it reads the field the child placed in its own "pcf" parameter. If that is null, it shows
   * an error and returns with the dialog still open and onSubmit not called. Otherwise it stores
   * that field, links it to the project and commits.
   */
  private void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      if (!EntityOperations.equals((Entity)getTemplateVariables().get("projectCustomField"), null)) {
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } else {
        // Relies on the child being registered under "cpcfd" as a
        // ContentProjectCFDialog_HtmlTemplateComponent; the selection is read from the child's
        // template parameters, not from this component's variables.
        if (EntityOperations.equals((Entity)((ContentProjectCFDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cpcfd")).getTemplateParameters().get("pcf"), null)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You have not selected custom field!"));
          // The return still passes through the finally block, so the executor's epilog runs for
          // this early exit too.
          return;
        } else {
          // Storing the chosen field here makes this component's state match update mode before
          // the link is created.
          getTemplateVariables().put("projectCustomField", (Entity)((ContentProjectCFDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cpcfd")).getTemplateParameters().get("pcf"));
          // Creates an aggregation between p and the field, with "fields" on the project side and
          // "project" on the field side, then commits it.
          AggregationAssociationSemantics.createOneToMany((Entity)getTemplateVariables().get("p"), "fields", "project", (Entity)getTemplateVariables().get("projectCustomField"));
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
      }

      // The dialog is hidden and unloaded before the stored onSubmit callback runs, and that
      // callback runs only after the commit. submit expects showDlg to have stored a non-null
      // callback; otherwise the failure is handled by the catch below.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("customFieldChooser")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("customFieldChooser")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));

      ((_FunctionTypes._void_P0_E0)getTemplateVariables().get("onSubmit")).invoke();
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Discards the pending changes of the current transient session with an intermediate abort
   * before hiding and unloading the dialog; close and cancel both end here.
   */
  private void dismiss() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("customFieldChooser")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("customFieldChooser")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses an old child with the given templateName from the builder context, or creates one under
   * the current component. Parameters are always replaced by templateParameters. With no current
   * component, the new instance uses the default template name, and the templateName argument is
   * not used.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
