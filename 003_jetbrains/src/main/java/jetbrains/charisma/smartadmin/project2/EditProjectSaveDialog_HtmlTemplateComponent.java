/*
 * Renders an "unsaved changes" confirmation dialog as HTML and provides server-side methods that
 * show or hide it by queuing command responses. renderTemplate writes one outer dialog div
 * containing a tools bar (a focus anchor and a close anchor), a title, a "Save changes?" message
 * and Save/Dismiss buttons. Each interactive element gets a cn ref path and an id built from the
 * component's full labeled input name. initEventHandlers routes two event paths to showDlg and
 * hideDlg. Both methods run their work inside the executor's transaction and open their own only
 * when the thread is not already in it. getTemplateComponent reuses a child component from an
 * earlier render when one exists.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EditProjectSaveDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors that take a parent pass a null action controller, and those without one pass
   * a null parent.
   */
  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name defaults to "EditProjectSaveDialog".
   */
  public EditProjectSaveDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProjectSaveDialog", templateParameters);
  }

  public EditProjectSaveDialog_HtmlTemplateComponent() {
    super(null, null, "EditProjectSaveDialog");
  }

  /**
   * An event arriving on "methodCall_showDlg" or "methodCall_hideDlg" calls the matching method,
   * so these strings and the method names must stay in step.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        EditProjectSaveDialog_HtmlTemplateComponent.this.showDlg();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hideDlg")) {
      public void handle() {
        EditProjectSaveDialog_HtmlTemplateComponent.this.hideDlg();
      }
    });
  }

  /**
   * showDlg and hideDlg read this executor and compare its session with the thread's session to
   * decide whether to open a transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * The id is recorded as the refresh element id before the hidden check, so it is set even when
   * no markup is emitted.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) { 
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveDlg")} );
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, return early so the visible markup
    // is not appended as well.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each element id is HTML-escaped after checkId, and template parameter attributes are added
    // right after the cn attribute.
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectSaveDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 220px\"");
    builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-tools\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      // The empty focus anchor uses a javascript:void(0) href, so activating it does not navigate
      // the page.
      builderContext.appendIndent();builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
      builderContext.append(" href=\"javascript:void(0)\"></a>");builderContext.appendNewLine();
      // The widget id of this close anchor is what showDlg's script focuses.
      builderContext.appendIndent();builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditProjectSaveDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditProjectSaveDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      // &#39; is the HTML character reference for an apostrophe, so the title text does not
      // contain a raw quote.
      builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-title\">There&#39;re unsaved changes</div>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-wrapper\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("Save changes?");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      // The button row opens only after the wrapper div has closed, so it is a sibling of the
      // wrapper inside the outer dialog div.
      builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
      // The Save and Dismiss buttons carry the refs editProjectSaveOk and editProjectSaveCancel,
      // and their markup is built the same way as the anchors.
      builderContext.appendIndent();builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectSaveOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Save</button>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectSaveCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectSaveCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Dismiss</button>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
                    // There are four decreases here but only three increases for the button row,
                    // so this last one undoes the increase made after the outer div opened, and
                    // the closing tag lines up with the opening one.
                    builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
  }
  
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Queues a command that makes the dialog visible, then a script that focuses its close link.
   * Exceptions are routed through the executor when this call opened the transaction, and rethrown
   * otherwise.
   */
  public void showDlg() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    // The thread's session is reused only when it is the executor's own session. When it is null
    // or a different session, prolog opens one and useExec marks that this call owns it.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The widget is looked up twice by the same name, once as the response target and once for
      // its id passed to HtmlDialog.setVisible with true.
      Widget.addCommandResponseSafe((getWidget(ParameterUtil.getParameterString("editProjectSaveDlg"))), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editProjectSaveDlg")).getWidgetId(), true));
      // The script text is cr.findGlobal("<id>", []).focus(), with the close anchor's widget id
      // passed through stringLiteral so that it forms a valid JavaScript string literal.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeEditProjectSaveDlg").getWidgetId()));
          builderContext.append("\", []).focus();");builderContext.appendNewLine();
          builderContext.appendNewLine();
         }
      }, false, this)));
    } catch(Throwable ex) {
      // When this call owns the transaction, the executor handles the exception and the caller
      // receives a DoNothingException instead of the original.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // Without an owned transaction, runtime exceptions propagate unchanged and checked ones are
      // wrapped in a RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog ran in this call, so a transaction that was already in
      // progress is left open for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction protocol as showDlg but only queues setVisible with false, with no
   * focus script.
   */
  public void hideDlg() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe((getWidget(ParameterUtil.getParameterString("editProjectSaveDlg"))), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editProjectSaveDlg")).getWidgetId(), false));
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Inside a parent render, the child with this template name from the previous render is reused,
   * and a new child is created only when there is none. Without a current component, a standalone
   * instance with the default name is built. The given parameters are applied in every case,
   * including to a reused component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditProjectSaveDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditProjectSaveDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
