/*
 * Renders a box that, on a paged issue list, offers to extend the selection from the issues on the
 * current page to all found issues, or reports that all are selected and offers to clear that.
 * State is kept in the template variables "visible", "allSelected" and "issuesOnPageCount", while
 * the total count comes from the "pagerInfo" template parameter. The two rendered links fire click
 * events that call setSelectAll. Callers reach setVisible and setSelectAll through "methodCall_"
 * event paths. Those methods change the variables and queue refresh responses so the client
 * redraws the box. Each method body runs inside the executor's transaction, opening one only when
 * the thread does not already hold the executor's session.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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

public class SelectAllIssues_HtmlTemplateComponent extends TemplateComponent {
  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "SelectAllIssues", the same name getTemplateComponent
   * relies on for a root component.
   */
  public SelectAllIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAllIssues", templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent() {
    super(null, null, "SelectAllIssues");
  }

  protected void initEventHandlers() {
    // The widget names here match the anchors rendered in renderTemplate. Clicking
    // "selectAllIssues" sets the flag to true, and clicking "clearAllIssuesSelection" sets it to
    // false.
    addEventHandler(new TemplateEventHandler(getWidget("selectAllIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectAllIssues_HtmlTemplateComponent.this.setSelectAll(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("clearAllIssuesSelection").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectAllIssues_HtmlTemplateComponent.this.setSelectAll(false);
      }
    }));

    // Both event parameters are unboxed into primitive arguments, so a request to this path must
    // carry "__param__visible" and "__param__issuesCountOnPage".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setVisible")) {
      public void handle() {
        SelectAllIssues_HtmlTemplateComponent.this.setVisible(ControllerOperations.getEventParameter("__param__visible", Boolean.class), ControllerOperations.getEventParameter("__param__issuesCountOnPage", Integer.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setSelectAll")) {
      public void handle() {
        SelectAllIssues_HtmlTemplateComponent.this.setSelectAll(ControllerOperations.getEventParameter("__param__selectAll", Boolean.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isVisibleAndAllSelected")) {
      public void handle() {
        SelectAllIssues_HtmlTemplateComponent.this.isVisibleAndAllSelected();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getAllSize")) {
      public void handle() {
        SelectAllIssues_HtmlTemplateComponent.this.getAllSize();
      }
    });
  }

  /**
   * Every method below checks this executor's session to decide whether to open its own
   * transaction through prolog, start and epilog.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Both flags start false because renderTemplate and isVisibleAndAllSelected cast them to Boolean
   * and unbox them. "issuesOnPageCount" is not set here. It is read only when "visible" is true,
   * and "visible" only becomes true through setVisible, which stores the count first.
   */
  protected void onEnter() {
    getTemplateVariables().put("allSelected", false);
    getTemplateVariables().put("visible", false);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of "messageContent" unless an "id"
    // parameter is given. Registering it as the refresh element id lets later refresh responses
    // replace this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messageContent"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing more is written for
    // this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("messageContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messageContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The banner appears only when the box is visible and the found issues do not all fit on one
    // page. For example, with page size 50 and total 120 it shows. With page size 50 and total 30
    // only the empty outer div is written.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("visible") && ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize() < ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"selectAll\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // With everything selected, the total count and a clear link are shown. Otherwise the page
      // count and a link to select all are shown.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allSelected")) {
        builderContext.appendIndent();
        builderContext.append("All ");
        // getAllSize is called through the current component cast to this class, so it formats
        // this component's "pagerInfo".
        builderContext.append(HtmlStringUtil.html(((SelectAllIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllSize()));
        builderContext.append(" found issues selected.<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearAllIssuesSelection"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearAllIssuesSelection"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Clear selection.</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("You have selected ");
        // This is the count last passed to setVisible, not the pager's page size.
        builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issuesOnPageCount")));
        builderContext.append(" issues that are displayed on this page. Do you want to <a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAllIssues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllIssues"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">select all ");
        builderContext.append(HtmlStringUtil.html(((SelectAllIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllSize()));
        builderContext.append("</a> found issues?");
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

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * The count is stored on every call. Visibility changes, the "allSelected" reset, and the load
   * and refresh responses happen only when the flag actually changes. For example, calling
   * setVisible(true, 20) and then setVisible(true, 25) stores 25 but queues no refresh on the
   * second call, so the shown count updates only at the next refresh.
   */
  public void setVisible(boolean visible, int issuesCountOnPage) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    // If the thread already runs in the executor's session, the body runs inline. Otherwise prolog
    // opens a transaction that this call owns and must close.
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      getTemplateVariables().put("issuesOnPageCount", issuesCountOnPage);
      if (((Boolean) getTemplateVariables().get("visible")) != visible) {
        getTemplateVariables().put("visible", visible);
        getTemplateVariables().put("allSelected", false);
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }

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
      // Only the transaction opened by prolog in this call is ended here, never an inherited one.
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Stores the flag and queues a refresh of the box without touching "visible". When clearing, it
   * also sends a script that triggers the page's check-all checkbox if that checkbox is checked,
   * so the client checkbox is unchecked along with the server flag.
   */
  public void setSelectAll(boolean selectAll) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The refresh is queued on every call, even when the flag already had this value.
      getTemplateVariables().put("allSelected", selectAll);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      if (!selectAll) {
        // ContentBuilder.toString renders the closure's text in the context of this component, and
        // the resulting string is sent as a JavaScript eval response.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (charisma.smartui.SelectionActions.checkAllCheckbox.checked) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.SelectionActions.triggCheckAllCheckbox();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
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
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Returns true only when both flags are true. It uses the same transaction handling as the other
   * methods.
   */
  public boolean isVisibleAndAllSelected() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Both variables are cast and unboxed, which relies on onEnter having set them.
      return (Boolean) getTemplateVariables().get("visible") && (Boolean) getTemplateVariables().get("allSelected");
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
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Produces the total count text that renderTemplate embeds in both banner variants.
   */
  private String getAllSize() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Four format patterns are passed to PagerInfo.getSizeString, and the last one appends a
      // plus sign after the number.
      return ((PagerInfo) getTemplateParameters().get("pagerInfo")).getSizeString("%d", "%d", "%d", "%d+");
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
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Under a current component, this reuses the previous child of the same template name, so its
   * template variables and flags survive a re-render. Only when no such child exists is a new one
   * created. At the root a fresh component named "SelectAllIssues" is created. In either case the
   * template parameters are replaced with the ones passed in.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SelectAllIssues_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
