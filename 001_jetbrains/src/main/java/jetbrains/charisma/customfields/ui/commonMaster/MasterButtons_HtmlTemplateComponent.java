/*
 * Renders a wizard panel holding Back, Next and finish buttons, with each button disabled unless
 * its boolean template parameter is true. The constructors pass the action controller, parent,
 * name and parameters through to TemplateComponent; the two without a name use "MasterButtons".
 * onEnter supplies false for any missing flag, renderTemplate reads the flags to decide which
 * buttons get the disabled attribute, and reset replaces all three flags and queues a refresh. The
 * refresh element id recorded during rendering lets that refresh redraw the outer div.
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MasterButtons_HtmlTemplateComponent extends TemplateComponent {
  public MasterButtons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MasterButtons_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MasterButtons", templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent() {
    super(null, null, "MasterButtons");
  }

  /**
   * renderTemplate casts each flag to boolean, and a missing (null) value would throw a
   * NullPointerException on unboxing. Values that are already present, including true, are left
   * unchanged.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("showBack") == null) {
      this.getTemplateParameters().put("showBack", false);
    }
    if (this.getTemplateParameters().get("showForward") == null) {
      this.getTemplateParameters().put("showForward", false);
    }
    if (this.getTemplateParameters().get("showFinish") == null) {
      this.getTemplateParameters().put("showFinish", false);
    }
  }

  /**
   * The outer div and each button get a cn ref path, the template parameter attributes and an
   * escaped id built from the component's full labeled input name. This keeps every element
   * addressable by the component runtime.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, and ParameterUtil is given the full labeled
    // input name of "buttons" as the default.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buttons"));
    // The refresh target is set before the hidden check, so it is known even when the panel is
    // rendered hidden.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled rendering, none of the markup below is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buttons"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buttons"))));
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    builderContext.append("\"");
    // The button gets disabled="true" only when showBack is false. onEnter guarantees the flag is
    // non-null by this point.
    if (!((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showBack"))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button\"");
    // The escaped entities display as the literal text "<< Back".
    builderContext.append(">&lt;&lt; Back</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forward"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forward"))));
    builderContext.append("\"");
    // The same rule applies to Next, driven by showForward.
    if (!((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showForward"))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Next &gt;&gt;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("finish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("finish"))));
    builderContext.append("\"");
    // The same rule applies to the finish button, driven by showFinish.
    if (!((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showFinish"))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    // The finish label comes from the finishButtonName parameter and is escaped. onEnter sets no
    // default for it, so the caller must supply it.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("finishButtonName"))));
    builderContext.append("</button>");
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
   * Overwrites all three flags and then adds a refresh response, so the client redraws the panel
   * with the new disabled states. For example, reset(true, false, true) leaves Back and the finish
   * button enabled and disables Next.
   */
  public void reset(boolean showBack, boolean showForward, boolean showFinish) {
    this.getTemplateParameters().put("showBack", showBack);
    this.getTemplateParameters().put("showForward", showForward);
    this.getTemplateParameters().put("showFinish", showFinish);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
