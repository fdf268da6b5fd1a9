/*
 * Renders one greeting paragraph for the fullName template parameter. It has no fields and no
 * children; the parent's child method supplies the parameter through params("fullName", ...).
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Greeting line of mailbox notification emails; the parameter "fullName" is the addressee.
 */
public class Hello_HtmlTemplateComponent extends TemplateComponent {

  public Hello_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  public Hello_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "Hello", templateParameters);
  }

  public Hello_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "Hello");
  }

  /**
   * The parameter is read from the context's current component, which is this one while it
   * renders.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.append("Hello, ");
    // The value is cast to String, so a non-String parameter throws ClassCastException. It is
    // HTML-escaped, so for fullName "Sam" the line is <p>Hello, Sam!</p>.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fullName")));
    builderContext.append("!</p>");
    builderContext.appendNewLine();
  }

}
