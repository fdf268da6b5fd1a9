/*
 * Renders and drives a dialog that loads a screenshot applet in the browser for an issue, then
 * reacts to what the applet reports back. renderTemplate writes the dialog markup, hidden message
 * panels and hidden buttons. It also writes a script block that checks the browser's Java support,
 * polls until the applet has started, and injects the applet tag with the issue, the session
 * cookies and the buttons' DOM ids as parameters. takeScreenshot, pasteFromClipboard and
 * pasteFromClipboardNoPreview all go through showDlg, which checks attachment access, stores
 * issue, onSave and actionName as template variables, and either loads the template or sends
 * script to the applet that is already loaded, depending on the loaded flag that onEnter clears.
 * afterSubmit runs the stored onSave callback and hides the dialog.
 */
package jetbrains.charisma.smartui.screenshot;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The only state shared between rendering, the event handlers and the action methods lives in the
 * template variables: "loaded" (set false by onEnter, true after the first load), and "issue",
 * "onSave" and "actionName", which showDlg writes and both renderTemplate and afterSubmit read
 * back.
 */
public class AddScreenshotDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors differ only in which of controller and parent is null; the two without a template
   * name fix it to "AddScreenshotDialog", and the three-argument ones pass templateParameters on
   * to the superclass while the others leave them out.
   */
  public AddScreenshotDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddScreenshotDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddScreenshotDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddScreenshotDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used by getTemplateComponent when no current template component exists, so such an instance
   * has neither controller nor parent.
   */
  public AddScreenshotDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddScreenshotDialog", templateParameters);
  }

  public AddScreenshotDialog_HtmlTemplateComponent() {
    super(null, null, "AddScreenshotDialog");
  }

  /**
   * Registers two kinds of handler: click events on widgets rendered by renderTemplate, and
   * "methodCall_" event paths that carry their arguments as "__param__"-prefixed event parameters
   * and forward them to the public methods of the same name.
   */
  protected void initEventHandlers() {
    // The afterSubmit button is rendered hidden; this click handler is how a click on it reaches
    // afterSubmit(), alongside the methodCall_afterSubmit path registered further down.
    addEventHandler(new TemplateEventHandler(getWidget("afterSubmit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        afterSubmit();
      }
    }));

    // Shown only by the render script when the Java check fails or the applet wait times out; a
    // click opens the JavaPluginFrameInstall template and then closes this dialog.
    addEventHandler(new TemplateEventHandler(getWidget("install").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The script is built with a TBuilderContext bound to this component, and the URI is
        // passed through stringLiteral so it can sit inside the double-quoted JavaScript string;
        // "_blank" makes window.open use a new window.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
            builderContext.append("window.open(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("JavaPluginFrameInstall", "")));
            builderContext.append("\", \"_blank\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, AddScreenshotDialog_HtmlTemplateComponent.this)));
        // The dialog widget is looked up by the name returned from
        // ParameterUtil.getParameterString, and the response hides it by its widget id through
        // IHtmlPanel.setVisible(..., false).
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
      }
    }));


    // Each methodCall handler reads the issue as an Entity and the onSave callback as a
    // one-argument void function from the event before calling the method; the method then opens
    // its own transaction if needed.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_takeScreenshot")) {
      @Override
      public void handle() {
        takeScreenshot(ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class), ControllerOperations.<_FunctionTypes._void_P1_E0>getEventParameter("__param__onSave", _FunctionTypes._void_P1_E0.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_pasteFromClipboard")) {
      @Override
      public void handle() {
        pasteFromClipboard(ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class), ControllerOperations.<_FunctionTypes._void_P1_E0>getEventParameter("__param__onSave", _FunctionTypes._void_P1_E0.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_pasteFromClipboardNoPreview")) {
      @Override
      public void handle() {
        pasteFromClipboardNoPreview(ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class), ControllerOperations.<_FunctionTypes._void_P1_E0>getEventParameter("__param__onSave", _FunctionTypes._void_P1_E0.class));
      }
    });

    // Unlike the other three entry points, this path also takes the action name from the event, so
    // a caller can pass any name, and showDlg is invoked directly even though it is private.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        showDlg(ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class), ControllerOperations.<_FunctionTypes._void_P1_E0>getEventParameter("__param__onSave", _FunctionTypes._void_P1_E0.class), ControllerOperations.<String>getEventParameter("__param__actionName", String.class));
      }
    });

    // A second route to afterSubmit, for callers that fire the event path rather than clicking the
    // hidden button.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_afterSubmit")) {
      @Override
      public void handle() {
        afterSubmit();
      }
    });
  }

  /**
   * The executor set here is the one every action method below checks against the thread's session
   * before deciding to run its own prolog, start and epilog.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Clearing the flag on entry means the next showDlg call reloads the template, and with it the
   * applet tag, instead of talking to an applet through script.
   */
  protected void onEnter() {
    getTemplateVariables().put("loaded", false);
  }

  /**
   * Writes two things: the HTML for the outer div and the dialog panel, and a JavaScript block
   * inside the __JAVASCRIPT_CONTENT__ content block. The script reads template variables (issue,
   * actionName), so showDlg must have stored them before the template is loaded.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is derived from the "id" parameter together with the full labeled name of
    // addScreenshotDiv; it becomes the refresh element id, and tryRenderHidden gets the chance to
    // finish rendering before any markup below is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDiv")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing below runs, neither the markup nor the applet
    // script.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The outer div is the container the script later appends the applet tag to, and it is closed
    // only after the script content block ends.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addScreenshotDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      // The visible dialog panel; the script toggles it through setVisible on its widget id, and
      // both the install handler and afterSubmit hide it from the server side.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addScreenshotDialog"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDialog"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel jt-dialog\"");
      builderContext.append(" style=\"width: 25em\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        // An empty anchor whose widget id is registered like the others; it has no content of its
        // own.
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
          builderContext.append(" class=\"jt-dialod-focus\"");
          builderContext.append(" href=\"javascript:void(0)\"></a>");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        builderContext.appendIndent();
        // Static panel title text, written with no escaping or variables.
        builderContext.append("<div class=\"jt-panel-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Applet");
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
                // The "Loading..." text is always present; only the message panels below it are
                // toggled by the script.
                builderContext.append("<div");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Text"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Text"))));
                builderContext.append("\"");
                builderContext.append(" style=\"text-align: center\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<b>Loading...</b>");
                  builderContext.appendNewLine();
                builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                builderContext.appendIndent();
                // Holds every alternative message; each starts with display: none and is faded in
                // or hidden by the script according to the Java check result.
                builderContext.append("<div");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submessage"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submessage"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-panel\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<div class=\"jt-panel-content\">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                    builderContext.appendIndent();
                    // Faded in only on the branch of the Java check that tests for Chrome with a
                    // vendor string containing "apple"; on that branch the Close button is shown
                    // instead of Install and Cancel.
                    builderContext.append("<div");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("appletsNotSupportedOSXChrome"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("appletsNotSupportedOSXChrome"))));
                    builderContext.append("\"");
                    builderContext.append(" style=\"display: none\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("Currently, applets are not supported by Chrome in OS X browser. ");
                      builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("To use this feature, you can:");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<ul>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("<li>use another browser</li>");
                      builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<li>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("take a screen-shot with a built-in tool and then attach the image via <link>Attach File...</link>dialog.");
                      builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</li>");
                      builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</ul>");
                      builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</div>");
                      builderContext.appendNewLine();
                    builderContext.appendIndent();
                    // Faded in, together with Install and Cancel, when the initial Java check
                    // fails outside that Chrome case, and again by the showDlg script when its own
                    // check fails.
                    builderContext.append("<div");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("doesntSupport"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("doesntSupport"))));
                    builderContext.append("\"");
                    builderContext.append(" style=\"display: none\"");
                    builderContext.append(">Your browser does not support Java 1.5.0 or higher. Install it?</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    // Faded in only by the applet poll after its wait passes 5000 ms with
                    // isStarted throwing, and then only if Install is still hidden.
                    builderContext.append("<div");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("seemsNotToSupport"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("seemsNotToSupport"))));
                    builderContext.append("\"");
                    builderContext.append(" style=\"display: none\"");
                    builderContext.append(">Your browser seems not to support Java 1.5.0 or higher. Install it?</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    // Faded in, together with Reload, when the showDlg script's call to the
                    // applet's show method throws.
                    builderContext.append("<div");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("errorLoadingApplet"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("errorLoadingApplet"))));
                    builderContext.append("\"");
                    builderContext.append(" style=\"display: none\"");
                    builderContext.append(">Error loading applet. Try to reload</div>");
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
                  // All four buttons start hidden, and each is revealed by a specific failure
                  // branch of the scripts. Only install has a server handler here; the others have
                  // no handler in this class.
                  builderContext.append("<button");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("install"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("install"))));
                  builderContext.append("\"");
                  builderContext.append(" class=\"jt-button\"");
                  builderContext.append(" style=\"display: none\"");
                  builderContext.append(">Install</button><button");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelLoading"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelLoading"))));
                  builderContext.append("\"");
                  builderContext.append(" class=\"jt-button\"");
                  builderContext.append(" style=\"display: none\"");
                  builderContext.append(">Cancel</button><button");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeLoading"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeLoading"))));
                  builderContext.append("\"");
                  builderContext.append(" class=\"jt-button\"");
                  builderContext.append(" style=\"display: none\"");
                  builderContext.append(">Close</button><button");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reload"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reload"))));
                  builderContext.append("\"");
                  builderContext.append(" class=\"jt-button\"");
                  builderContext.append(" style=\"display: none\"");
                  builderContext.append(">Reload</button>");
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
          // Right-aligned south section; everything in it is hidden and exists so its widget ids
          // can be handed to the applet.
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
                // These &nbsp; buttons stay hidden. Their DOM ids go to the applet through the
                // parameters object below, and a click on afterSubmit runs afterSubmit() through
                // the handler registered in initEventHandlers.
                builderContext.append("<button");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("afterSubmit"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("afterSubmit"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-button\"");
                builderContext.append(" style=\"display: none\"");
                builderContext.append(">&nbsp;</button>");
                builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cantAttach"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cantAttach"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button\"");
              builderContext.append(" style=\"display: none\"");
              builderContext.append(">&nbsp;</button>");
              builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cantPaste"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cantPaste"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button\"");
            builderContext.append(" style=\"display: none\"");
            builderContext.append(">&nbsp;</button>");
            builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noImageInClipboard"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noImageInClipboard"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(" style=\"display: none\"");
          builderContext.append(">&nbsp;</button>");
          builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cantScreenshot"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cantScreenshot"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(" style=\"display: none\"");
        builderContext.append(">&nbsp;</button>");
        builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("quickTime"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("quickTime"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(">&nbsp;</button>");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    // Its widget id is passed to the applet as closeDialogButtonId.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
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
    builderContext.appendIndent();
    builderContext.appendNewLine();

    // Everything appended until endContentBlock goes into this named block rather than inline into
    // the markup, so the script is emitted separately from the divs around it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

    builderContext.appendIndent();
    // deployJava.js is fetched first, and the entire check, poll and applet injection runs in its
    // callback, because every step below uses deployJava.
    builderContext.append("jQuery.getScript(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("js/deployJava.js")));
    builderContext.append("\", function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      // Chrome is folded into unknown, as are Opera and the "?" result, so for those browsers the
      // isJavaInstalled check is skipped and the applet is attempted anyway.
      builderContext.append("var browser = deployJava.getBrowser();");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var safari = \"Safari\" == browser;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var chrome = browser.indexOf(\"Chrome\") >= 0;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var unknown = \"Opera\" == browser || \"?\" == browser || chrome;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The check fails in either of two cases: Safari with Java disabled, or a browser that is not
    // Safari or unknown and has no Java 1.5.0 or later. For example, Opera is unknown, so the
    // condition is false and the applet path runs.
    builderContext.append("if ((safari && (!navigator.javaEnabled())) || ((!safari) && ((!unknown) && (!deployJava.isJavaInstalled(\"1.5.0\"))))) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      // Chooses which failure message to fade in; the Close button is shown on the Chrome/Apple
      // branch, and Install plus Cancel on the other.
      builderContext.append("if (chrome && navigator.vendor && (navigator.vendor.toLowerCase().indexOf(\"apple\") != -1)) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("appletsNotSupportedOSXChrome").getWidgetId()));
        builderContext.append("\", [])).fadeIn(1000);");
        builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeLoading").getWidgetId()));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
      builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("} else {");
        builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("doesntSupport").getWidgetId()));
        builderContext.append("\", [])).fadeIn(1000);");
        builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("install").getWidgetId()));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("cancelLoading").getWidgetId()));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
      builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Success branch: every message and every loading button is hidden first, so a re-render
      // never shows a leftover message from an earlier attempt.
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("doesntSupport").getWidgetId()));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("appletsNotSupportedOSXChrome").getWidgetId()));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("seemsNotToSupport").getWidgetId()));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("errorLoadingApplet").getWidgetId()));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
        builderContext.appendNewLine();
    builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("install").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("cancelLoading").getWidgetId()));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeLoading").getWidgetId()));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("reload").getWidgetId()));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
        builderContext.appendNewLine();
    builderContext.appendNewLine();
      builderContext.appendIndent();
      // The dialog is made visible at once, and the poll below hides it again as soon as the
      // applet reports that it has started.
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addScreenshotDialog").getWidgetId()));
      builderContext.append("\", []).setVisible(true);");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    // State shared by the poll closure across timer callbacks: whether the dialog has been
    // re-shown yet, and a running total of milliseconds waited, starting at the 200 ms initial
    // delay.
    builderContext.append("var firstCallToWaitDialog = true;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var waitingTime = 200;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Looks up the applet element by the id given in the attributes below and asks it isStarted;
    // while the element is missing, the && short-circuits and no exception is raised.
    builderContext.append("var waitApplet = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var jetShot = document.getElementById(\"jetshotapplet\");");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var started = false;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("try {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("if (jetShot && jetShot.isStarted() == true) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("started = true;");
        builderContext.appendNewLine();
      builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Calling into an applet that is not ready can throw; this catch is the only place the wait
      // limit is checked.
      builderContext.append("} catch (exc) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("//waiting for too long: may be java detection has made a mistake");
        builderContext.appendNewLine();
      builderContext.appendIndent();
      // waitingTime grows by 50 on each retry from 200, so it first exceeds 5000 at 5050, after 97
      // retries, or about five seconds of polling.
      builderContext.append("if (waitingTime > 5000) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        // The "seems not to support" message and the Install and Cancel buttons are only brought
        // up if Install is not already showing, so they are never faded in twice.
        builderContext.append("if ($(cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("install").getWidgetId()));
        builderContext.append("\", [])).is(\":hidden\")) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("seemsNotToSupport").getWidgetId()));
          builderContext.append("\", [])).fadeIn(1000);");
          builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("install").getWidgetId()));
      builderContext.append("\", [])).fadeIn(1200);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("cancelLoading").getWidgetId()));
      builderContext.append("\", [])).fadeIn(1200);");
      builderContext.appendNewLine();
        builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Returning here skips the reschedule at the end, so polling stops for good after the
        // timeout.
        builderContext.append("return ;");
        builderContext.appendNewLine();
      builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
    builderContext.appendNewLine();
      builderContext.appendIndent();
      // Once the applet reports started, the dialog is hidden and no further timeout is scheduled,
      // which ends the poll.
      builderContext.append("if (started) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addScreenshotDialog").getWidgetId()));
        builderContext.append("\", []).setVisible(false);");
        builderContext.appendNewLine();
      builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("} else {");
        builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        // Only the first unsuccessful poll re-shows the dialog, and the flag stops later polls
        // from calling setVisible again.
        builderContext.append("if (firstCallToWaitDialog) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("firstCallToWaitDialog = false;");
          builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("//show loading - user is wating for 200ms already");
        builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addScreenshotDialog").getWidgetId()));
      builderContext.append("\", []).setVisible(true);");
      builderContext.appendNewLine();
        builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
        builderContext.appendNewLine();
      builderContext.appendIndent();
      // Each retry adds its 50 ms delay to the total, which keeps the timeout check in step with
      // the timer.
      builderContext.append("waitingTime += 50;");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(waitApplet, 50);");
    builderContext.appendNewLine();
      builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    // The first poll runs 200 ms after the script starts, matching the initial value of
    // waitingTime.
    builderContext.append("window.setTimeout(waitApplet, 200);");
    builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("//create applet tag");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    // Builds and appends the applet tag; this closure runs only on the branch where the Java check
    // passed.
    builderContext.append("var func = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      // The applet id "jetshotapplet" here is the id that both the poll and the showDlg script use
      // to find the applet; a 1px box at -1px offsets makes the applet take up no visible space.
      builderContext.append("var attributes = {id: \"jetshotapplet\", style: \"position: absolute; top:-1px; right:-1px; width:1px; height:1px\", code: \"jetbrains.charisma.jetshot.light.JetShotApplet.class\", codebase: \".\", archive: \"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("agent.jar")));
      builderContext.append("\"};");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    // The client-side proxy value comes from the request's HTTP_VIA header, and the VIA header is
    // used when that string is null or empty.
    builderContext.append("var proxy = \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("HTTP_VIA")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (proxy == null || proxy.length == 0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("proxy = \"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("VIA")));
      builderContext.append("\";");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    builderContext.appendIndent();
    // Every button id is looked up by casting the current template component to this class and
    // fetching the widget named by ParameterUtil.getParameterString, so the applet receives the
    // same DOM ids the hidden buttons were rendered with.
    builderContext.append("var parameters = {closeDialogButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cancel")).getWidgetId()));
    builderContext.append("\", noImageInClipboardButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("noImageInClipboard")).getWidgetId()));
    builderContext.append("\", cantScreenshotButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantScreenshot")).getWidgetId()));
    builderContext.append("\", cantPasteButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantPaste")).getWidgetId()));
    builderContext.append("\", cantAttachButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantAttach")).getWidgetId()));
    builderContext.append("\", afterSubmitButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("afterSubmit")).getWidgetId()));
    builderContext.append("\", quickTimeButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("quickTime")).getWidgetId()));
    builderContext.append("\", issueId: \"");
    // The issue from the template variables is turned into a string by the typeConvertManager
    // bean, so showDlg must have stored "issue" before this render.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity) ((AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("issue"))));
    builderContext.append("\", issueKey: \"");
    // Drafts are labelled "New Issue"; otherwise the key is the issue's id. The same expression
    // appears in the showDlg script, so a change here must be made in both places.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"))) ? "New Issue" : ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")))));
    builderContext.append("\", actionName: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("actionName"))));
    builderContext.append("\", permittedGroups: \"");
    // Takes the groups returned by getSortedGroupsForVisibility for the issue's project, with "All
    // Users" as the fallback argument for each group's name, and joins the names with commas. For
    // example, groups named "Devs" and "QA" give "Devs,QA".
    builderContext.append(BaseHtmlStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")), "project"))).select(new ISelector<Entity, String>() {
  
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }), ",")));
      builderContext.append("\", appBaseUrl: \"");
      // Read from the notifications configuration's baseUrl property, with null as the fallback
      // argument.
      builderContext.append(BaseHtmlStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "baseUrl", String.class, null)));
      builderContext.append("\", proxy: proxy, mayscript: \"true\", principalCookieName: \"");
      // The principal cookie name and value come from the principalManager bean, and together with
      // the session id below they are handed to the applet.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((PrincipalManager)ServiceLocator.getBean("principalManager")).getClientPrincipalName()));
      builderContext.append("\", principalCookie: \"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((PrincipalManager)ServiceLocator.getBean("principalManager")).getClientPrincipalValue()));
      builderContext.append("\", jsessionCookieName: \"JSESSIONID\", jsessionCookie: \"");
      // The applet is given the current servlet session id under the fixed cookie name
      // "JSESSIONID".
      builderContext.append(BaseHtmlStringUtil.stringLiteral(BaseApplication.getRequest().getSession().getId()));
      builderContext.append("\"};");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("//append to body");
    builderContext.appendNewLine();
      builderContext.appendIndent();
      // deployJava builds the applet markup from the two objects, and jQuery appends it inside the
      // outer addScreenshotDiv container.
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addScreenshotDiv").getWidgetId()));
      builderContext.append("\", [])).append($(deployJava.getAppletTag(attributes, parameters)));");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Deferred by 10 ms, so the tag is inserted after the dialog has been made visible and the
      // first poll has been scheduled.
      builderContext.append("window.setTimeout(func, 10);");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
  
  
        builderContext.appendNewLine();
    builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();

    // Closes the script block opened before the getScript call; the closing tag of the outer div
    // follows outside the block.
    builderContext.endContentBlock();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
      builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog in "takeScreenshot" mode. The transaction handling here matches the other
   * action methods: it reuses the session when the thread's session is the executor's, and
   * otherwise runs prolog, start and epilog around the call.
   */
  public void takeScreenshot(final Entity issue, final _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    // The executor's transaction is reused only when the thread's session is that same executor's
    // session; in every other case, including a null thread session, a new one is set up.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // prolog returns the session that must later be handed back to epilog in the finally block.
      tran = exec.prolog();
      useExec = true;
    }
    try{
      if (useExec) {
        exec.start();
      }
      showDlg(issue, onSave, "takeScreenshot");
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs whether the body succeeded or threw, but only when this method ran prolog, so
      // a reused session is never closed here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Same transaction wrapper as takeScreenshot; only the action name passed to showDlg differs,
   * and the applet receives it as actionName.
   */
  public void pasteFromClipboard(final Entity issue, final _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try{
      if (useExec) {
        exec.start();
      }
      showDlg(issue, onSave, "pasteFromClipboard");
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Same wrapper again, with "pasteFromClipboardNoPreview" as the action name given to the applet.
   */
  public void pasteFromClipboardNoPreview(final Entity issue, final _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try{
      if (useExec) {
        exec.start();
      }
      showDlg(issue, onSave, "pasteFromClipboardNoPreview");
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Shared core of the three entry points. It checks access, records the request in the template
   * variables, then either loads the template so the applet gets created, or, if it has already
   * been loaded, sends script that reuses the applet in the page.
   */
  private void showDlg(final Entity issue, final _FunctionTypes._void_P1_E0<? super Entity> onSave, final String actionName) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try{
      if (useExec) {
        exec.start();
      }
      // UserImpl.checkAccess runs the predicate before anything is stored, with "You can't add
      // attachment to this issue." as its message. The predicate asks whether the issue allows
      // OperationImpl.UPDATE_ATTACHMENT.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE_ATTACHMENT, issue);
        }
      }, "You can't add attachment to this issue.");
      // These values must be set before either branch below, because both the rendered template
      // and the eval script read issue, and afterSubmit later reads issue and onSave.
      getTemplateVariables().put("issue", issue);
      getTemplateVariables().put("onSave", onSave);
      getTemplateVariables().put("actionName", actionName);
      // After onEnter "loaded" is false, so the first call takes the else branch and loads the
      // template. For example, a first takeScreenshot loads it and sets the flag, and a following
      // pasteFromClipboard sends the eval script calling show with "pasteFromClipboard".
      if (((Boolean) getTemplateVariables().get("loaded"))) {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              // Browser detection is repeated here because this script runs as a separate eval and
              // does not see the variables from the render script's callback.
              builderContext.append("var browser = deployJava.getBrowser();");
              builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("var safari = \"Safari\" == browser;");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("var chrome = browser.indexOf(\"Chrome\") >= 0;");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("var unknown = \"Opera\" == browser || \"?\" == browser || chrome;");
            builderContext.appendNewLine();
          builderContext.appendIndent();
          // All message panels and loading buttons are hidden first, so messages from an earlier
          // attempt do not remain visible.
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("doesntSupport").getWidgetId()));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("appletsNotSupportedOSXChrome").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("seemsNotToSupport").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("errorLoadingApplet").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendIndent();
          builderContext.appendNewLine();
      builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("install").getWidgetId()));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("cancelLoading").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeLoading").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("reload").getWidgetId()));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendIndent();
          builderContext.appendNewLine();
      builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendIndent();
          builderContext.appendNewLine();
      builderContext.appendNewLine();
        builderContext.appendIndent();
        // The dialog is shown before the applet is contacted and is hidden again only if show
        // returns without throwing.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addScreenshotDialog").getWidgetId()));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();
      builderContext.appendIndent();
      // This condition is the exact negation of the render script's failure test, so both scripts
      // treat the same browsers as able to run the applet.
      builderContext.append("if ((safari && navigator.javaEnabled()) || (!safari && (unknown || deployJava.isJavaInstalled(\"1.5.0\")))) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("try {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          // Passes issue id, issue key, action name and permitted groups as positional arguments,
          // built the same way as the render script's applet parameters. The action name comes
          // from the method argument, while the other three come from the template variables.
          builderContext.append("document.getElementById(\"jetshotapplet\").show(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity) getTemplateVariables().get("issue"))));
          builderContext.append("\", \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity) getTemplateVariables().get("issue")), "Issue")).isDraft(((Entity) getTemplateVariables().get("issue"))) ? "New Issue" : ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity) getTemplateVariables().get("issue")), "Issue")).getId(((Entity) getTemplateVariables().get("issue")))));
          builderContext.append("\", \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(actionName));
          builderContext.append("\", \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(((Entity) getTemplateVariables().get("issue")), "project"))).select(new ISelector<Entity, String>() {
  
                public String select(Entity it) {
                  return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
                }
              }), ",")));
              builderContext.append("\");");
              builderContext.appendNewLine();
        builderContext.appendIndent();
        // Reached only if show returned normally; the applet takes over from here, and the dialog
        // is hidden.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addScreenshotDialog").getWidgetId()));
        builderContext.append("\", []).setVisible(false);");
        builderContext.appendNewLine();
            builderContext.decreaseIndent();
              builderContext.appendIndent();
              // If the applet element is missing or show throws, the error message and Reload
              // button are faded in, and the dialog stays visible.
              builderContext.append("} catch (e) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("errorLoadingApplet").getWidgetId()));
                builderContext.append("\", [])).fadeIn(1000);");
                builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("reload").getWidgetId()));
              builderContext.append("\", [])).fadeIn(1000);");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
              builderContext.appendIndent();
              // When Java support is missing, the same message and buttons as in the render
              // script's failure branch are faded in: doesntSupport, Install and Cancel.
              builderContext.append("} else {");
              builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("doesntSupport").getWidgetId()));
              builderContext.append("\", [])).fadeIn(1000);");
              builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("install").getWidgetId()));
          builderContext.append("\", [])).fadeIn(1200);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("cancelLoading").getWidgetId()));
          builderContext.append("\", [])).fadeIn(1200);");
          builderContext.appendNewLine();
            builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      // Sends the rendered template as a command response; its script then runs the Java check and
      // creates the applet with the parameters read from the variables stored above.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // Set only after the load response is queued, so if HtmlTemplate.load throws, the flag stays
      // false and the next call tries to load again.
      getTemplateVariables().put("loaded", true);
    }
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Runs onSave with the stored issue, then hides the dialog; it goes through the same transaction
   * reuse-or-own logic as the other action methods.
   */
  public void afterSubmit() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try{
      if (useExec) {
        exec.start();
      }
      // onSave is optional: when showDlg was given null, only the dialog is hidden. If afterSubmit
      // runs before any showDlg, the issue passed is whatever "issue" holds at that point,
      // possibly null.
      if (((_FunctionTypes._void_P1_E0) getTemplateVariables().get("onSave")) != null) {
        ((_FunctionTypes._void_P1_E0) getTemplateVariables().get("onSave")).invoke(((Entity) getTemplateVariables().get("issue")));
      }
      // Hiding is queued after the callback returns, so if onSave throws, this line is skipped and
      // the dialog stays open.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used by the rendering of a parent template. Within a current component, an existing
   * child of the same template name is reused, so its template variables, including "loaded",
   * survive re-rendering.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent != null) {
      // A fresh child is created only when no old child component is registered under this name.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
        // With no current template component, a stand-alone instance named "AddScreenshotDialog"
        // is created, without a parent.
        templateComponent = new AddScreenshotDialog_HtmlTemplateComponent();
    }
    // Parameters are applied to reused and new components alike, so each render passes in its
    // current parameters.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
