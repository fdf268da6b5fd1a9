/*
 * Defines a template component named UsersSearch whose rendering writes only an indent and a line
 * break and binds nothing. Its constructors forward to TemplateComponent, passing null for
 * whichever of action controller and parent is not given, and using "UsersSearch" as the name when
 * none is supplied. A builder context gets an instance through the static getTemplateComponent
 * factory. When rendering inside another component, it reuses an earlier child of the same name,
 * otherwise it builds a fresh root, and in both cases it then sets the parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class UsersSearch_HtmlTemplateComponent extends TemplateComponent {
  public UsersSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersSearch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersSearch", templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent() {
    super(null, null, "UsersSearch");
  }

  @Override
  public void createExecutor() {
    // Each component gets its own InheritTransactionExecutor instance, held in the inherited
    // executor field.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The output is only whitespace; nothing is read from rootMap or builderContext's parameters.
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Inside a parent, an earlier child registered under templateName is reused; a new one, with
      // the current component as parent, is created only when none is found.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new UsersSearch_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new UsersSearch_HtmlTemplateComponent();
    }
    // Parameters are set on reused and new instances alike, so a reused child receives this call's
    // parameters.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
