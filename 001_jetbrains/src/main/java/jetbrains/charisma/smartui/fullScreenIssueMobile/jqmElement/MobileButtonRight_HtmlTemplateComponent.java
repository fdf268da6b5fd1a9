/*
 * Renders a right-aligned mobile button as three nested span elements, using jQuery Mobile style
 * classes and the theme letter from MobileUtil. Before rendering, the handler set up in
 * initEventHandlers turns the show and style template parameters into an inline style stored in
 * cssStyle, which renderTemplate later writes out. The text, icon and customCssClass parameters
 * pick the classes and inner content, and a missing text gives an icon-only button. onEnter gives
 * show a default of false.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.jqmElement;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileButtonRight_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Inline style built by the before-render handler from show and style and written into the outer
   * span's style attribute; it stays null until that handler has run.
   */
  private String cssStyle;

  public MobileButtonRight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileButtonRight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileButtonRight_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileButtonRight_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name MobileButtonRight with no action controller and no parent; the
   * no-argument constructor below does the same without parameters.
   */
  public MobileButtonRight_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileButtonRight", templateParameters);
  }

  public MobileButtonRight_HtmlTemplateComponent() {
    super(null, null, "MobileButtonRight");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Example: show true and style "color:red" give "display:block; color:red", while show
        // false with no style gives "display:none;". The Boolean cast and unboxing need show to be
        // present in the parameters.
        cssStyle = (((Boolean) getTemplateParameters().get("show")).booleanValue() ? "display:block;" : "display:none;") + ((((String) getTemplateParameters().get("style")) != null ? " " + ((String) getTemplateParameters().get("style")) : ""));
      }
    };
  }

  protected void onEnter() {
    // A missing show is stored as false, so the button is hidden unless the caller passes true.
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is looked up through ParameterUtil, with this component's full labeled input name for
    // btn as the argument. It is registered as the refresh element id before any output is
    // written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("btn")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("btn"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("btn")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // A null text selects the no-text class here and also adds ui-btn-icon-notext below; with
    // theme b the base classes end in ui-btn-up-b.
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")) == null ? "m-btn-notext-right" : "m-btn-right");
    builderContext.append(" ");
    builderContext.append("ui-btn ui-btn-corner-all ui-shadow ui-btn-up-" + (MobileUtil.getTheme()) + (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")) == null ? " ui-btn-icon-notext" : ""));
    builderContext.append(" ");
    // A null customCssClass appends nothing, which leaves a trailing space in the class list.
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customCssClass")) != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customCssClass")) : "");
    builderContext.append("\"");
    builderContext.append(" style=\"");
    builderContext.append(HtmlStringUtil.html(this.cssStyle));
    builderContext.append("\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"ui-btn-inner ui-btn-corner-all\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"");
    // With icon set to gear the class becomes "ui-icon ui-icon-shadow ui-icon-gear"; without an
    // icon only the two base classes remain.
    builderContext.append("ui-icon ui-icon-shadow" + (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("icon")) != null ? " ui-icon-" + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("icon")) : ""));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The text is HTML-escaped and placed inside the icon span; with no text that span is left
    // empty.
    if (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")) != null) {
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")));
    }
    // Each decreaseIndent undoes one of the three increaseIndent calls above, and the spans close
    // innermost first.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
