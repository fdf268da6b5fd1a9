/*
 * Shows a dialog that checks the browser's Java support and adds a screenshot applet to the page,
 * so an image can be attached to an issue or to one of its comments. Each of the three public
 * entry methods goes through showDlg, which checks attachment access and stores the issue, title,
 * REST URL, callback and action name in fields. The first call loads the template, whose
 * renderTemplate writes the markup and a client script that read those fields. Later calls send a
 * script that re-checks Java and clicks the hidden refresh button. Clicks on afterSubmit, install
 * and refresh return to the server through initEventHandlers.
 */
package jetbrains.charisma.smartui.screenshot;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.constants.WebrConstants;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose state lives in instance fields. showDlg sets them, and renderTemplate
 * and the event handlers read them. loaded tracks whether the client already holds the markup, and
 * that decides what showDlg sends.
 */
public class AddScreenshotDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds one of the literals "takeScreenshot", "pasteFromClipboard" or
   * "pasteFromClipboardNoPreview", chosen by whichever entry method was called. renderTemplate
   * hands it to the applet as the actionName parameter, so the same markup serves all three
   * actions.
   */
  private String actionName;
  /**
   * Target of the attachment, replaced on every showDlg call. renderTemplate reads its project to
   * build the permittedGroups list, and afterSubmit passes it to onSave, so both depend on showDlg
   * having run first.
   */
  private Entity issue;
  /**
   * Text the applet receives as its title parameter: "New Issue" for a draft issue, otherwise the
   * value IssueImpl.getId returns for the issue.
   */
  private String title;
  /**
   * Wrapper given to the last showDlg call. Null means the image goes to the issue itself; a
   * non-null wrapper makes getRestUrl target the wrapped comment and changes the access-denied
   * message.
   */
  private CommentWrapper draftWrapper;
  /**
   * False after onEnter and before the first showDlg, and set to true right after
   * HtmlTemplate.load is queued. While it is true, showDlg does not load the template again; it
   * only sends a script that works on the elements already in the page.
   */
  private boolean loaded;
  /**
   * Callback that afterSubmit runs with the stored issue. It may be null, in which case
   * afterSubmit only hides the dialog. Each showDlg call replaces it, so only the latest caller is
   * notified.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Attachment endpoint built by getRestUrl inside showDlg and passed to the applet as its url
   * parameter. It points at the issue or at the comment, depending on draftWrapper.
   */
  private String restUrl;

  /**
   * The constructors only forward to TemplateComponent. Each passes null for whichever of the
   * action controller and parent component it does not take.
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
   * When no template name is given, this constructor and the one below use "AddScreenshotDialog",
   * the template this class renders.
   */
  public AddScreenshotDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddScreenshotDialog", templateParameters);
  }
  public AddScreenshotDialog_HtmlTemplateComponent() {
    super(null, null, "AddScreenshotDialog");
  }
  /**
   * Registers server-side click handlers for three buttons that renderTemplate writes under the
   * labels "afterSubmit", "install" and "refresh". Each event name comes from the widget with the
   * same label, so a label changed in one place but not the other leaves a click with no handler.
   * The other buttons in the markup get no handler here.
   */
  protected void initEventHandlers() {
    // Routes the click to afterSubmit, which runs the onSave callback and hides the dialog. The
    // button is rendered hidden with no text, and its id goes to the applet as
    // afterSubmitButtonId.
    addEventHandler(new TemplateEventHandler(getWidget("afterSubmit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddScreenshotDialog_HtmlTemplateComponent.this.afterSubmit();
      }
    }));
    // The install click first gets a script that opens the page of the "JavaPluginFrameInstall"
    // template in a new window. The same response then hides the dialog panel, so the installer
    // opens separately while the dialog closes.
    addEventHandler(new TemplateEventHandler(getWidget("install").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddScreenshotDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("window.open(\"");
            // The URI is passed through JsStringUtil.stringLiteral because it sits between double
            // quotes inside a JavaScript call. Every server value written into script in this file
            // follows the same pattern.
            builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("JavaPluginFrameInstall","")));
            builderContext.append("\", \"_blank\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, AddScreenshotDialog_HtmlTemplateComponent.this)));
        // The panel is found by the label passed through ParameterUtil.getParameterString, the
        // same way afterSubmit finds it. IHtmlPanel.setVisible with false builds the command that
        // hides it on the client.
        Widget.addCommandResponseSafe(AddScreenshotDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(AddScreenshotDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
      }
    }));
    // Answers with HtmlTemplate.refresh, which renders this template again, so renderTemplate runs
    // once more with the current fields. The script that showDlg sends on later calls clicks this
    // button, and that is how a second call gets a new applet tag built from its own issue, title
    // and action.
    addEventHandler(new TemplateEventHandler(getWidget("refresh").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(AddScreenshotDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(AddScreenshotDialog_HtmlTemplateComponent.this));
      }
    }));
  }
  /**
   * The flag is reset each time the component is entered. The next showDlg then does a full
   * template load instead of sending a script that expects the dialog elements to be on the page
   * already.
   */
  protected void onEnter() {
    loaded = false;
  }
  /**
   * Writes the dialog markup and then a script block. Each increaseIndent must be matched by a
   * decreaseIndent for the nested elements to line up. Every element with a cn attribute gets its
   * id from getFullLabeledInputName, so the scripts and handlers can find it by label.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from ParameterUtil.getParameterString for "id", with the full labeled name of
    // "addScreenshotDiv" passed as the second argument. setRefreshElementId then registers this id
    // as the element that a refresh targets.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDiv"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns at once and writes none of the markup
    // or script for this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    // Outer container. The script at the end appends the applet tag to this element, so the applet
    // sits inside the element registered as the refresh target.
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
    // The dialog panel itself, the element that the scripts and IHtmlPanel.setVisible show and
    // hide. Every message and button the user can see sits inside it.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addScreenshotDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Tool strip holding the empty "getFocus" anchor. The anchor has no text, and its href does
    // nothing when followed.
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
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Fixed panel title. The issue title is not shown here; it is passed to the applet instead.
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
    // Static "Loading..." text that always stays in place. The messages below it start hidden, and
    // the script fades them in depending on what the Java check finds.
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
    // Container for four status messages. Each starts with display: none and only the client
    // script reveals it.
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
    // Message held by the widget named appletsNotSupportedOSXChrome. The script fades it in
    // together with closeLoading, and hides it again in the branch where Java counts as supported.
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
    // Shown when the load-time check decides Java 1.5.0 is missing, together with the install and
    // cancelLoading buttons.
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
    // Shown by waitApplet when calls to the applet keep throwing after waitingTime passes 5000 and
    // the install button is still hidden. That is the case where the initial check passed but no
    // working applet appeared.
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
    // The scripts in this file only hide this element; they never fade it in.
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
    // Four buttons for the loading state. Only install has a server handler. cancelLoading,
    // closeLoading and reload are shown and hidden by script alone.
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
    // Eight hidden buttons follow. Seven of them have no visible text, and the last is cancel. The
    // script passes the ids of every one except refresh to the applet through its parameters
    // object. A client-side click on afterSubmit or refresh reaches the server handlers set up in
    // initEventHandlers.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refresh"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refresh"))));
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // This button's id reaches the applet as closeDialogButtonId, not under its own label.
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
    // Everything written until endContentBlock goes into the "__JAVASCRIPT_CONTENT__" block, not
    // into the markup. The script loads js/deployJava.js with jQuery.getScript and does all its
    // work in the callback, because deployJava only exists once that file has run.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("jQuery.getScript(\"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("js/deployJava.js")));
    builderContext.append("\", function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Classifies the browser. "unknown" covers the chrome case as well as "Opera" and "?", so any
    // of these skips the installed-version test in the condition below.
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
    // This branch runs only for a browser that is not "Safari", not unknown, and for which
    // deployJava.isJavaInstalled("1.5.0") returns false. It makes the dialog visible and fades in
    // an install prompt, and creates no applet tag. Every other browser goes to the else branch,
    // including "Safari" whether or not Java is present.
    builderContext.append("if (((!safari) && ((!unknown) && (!(deployJava.isJavaInstalled(\"1.5.0\")))))) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(true);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (chrome && navigator.vendor && (navigator.vendor.toLowerCase().indexOf(\"apple\") != -1)) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "appletsNotSupportedOSXChrome"))));
    builderContext.append("\", [])).fadeIn(1000);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeLoading"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // The message fades in over 1000 ms and the buttons over 1200 ms, so the text finishes
    // appearing slightly before the buttons do.
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
    builderContext.append("\", [])).fadeIn(1000);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Branch for a supported or undecided browser. All four messages and the install, closeLoading
    // and reload buttons are hidden, and cancelLoading is shown. A re-render after an earlier
    // failure therefore carries no leftover prompt before the applet is created.
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "appletsNotSupportedOSXChrome"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "seemsNotToSupport"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorLoadingApplet"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
    builderContext.append("\", [])).show();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeLoading"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "reload"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(true);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Polling state shared by waitApplet. firstCallToWaitDialog marks the first unsuccessful
    // check. waitingTime approximates elapsed milliseconds: it starts at 200 because the first
    // check runs 200 ms after this point, and grows by 50 with each retry.
    builderContext.append("var firstCallToWaitDialog = true;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var waitingTime = 200;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each call looks up the element with id "jetshotapplet" and asks it isStarted(). If the
    // element is absent the test is simply false and no exception occurs, so polling goes on every
    // 50 ms with no limit. Only a thrown exception leads to the waitingTime limit.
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
    // The catch gives up only once waitingTime exceeds 5000. Starting at 200 and adding 50 per
    // retry, that is 5050 after 97 retries, about five seconds after the script started. Until
    // then the code falls through to the retry below, because started is still false.
    builderContext.append("} catch (exc) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//waiting for too long: may be java detection has made a mistake");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (waitingTime > 5000) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The "seems not to support" prompt and its buttons appear only while install is still hidden,
    // so they do not stack on the prompt from the load-time branch. The return after this block
    // stops polling, whether or not the prompt was shown.
    builderContext.append("if ($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).is(\":hidden\")) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "seemsNotToSupport"))));
    builderContext.append("\", [])).fadeIn(1000);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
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
    // A started applet hides the dialog. Nothing is rescheduled on this path, which ends the
    // polling.
    builderContext.append("if (started) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(false);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // On the first failed check the dialog is set visible again. Later failures only schedule the
    // next check.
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
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(true);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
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
    // The first check runs after 200 ms; each later check is scheduled by waitApplet itself.
    builderContext.append("window.setTimeout(waitApplet, 200);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("//create applet tag");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // func builds the applet tag. The element gets the id "jetshotapplet" that waitApplet polls
    // for and sits as a 1-pixel box at the top right corner. Its archive list is the agent.jar and
    // jai_codec.jar URIs joined by a comma.
    builderContext.append("var func = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var attributes = {id: \"jetshotapplet\", style: \"position: absolute; top:-1px; right:-1px; width:1px; height:1px\", code: \"jetbrains.charisma.jetshot.light.JetShotApplet.class\", codebase: \".\", archive: \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("agent.jar") + "," + UrlUtil.getClasspathResourceUri("jai_codec.jar")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var proxy = \"");
    // The proxy value is the request's HTTP_VIA header, and when that string is empty the VIA
    // header is used instead. Both headers are read on the server and written into the script as
    // string literals.
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("HTTP_VIA")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (proxy == null || proxy.length == 0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("proxy = \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("VIA")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Parameters for the applet: the ids of seven hidden buttons, the title, the action name, the
    // permitted group names, the attachment URL, the proxy, and the names and values of the
    // principal and session cookies. All of them come from the current request and this component
    // at render time.
    builderContext.append("var parameters = {closeDialogButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cancel")).getWidgetId()));
    builderContext.append("\", noImageInClipboardButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("noImageInClipboard")).getWidgetId()));
    builderContext.append("\", cantScreenshotButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantScreenshot")).getWidgetId()));
    builderContext.append("\", cantPasteButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantPaste")).getWidgetId()));
    builderContext.append("\", cantAttachButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantAttach")).getWidgetId()));
    builderContext.append("\", afterSubmitButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("afterSubmit")).getWidgetId()));
    builderContext.append("\", quickTimeButtonId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("quickTime")).getWidgetId()));
    builderContext.append("\", title: \"");
    // title is read from the current template component cast to this class, while actionName on
    // the next lines is read straight from this instance's field.
    builderContext.append(JsStringUtil.stringLiteral(((AddScreenshotDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).title));
    builderContext.append("\", actionName: \"");
    builderContext.append(JsStringUtil.stringLiteral(actionName));
    builderContext.append("\", permittedGroups: \"");
    // Takes the groups from UserGroupImpl.getSortedGroupsForVisibility for the issue's "project"
    // link. Each group maps to its "name" property, with "All Users" as the fallback argument, and
    // the names are joined with commas. For groups named Developers and QA, in that order, the
    // value is "Developers,QA".
    builderContext.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
          }
        }), ",")));
    builderContext.append("\", url: \"");
    builderContext.append(JsStringUtil.stringLiteral(restUrl));
    builderContext.append("\", proxy: proxy, mayscript: \"true\", principalCookieName: \"");
    // The principal cookie name and value each come from a separate lookup of the
    // "principalManager" bean. The session cookie name is WebrConstants.JSESSIONID(), and its
    // value is the id of the current request's session.
    builderContext.append(JsStringUtil.stringLiteral(((PrincipalManager)ServiceLocator.getBean("principalManager")).getClientPrincipalName()));
    builderContext.append("\", principalCookie: \"");
    builderContext.append(JsStringUtil.stringLiteral(((PrincipalManager)ServiceLocator.getBean("principalManager")).getClientPrincipalValue()));
    builderContext.append("\", jsessionCookieName: \"");
    builderContext.append(JsStringUtil.stringLiteral(WebrConstants.JSESSIONID()));
    builderContext.append("\", jsessionCookie: \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getRequest().getSession().getId()));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("//append to body");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    // The tag built by deployJava.getAppletTag is appended inside the addScreenshotDiv element,
    // not at the end of the document body.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDiv"))));
    builderContext.append("\", [])).append($(deployJava.getAppletTag(attributes, parameters)));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Creating the tag waits 10 ms, so it runs after this callback has shown the dialog and
    // scheduled the first poll.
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
    // The content block closes before the outer div, so the script is not part of the element's
    // markup. The closing tag that follows matches the addScreenshotDiv element opened at the
    // start.
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Entry point for a screenshot. This method and the two paste methods differ only in the action
   * name they pass to showDlg.
   */
  public void takeScreenshot(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    showDlg(issue, draftWrapper, onSave, "takeScreenshot");
  }

  public void pasteFromClipboard(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    showDlg(issue, draftWrapper, onSave, "pasteFromClipboard");
  }

  /**
   * Same as pasteFromClipboard except for the "pasteFromClipboardNoPreview" action name; on the
   * server side nothing else differs.
   */
  public void pasteFromClipboardNoPreview(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    showDlg(issue, draftWrapper, onSave, "pasteFromClipboardNoPreview");
  }

  /**
   * Access is checked before any field changes. The message names a comment when draftWrapper is
   * non-null and the issue otherwise. The check's closure asks
   * IssueAttachmentImpl.canCreateAttachment about the given issue.
   */
  private void showDlg(final Entity issue, final CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave, String actionName) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return IssueAttachmentImpl.canCreateAttachment(issue);
      }
    }, "You can't add an attachment to " + (draftWrapper != null ? "a comment." : "this issue."));
    // All six fields are set before either branch below, because both the first load and the
    // refresh triggered in the loaded case render from these fields.
    this.issue = issue;
    // A draft issue gets the title "New Issue". A saved issue gets the value IssueImpl.getId
    // returns for it, so the applet's title follows the issue's draft state at the time of the
    // call.
    this.title = (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) ? "New Issue" : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    // getCommentOrNull turns a null wrapper into a null comment, and getRestUrl then builds the
    // issue attachment URL.
    this.restUrl = getRestUrl(this.issue, getCommentOrNull(draftWrapper));
    this.draftWrapper = draftWrapper;
    this.onSave = onSave;
    this.actionName = actionName;
    // The decision in this script differs from the one in renderTemplate: "Safari" also counts as
    // supported when navigator.javaEnabled() is true. A supported browser gets a click on the
    // hidden refresh button, which reaches the refresh handler and renders the template again from
    // the new fields.
    if (this.loaded) {// template already rendered: re-check Java support on the client and refresh
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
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
          builderContext.appendIndent();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Trace: a browser classed as unknown passes the second clause and gets the refresh
          // click. A browser that is neither "Safari" nor unknown and lacks Java 1.5.0 takes the
          // else branch. That branch hides every message and button, shows the dialog, then fades
          // in doesntSupport with install and cancelLoading.
          builderContext.append("if ((safari && navigator.javaEnabled()) || (!safari && (unknown || deployJava.isJavaInstalled(\"1.5.0\")))) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "refresh"))));
          builderContext.append("\", [])).click();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("} else {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "appletsNotSupportedOSXChrome"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "seemsNotToSupport"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorLoadingApplet"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeLoading"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "reload"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
          builderContext.append("\", []).setVisible(true);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
          builderContext.append("\", [])).fadeIn(1000);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
          builderContext.append("\", [])).fadeIn(1200);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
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
      // The first call loads the template, which runs renderTemplate with the fields just set.
      // loaded is then set, so later calls use the script above instead.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));// load template for the first time
      loaded = true;
    }
  }

  /**
   * Called from the afterSubmit click handler. The callback runs first, with the issue stored by
   * the last showDlg, and then the same response hides the dialog.
   */
  public void afterSubmit() {
    if (onSave != null) {
      onSave.invoke(issue);
    }
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
  }

  public String getRestUrl(Entity issue, Entity comment) {
    String issueId = ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(issue);
    UrlUtil.Url url;
    // EntityOperations.equals against null serves as the null test for the comment entity here. A
    // null comment selects the issue branch.
    if (!EntityOperations.equals(comment, null)) {
      url = UrlUtil.getRestPathUri("comment").addPathElements(issueId, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(comment), "attachment").addQueryParameters();
    } else {
      url = UrlUtil.getRestPathUri("issue").addPathElements(issueId, "attachment").addQueryParameters();
    }
    return url.toString();
  }

  /**
   * Returns the wrapper's comment, or null when no wrapper was given, so getRestUrl gets null for
   * a plain issue attachment.
   */
  private static Entity getCommentOrNull(CommentWrapper wrapper) {
    if (null != wrapper) {
      return wrapper.getComment();
    }
    return null;
  }

}
