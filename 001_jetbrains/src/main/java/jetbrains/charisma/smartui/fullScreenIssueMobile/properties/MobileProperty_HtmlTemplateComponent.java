/*
 * Renders one issue property as a value span, preceded by a localized title span unless the "all"
 * parameter is true. onEnter gives "all" a default before rendering. The "name" and "value"
 * parameters are HTML-escaped before output.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors only pass controller, parent, name and parameters to TemplateComponent; null
 * stands for any part that is not given.
 */
public class MobileProperty_HtmlTemplateComponent extends TemplateComponent {
  public MobileProperty_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public MobileProperty_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public MobileProperty_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public MobileProperty_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * Constructors without a name argument use the template name "MobileProperty".
   */
  public MobileProperty_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileProperty", templateParameters);
  }
  
  public MobileProperty_HtmlTemplateComponent() {
    super(null, null, "MobileProperty");
  }
  
  protected void onEnter() {
    // A missing "all" becomes false. Without this default, the Boolean unboxing in renderTemplate
    // would throw NullPointerException when a caller omits the parameter.
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", false);
    }
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The title is skipped only when "all" is true. A value that is not a Boolean fails here with
    // ClassCastException.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
      // html start 
      builderContext.appendIndent();
      // The title text comes from the localizer bean: the key "MobileProperty.{0}" is filled with
      // the escaped name and written directly into the builder.
      builderContext.append("<span");
      builderContext.append(" class=\"m-property-title\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileProperty.{0}", builderContext, new Object[] {HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")))});
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // html start 
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"m-property-value\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The value is escaped and written on its own indented line inside the span; a null value goes
    // to HtmlStringUtil.html as is.
    builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // html end 
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
