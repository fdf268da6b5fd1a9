/*
 * Renders a wiki "Sandbox" popup: a textarea whose content is the template variable "text", a
 * Clear link, and a child wiki-text component registered as "w" that displays that text through
 * the "processor" template parameter. doBeforeRender runs before renderTemplate and stores "rows",
 * which renderTemplate reads for the textarea height. Both renderTemplate and doBuildComponentTree
 * reuse the previous child "w" when the builder context still has it, and only replace its
 * parameters. Three event handlers change state afterwards: Clear empties "text" and refreshes the
 * whole popup, typing updates only the child's "text" parameter and refreshes the child, and a
 * "methodCall_setText" event goes through setText, which stores the text inside a transaction and
 * refreshes the popup.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class TryWikiPopup_HtmlTemplateComponent extends TemplateComponent {
  public TryWikiPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TryWikiPopup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * No parent and no controller; the template name is fixed to "TryWikiPopup" here and in the
   * no-argument constructor below.
   */
  public TryWikiPopup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, (TemplateComponent) null, "TryWikiPopup", templateParameters);
  }

  public TryWikiPopup_HtmlTemplateComponent() {
    super(null, (TemplateComponent) null, "TryWikiPopup");
  }

  /**
   * Each handler is keyed by an event name derived from a widget or event path, so the widgets
   * "clearSandboxLink" and "textEditor" must exist in the rendered template under those names.
   */
  protected void initEventHandlers() {
    // Clear: setting "text" to null makes the next render produce an empty textarea with the
    // minimum of 4 rows, and the popup's refresh command is queued as the response.
    addEventHandler(new TemplateEventHandler(getWidget("clearSandboxLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        getTemplateVariables().put("text", null);
        Widget.addCommandResponseSafe(TryWikiPopup_HtmlTemplateComponent.this, HtmlTemplate.refresh(TryWikiPopup_HtmlTemplateComponent.this));
        return;
      }
    }));
    // Live preview: the child "w" is looked up among the components registered during the last
    // render or tree build, and the cast assumes it is a WikiText component.
    addEventHandler(new TemplateEventHandler(getWidget("textEditor").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        WikiText_HtmlTemplateComponent w = (WikiText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TryWikiPopup_HtmlTemplateComponent.this).get("w");
        // Only the child's "text" parameter receives the new value from the event's "value"
        // parameter; the popup's own "text" variable is left unchanged by this handler.
        w.getTemplateParameters().put("text", ControllerOperations.getEventParameter("value", String.class));
        Widget.addCommandResponseSafe(w, HtmlTemplate.refresh(w));
        return;
      }
    }));
    // Lets the client call setText by sending the new text as the event parameter "__param__text".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setText")) {
      public void handle() {
        setText(ControllerOperations.<String>getEventParameter("__param__text", String.class));
      }
    });
  }

  /**
   * setText runs its work through this executor, so it must be created before setText is called.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Computes "rows" from the number of newline characters in "text"; a null text counts as 0.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    String t = (String) getTemplateVariables().get("text");
    int lineCount = 0;
    if (t != null) {
      for (int i = 0; i < t.length(); i++) {
        if (t.charAt(i) == '\n') {
          lineCount++;
        }
      }
    }
    // Floor of 4 rows. Example: "a\nb\nc" holds 2 newlines, so rows = max(2, 4) = 4; a text with 9
    // newlines gives 9 rows.
    getTemplateVariables().put("rows", Math.max(lineCount, 4));
  }

  /**
   * Writes the popup's HTML through the builder context, then builds the child "w" inline and adds
   * a script block that focuses the textarea.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("TryWikiPopup")});
    // The root div's id is the element a refresh of this component replaces.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method writes no markup of its own.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Root div: the cn attribute carries the component's ref path and the id is checked and
    // HTML-escaped, which the event wiring relies on.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("TryWikiPopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("TryWikiPopup"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel tryWikiPopup jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Empty anchor "getFocus" with its own ref path and id.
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
    // Clear link; its cn and id come from "clearSandboxLink", the widget whose click event
    // initEventHandlers handles.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearSandboxLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearSandboxLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"wikiPopupClearTool\"");
    builderContext.append(" href=\"javascript:void(0)\">Clear</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Sandbox</div>");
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
    // Textarea named by the labeled input name of "textEditor"; its rows attribute is the Integer
    // stored by doBeforeRender.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditor"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditor"))));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("rows")));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input wikiPopupTextTool\"");
    builderContext.append(">");
    // The current "text" is registered as the input value under the textarea's name, and the
    // result is HTML-escaped as the textarea body.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((String) ((TryWikiPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("text"))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditor")), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    // Child parameters: the "processor" template parameter of this popup and the current "text"
    // variable, so the preview matches the textarea.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
    childTemplateParameters.put("text", ((String) ((TryWikiPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("text")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "w";
      // Reusing the child from the previous build keeps that component and gives it only the new
      // parameters.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WikiText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new WikiText_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("w");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // Registering the child under its template name, which is "w" in the reuse branch above, is
    // what lets the valuechange handler find it with get("w").
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child's markup at this point, inside the panel content div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script emitted into the "__JAVASCRIPT_CONTENT__" block looks up the textarea widget by its
    // id, quoted as a string literal, and focuses it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("textEditor").getWidgetId()));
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
    builderContext.appendIndent();
    builderContext.append("");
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
    // South region: a right-aligned panel whose content div holds only a blank line.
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
   * Builds the same child "w" as renderTemplate, with the same parameters, but only adds it to the
   * component tree without writing markup.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
    childTemplateParameters.put("text", ((String) ((TryWikiPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("text")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "w";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WikiText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Added to this component's children only when a current component exists; the standalone
      // branch is not registered.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

    } else {
      childTemplateComponent = new WikiText_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * The popup has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Stores the new text and queues a refresh of the whole popup, inside a transaction from the
   * executor made by createExecutor.
   */
  public void setText(final String text) {
    ITransactionExecutor $exec$0 = executor;
    TransientStoreSession $tran$0 = $exec$0.getThreadSession();
    boolean $useExec$0;
    // reuse the thread's session when it already belongs to this executor
    if ($tran$0 != null && $tran$0 == $exec$0.getSession()) {
      $useExec$0 = false;
    } else {
      $tran$0 = $exec$0.prolog();
      $useExec$0 = true;
    }
    try {
      if ($useExec$0) {
        $exec$0.start();
      }
      getTemplateVariables().put("text", text);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if ($useExec$0) {
        $exec$0.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, so a session shared with the caller is
      // left for its owner to close.
      if ($useExec$0) {
        $exec$0.epilog($tran$0);
      }
    }
  }

  /**
   * Returns the popup for the given name, reusing the previous child of the current component when
   * one exists, and in every case replaces its parameters with templateParameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TryWikiPopup_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TryWikiPopup_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
