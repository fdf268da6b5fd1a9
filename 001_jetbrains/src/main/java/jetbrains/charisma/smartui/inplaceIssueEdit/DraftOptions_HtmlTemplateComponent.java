/*
 * Renders a small options block for an issue draft that holds a single link, and sends a click on
 * that link to a callback taken from the template parameters. The component keeps no state of its
 * own. What a reset does is left entirely to the owner that supplies "onDraftReset".
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Options of an issue draft: a link that discards the draft through the "onDraftReset" callback.
 */
public class DraftOptions_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass up. The ones without a template name use "DraftOptions".
   */
  public DraftOptions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DraftOptions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DraftOptions", templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent() {
    super(null, null, "DraftOptions");
  }

  protected void initEventHandlers() {
    // The handler is bound by the name "resetDraft", the same name used for the link's cn
    // attribute below. "onDraftReset" is looked up at click time, so the callback called is
    // whatever the parameters hold then. It must be a no-argument callback, or the cast fails.
    addEventHandler(new TemplateEventHandler(getWidget("resetDraft").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P0_E0) DraftOptions_HtmlTemplateComponent.this.getTemplateParameters().get("onDraftReset")).invoke();
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is the "id" parameter if there is one, and otherwise the full labeled name of
    // "draftOptions". The outer div takes its id from the same default, so a refresh replaces that
    // div. Unlike the confirm dialog, this component always writes its markup.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("draftOptions"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("draftOptions"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("draftOptions"))));
    builderContext.append("\"");
    // Only this class name styles the block. The link inside adds the "action" class.
    builderContext.append(" class=\"draft-options\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetDraft"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetDraft"))));
    builderContext.append("\"");
    // The javascript:void(0) href keeps the browser from following the link, which leaves the
    // click to the handler bound to "resetDraft".
    builderContext.append(" class=\"action\" href=\"javascript:void(0)\"");
    builderContext.append(">Reset draft</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
