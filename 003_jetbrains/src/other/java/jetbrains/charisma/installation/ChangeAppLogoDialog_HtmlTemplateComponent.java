/*
 * Builds a 300px-wide "Change logo" dialog that embeds a child logo panel under the ref name "alp"
 * and handles its OK, Cancel and close actions. renderTemplate writes the dialog markup and
 * renders the child inline, while doBuildComponentTree creates and registers the same child
 * without writing any markup. initEventHandlers sends widget clicks and named method-call events
 * to submit, dismiss and showDlg. Each of those three runs inside the executor's transaction and
 * queues command responses that show or hide the "logoUploadDialog" widget. showDlg reads the
 * child registered as "alp", so a render or tree build must already have registered that child.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose default template name is "ChangeAppLogoDialog"; its child panel and its
 * widgets are looked up by the fixed names used in the markup below.
 */
public class ChangeAppLogoDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent they receive, and
   * whichever is not given reaches the superclass as null.
   */
  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The stand-alone forms pass no controller and no parent and use the fixed template name;
   * getTemplateComponent uses the no-argument form when the builder has no current component.
   */
  public ChangeAppLogoDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangeAppLogoDialog", templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent() {
    super(null, null, "ChangeAppLogoDialog");
  }

  /**
   * Three widget clicks and three named event paths lead to the same three methods. Both
   * "closeLogoUploadDlg" and "dismiss" call dismiss, so the close link and the Cancel button
   * behave the same.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("closeLogoUploadDlg").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }

    }));
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }

    }));
    addEventHandler(new TemplateEventHandler(getWidget("dismiss").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }

    }));

    // These handlers answer events addressed by method name rather than by a widget click, so the
    // same actions can be triggered as "methodCall_submit" and the like.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {

      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }

    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_dismiss")) {

      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }

    });

    // The two showDlg arguments come from the event parameters "__param__amd" and
    // "__param__onLogoSubmit", read as an Entity and a one-argument callback.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {

      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param__amd", com.jetbrains.teamsys.database.Entity.class), ControllerOperations.getEventParameter("__param__onLogoSubmit", _FunctionTypes._void_P1_E0.class));
      }

    });
  }

  /**
   * submit, dismiss and showDlg all read this executor field, so it has to be set before any of
   * them runs.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * The dialog's element id is the full labeled input name of "logoUploadDialog" and is recorded
   * as the refresh element id. If tryRenderHidden reports that it handled rendering, no markup is
   * written at all.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The dialog's root div carries the ref path and the escaped, checked id, then holds a tools
    // bar, a title, a centre area with the child panel and a footer with two buttons.
    builderContext.appendIndent();
    {
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoUploadDialog"));
      builderContext.append("\"");
      // Every interactive element gets the same four parts: a cn ref path, the template parameter
      // attributes, an HTML-escaped checked id, and its class. The names used here ("getFocus",
      // "closeLogoUploadDlg", "submit", "dismiss") match the names passed to getWidget in
      // initEventHandlers.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel jt-dialog\"");
      builderContext.append(" style=\"width: 300px\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-tools\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          // An empty focus anchor comes before the close link; its href does nothing when
          // followed.
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-dialod-focus\"");
          builderContext.append(" href=\"javascript:void(0)\"></a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeLogoUploadDlg"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeLogoUploadDlg"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-dialog-close\"");
          builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">Change logo</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            {
              // Reuses the child that the builder context keeps from the previous build under
              // "alp", giving it a new, empty parameter map, or creates one parented to this
              // component. When there is no current component, a stand-alone panel is created
              // instead.
              Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
              TemplateComponent childTemplateComponent;
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                String childTemplateName = "alp";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // The ref name is set to "alp" on both branches, so the reused child and a new one
              // are addressed the same way.
              childTemplateComponent.setRefName("alp");
              {
                // Registering the child under its template name is what lets dismiss and showDlg
                // find it later through getChildrenTemplateComponents(...).get("alp").
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                  currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
              }
              // The child's markup is written inline at the current indentation, inside the centre
              // div that is still open.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Right-aligned footer holding the OK button ("submit") and the Cancel button ("dismiss"),
        // both styled as jt-button.
        builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button\"");
              builderContext.append(">OK</button>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dismiss"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dismiss"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button\"");
              builderContext.append(">Cancel</button>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Creates the same "alp" child as renderTemplate does, but writes no markup: it reuses the old
   * child with a new, empty parameter map or creates a new one, and registers it directly on the
   * current component. Unlike renderTemplate, it does not call setRefName, and its branch without
   * a current component uses the constructor that takes the parameter map.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "alp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so that its own subtree is built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * OK only queues the command that hides the dialog; this method itself does not touch the child
   * panel or its variables.
   */
  public void submit() {
    // If the thread's session is already the executor's session, the body runs in it and prolog,
    // start and epilog are skipped. Otherwise prolog opens a session, start is called, and the
    // finally block always passes that session to epilog, even when the body throws.
    ITransactionExecutor $exec$15 = executor;
    TransientStoreSession $tran$15 = $exec$15.getThreadSession();
    boolean $useExec$15;
    if ($tran$15 != null && $tran$15 == $exec$15.getSession()) {
      $useExec$15 = false;
    } else {
      $tran$15 = $exec$15.prolog();
      $useExec$15 = true;
    }
    try {
      if ($useExec$15) {
        $exec$15.start();
      }
      {
        // Queues setVisible(false) for the dialog widget, attached to that same widget as its
        // command response.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
      }
    } catch (Throwable ex) {
      if ($useExec$15) {
        $exec$15.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);

    } finally {
      if ($useExec$15) {
        $exec$15.epilog($tran$15);
      }
    }
  }

  /**
   * Cancel and close first queue a script that clears the highlight and empties the value of the
   * child's "logoFileInput" element, and then hide the dialog the same way submit does. The
   * transaction and exception handling follow the pattern in submit.
   */
  public void dismiss() {
    ITransactionExecutor $exec$16 = executor;
    TransientStoreSession $tran$16 = $exec$16.getThreadSession();
    boolean $useExec$16;
    if ($tran$16 != null && $tran$16 == $exec$16.getSession()) {
      $useExec$16 = false;
    } else {
      $tran$16 = $exec$16.prolog();
      $useExec$16 = true;
    }
    try {
      if ($useExec$16) {
        $exec$16.start();
      }
      {
        // The script text is produced by a builder callback, turned into a string by
        // ContentBuilder, and sent as an eval response; it runs before the hide command because it
        // is queued first.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // The child's widget id goes through stringLiteral before it is placed between the
              // double quotes of the script. Each of the two statements looks the element up
              // separately with cr.findGlobal.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("alp")).getWidget("logoFileInput").getWidgetId()));
              builderContext.append("\", []).unHighlight();");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("alp")).getWidget("logoFileInput").getWidgetId()));
              builderContext.append("\", []).value = \"\";");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }

        }, false, this)));
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
      }
    } catch (Throwable ex) {
      if ($useExec$16) {
        $exec$16.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);

    } finally {
      if ($useExec$16) {
        $exec$16.epilog($tran$16);
      }
    }
  }

  /**
   * Stores amd as "amd" and onLogoSubmit as "onSubmit" in the template variables of the child
   * registered as "alp", then reloads and refreshes this component and makes the dialog visible.
   * The cast means the child under "alp" must be an AppLogoPanel_HtmlTemplateComponent. The
   * transaction and exception handling follow the pattern in submit.
   */
  public void showDlg(Entity amd, _FunctionTypes._void_P1_E0<? super com.jetbrains.teamsys.database.Entity> onLogoSubmit) {
    ITransactionExecutor $exec$17 = executor;
    TransientStoreSession $tran$17 = $exec$17.getThreadSession();
    boolean $useExec$17;
    if ($tran$17 != null && $tran$17 == $exec$17.getSession()) {
      $useExec$17 = false;
    } else {
      $tran$17 = $exec$17.prolog();
      $useExec$17 = true;
    }
    try {
      if ($useExec$17) {
        $exec$17.start();
      }
      {
        ((AppLogoPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("alp")).getTemplateVariables().put("amd", amd);
        ((AppLogoPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("alp")).getTemplateVariables().put("onSubmit", onLogoSubmit);
        // The responses are queued in this order: load, then refresh, then setVisible(true). All
        // three come after the child's variables have been stored.
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), true));
      }
    } catch (Throwable ex) {
      if ($useExec$17) {
        $exec$17.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);

    } finally {
      if ($useExec$17) {
        $exec$17.epilog($tran$17);
      }
    }
  }

  /**
   * Static factory used while building a parent template. With a current component, it returns the
   * old child kept under templateName, or a new one parented to the current component. Without
   * one, it returns a stand-alone dialog. The parameters are set on the result in every case,
   * including a reused instance. For example, two successive builds that use the same name return
   * the same instance if the builder context still reports it as an old child, and it carries the
   * second build's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
