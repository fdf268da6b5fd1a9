/*
 * Fills in a small marker for menu links: when the "active" template parameter is true it writes
 * one indented empty span with class arrow-r-grey and a newline, and otherwise writes nothing.
 * onEnter sets a missing "active" to false, and renderTemplate reads the parameter with a
 * primitive boolean cast.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class ActiveItem_HtmlTemplateComponent extends TemplateComponent {
  public ActiveItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ActiveItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ActiveItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ActiveItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The map-only and no-argument constructors fix the template name to "ActiveItem" and leave both
   * the action controller and the parent null.
   */
  public ActiveItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ActiveItem", templateParameters);
  }
  public ActiveItem_HtmlTemplateComponent() {
    super(null, null, "ActiveItem");
  }
  /**
   * Puts false in place of a missing flag, because the primitive cast in renderTemplate would
   * throw NullPointerException when it unboxes null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("active") == null) getTemplateParameters().put("active", false);
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Parameters are read through the builder context's current template component rather than
    // through this object, so the flag comes from whichever component the context is rendering.
    if ((boolean)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("active")) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"arrow-r-grey\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
    }
  }
}
