/*
 * Renders an error page for the exception that the servlet container stored on the current
 * request, and handles the page's report, showAsBSoD and backToList events. initTemplateVariables
 * puts that throwable into the template variables, and both renderTemplate and the event methods
 * read it from there. renderTemplate writes the heading, a details text area and the buttons, and
 * then builds the child "ed" component that dumps the exception. doBuildComponentTree builds the
 * same child without writing markup. Several choices in the page depend on showAsBSoD, which reads
 * a system property on every call. Each public event method runs inside the executor created by
 * createExecutor, either joining the thread's current session or opening its own.
 */
package jetbrains.charisma.errors;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component for template "Exception"; the buttons and text area it renders are bound to the
 * component by their ref paths.
 */
public class Exception_RootHtmlTemplateComponent extends TemplateComponent {


  /**
   * Child of another template component with explicit parameters; no action controller.
   */
  public Exception_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root created by an action controller with no parent; initTemplateParameters then starts from
   * an empty map.
   */
  public Exception_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with the fixed template name "Exception" and given parameters.
   */
  public Exception_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Exception", templateParameters);
  }

  public Exception_RootHtmlTemplateComponent() {
    super(null, null, "Exception");
  }

  /**
   * Event paths are made relative to this component by getEventPath; the report handler reads its
   * text from the "__param__details" request parameter as a String.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_report")) {
      public void handle() {
        report(ControllerOperations.<String>getEventParameter("__param__details", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showAsBSoD")) {
      public void handle() {
        showAsBSoD();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_backToList")) {
      public void handle() {
        backToList();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // The executor field assigned here is what report, showAsBSoD and backToList use to find or
    // open a store session.
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Reads the standard servlet error attribute; if the page is reached without a forwarded
    // error, the variable is null, and that null flows into the heading, the child dump and the
    // bug report.
    getTemplateVariables().put("throwable", (Throwable)BaseApplication.getRequest().getAttribute("javax.servlet.error.exception"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<h1>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When the property is enabled, the heading shows the exception's message, HTML-escaped;
    // otherwise it shows fixed generic text.
    if (((Exception_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showAsBSoD()) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(ExceptionUtil.getMessage(((Throwable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("throwable")))));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("Oops! Something went wrong");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" style=\"width: 600px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Please, provide some additional details about the problem, e.g. steps to reproduce, recent activities, etc.</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The name and id of the text area come from the component's full labeled input name for
    // "details", escaped for an HTML attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("details"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"))));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"width: 100%\"");
    builderContext.append(">");
    // Registers the details input with a null value and a false flag; whatever it returns,
    // HTML-escaped, becomes the text area's body.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details")), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script goes into the "__JAVASCRIPT_CONTENT__" block rather than into the markup; it looks up
    // the details widget by its id, quoted as a JS string literal, and focuses it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("details").getWidgetId()));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "Show error details" button is rendered only when the dump is hidden, because the child
    // receives hide = !showAsBSoD(); with the property enabled, the details are already visible.
    if (!(((Exception_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showAsBSoD())) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showExceptionButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showExceptionButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(" style=\"float: left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Show error details");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Back</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Emits an empty line between the Back button and the "Back to issue list" button.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backToListButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToListButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Back to issue list</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reportButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reportButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Report</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // Child "ed" gets t = the throwable and hide = !showAsBSoD(); for example, with the property
      // unset, showAsBSoD() is false, so hide is true and the toggle button above is present.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("t", ((Throwable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("throwable")));
      childTemplateParameters.put("hide", !(((Exception_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showAsBSoD()));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        // A child left from the previous build of this component is reused with fresh parameters,
        // so it keeps its identity across re-renders; a new one is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null)
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        else
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        // With no current component, the child is created without a parent and receives its
        // parameters afterwards.
        childTemplateComponent = new ExceptionDump_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      // The ref name is "ed" in both branches, whatever template name the child got from its
      // constructor.
      childTemplateComponent.setRefName("ed");
      TemplateComponent currentTemplateComponent_tmp1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_tmp1 != null) {
        // Registers the child under its own template name, which is "ed" when it was created or
        // reused through the current component.
        currentTemplateComponent_tmp1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child into the same builder, so the dump's markup follows the panel.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    }
  }

  /**
   * Builds the same "ed" child with the same parameters as renderTemplate, but only registers and
   * builds the component tree; it writes no HTML.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("t", ((Throwable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("throwable")));
      childTemplateParameters.put("hide", !(((Exception_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showAsBSoD()));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null)
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        else
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        // The child is attached to the current component only when one exists; the standalone
        // branch below leaves it unattached.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else
        childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(childTemplateParameters);
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Posts the throwable and the user's text as a bug report. If the thread's session is the
   * executor's session, it runs inside it; otherwise prolog opens a session, start begins work and
   * the finally block calls epilog. When it opened its own session, a failure goes to
   * handleException and surfaces as DoNothingException; otherwise runtime exceptions are rethrown
   * and checked ones are wrapped.
   */
  public void report(String details) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The returned status carries a success flag and a message, which are used in both branches
      // below.
      final TrackerBugReporter.ReportStatus status = TrackerBugReporter.get().postException(((Throwable)getTemplateVariables().get("throwable")), details);
      if (status.isSucceed()) {
        // On success, the client is sent a script that shows the status message as a popup for
        // 3000 ms and, after another 3000 ms timer, redirects to the "Issues" template URI built
        // with "projectKey".
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(status.getMessage()));
            builderContext.append("\", 3000);");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("window.setTimeout(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.redirect(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}, 3000);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        // On failure, an error message is shown for 3000 ms and no redirect is sent, so the page
        // and its text stay in place.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, status.getMessage(), 3000));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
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
   * Returns true only when the system property "youtrack.fatal.error.notification" equals
   * "enabled", ignoring case; an unset property defaults to "disabled". For example, "ENABLED"
   * gives true, while "yes" or an unset property gives false. It uses the same session pattern as
   * report. The methodCall_showAsBSoD handler calls it and ignores the result.
   */
  public boolean showAsBSoD() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return "enabled".equalsIgnoreCase(System.getProperty("youtrack.fatal.error.notification", "disabled"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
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
   * Queues a redirect to the "Issues" template URI under the same session handling as report.
   */
  public void backToList() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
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
   * When this component belongs to an action controller, parameters start as an empty map;
   * otherwise the superclass supplies them.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Factory used by a parent builder. With a current component, it reuses the old child of that
   * name or creates one under that parent; with none, it creates a standalone root. In every case,
   * the given map replaces the component's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Exception_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Exception_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
