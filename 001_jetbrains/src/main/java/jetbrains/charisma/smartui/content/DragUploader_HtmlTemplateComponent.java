/*
 * Renders a drop zone for file uploads: a div holding a multi-file input, plus a script that
 * attaches an AttachFileRest handler to that div. Rendering and events meet at the event path
 * "methodCall_onUpload". The generated script calls that path with an issue id and a new-issue
 * flag. The handler registered in initEventHandlers reads both values back, and onUpload passes
 * them to the optional "onUpload" template parameter. Template parameters hold the shared state:
 * "issueList" gets a default in onEnter and is read while rendering, and "onUpload" is read on
 * each event.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DragUploader_HtmlTemplateComponent extends TemplateComponent {
  public DragUploader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public DragUploader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public DragUploader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public DragUploader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a given name, the template is named "DragUploader"; these two constructors also set no
   * action controller and no parent.
   */
  public DragUploader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DragUploader", templateParameters);
  }
  public DragUploader_HtmlTemplateComponent() {
    super(null, null, "DragUploader");
  }
  @Override
  protected void initEventHandlers() {
    // The parameter names read here must match the keys in the object the generated script sends
    // on this same event path; the issue arrives as an Entity and the draft flag as raw text.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onUpload")) {
      public void handle() {
        DragUploader_HtmlTemplateComponent.this.onUpload(ControllerOperations.getEventParameter("__param__issue", Entity.class), ControllerOperations.getEventParameter("__param__draft", String.class));
      }
    });
  }

  @Override
  protected void onEnter() {
    // This default lets rendering unbox the flag; without it, a missing "issueList" would make the
    // Boolean.toString call throw a NullPointerException.
    if (this.getTemplateParameters().get("issueList") == null) {
      this.getTemplateParameters().put("issueList", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id falls back to the full labeled input name
    // of "dropZone", the same pair used for the div's id attribute.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dropZone"));
    this.setRefreshElementId(id);

    // When tryRenderHidden returns true it has handled this render, so no markup is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dropZone"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dropZone"))));
    builderContext.append("\"");
    builderContext.append(" class=\"upload-zone\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The empty multiple attribute lets the input take several files; its name is the
    // posted-parameter form of "dropUpload".
    builderContext.append("<input multiple=\"\" type=\"file\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dropUpload"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dropUpload"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dropUpload"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input upload-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();

    // Registers the posted value of "dropUpload" with this component, passing null in place of an
    // input object.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dropUpload"), true), false);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into a separate JavaScript content block rather than inline inside the div.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The handler is bound to the element found through the "dropZone" widget id, which is escaped
    // as a JavaScript string literal.
    builderContext.append("new charisma.smartui.AttachFileRest($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dropZone"))));
    builderContext.append("\", [])), ");
    builderContext.append(Boolean.toString((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueList")));
    builderContext.append(", function (issueId, isNewIssue) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_" + "onUpload")));
    builderContext.append("\"");
    // These keys must match the names read in initEventHandlers; form fields are not collected, so
    // only these two values travel with the event.
    builderContext.append(", {__param__issue: issueId, __param__draft: isNewIssue}");
    builderContext.append(", {collectFormElements: false});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  private void onUpload(Entity issue, String draft) {
    // The callback is optional. It receives the draft flag parsed from the sent text, false when
    // none was sent.
    if ((_FunctionTypes._void_P2_E0) this.getTemplateParameters().get("onUpload") != null) {
      ((_FunctionTypes._void_P2_E0) this.getTemplateParameters().get("onUpload")).invoke(issue, Boolean.parseBoolean(draft));
    }
  }
}
