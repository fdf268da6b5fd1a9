/*
 * Renders a small gray paragraph telling the recipient why they got the message, followed by a
 * link to their notification settings. The explanatory text comes from the "reason" template
 * parameter; the link is built from the "User" template's "userLogin" page with a "tab" query
 * value of 1. getTemplateComponent reuses a same-named child component or makes a new one, then
 * sets the parameters that renderTemplate reads.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class reason_footer_HtmlTemplateComponent extends TemplateComponent {

  public reason_footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public reason_footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public reason_footer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public reason_footer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the template is registered as "reason_footer".
   */
  public reason_footer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "reason_footer", templateParameters);
  }

  public reason_footer_HtmlTemplateComponent() {
    super(null, null, "reason_footer");
  }

  /**
   * Replaces the inherited executor field with a new InheritTransactionExecutor on each call.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * The reason text follows the fixed sentence start on its own indented line, so the given reason
   * must complete "You received this message because ".
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p style=\"color: gray;font-size: 12px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("You received this message because ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // "reason" is cast to String, so any other type in that parameter fails here; the text is
    // HTML-escaped before output.
    builderContext.append(webr.framework.function.HtmlStringUtil.html((java.lang.String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The settings link passes only tab=1 to the "User"/"userLogin" page, with no userLogin value,
    // unlike the author link in the comment template; the resulting URI is escaped for the href
    // attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", 1, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">Change notification settings.</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Nested renders reuse an existing child component by name; at top level a new "reason_footer"
   * instance is made and templateName is ignored. Parameters are set last in both cases, so a
   * reused component shows the newly supplied reason.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new reason_footer_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new reason_footer_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
