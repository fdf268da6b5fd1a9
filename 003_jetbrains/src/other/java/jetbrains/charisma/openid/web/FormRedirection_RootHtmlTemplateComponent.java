/*
 * Defines the "FormRedirection" root template component, whose rendering writes only an indent and
 * a line break and which binds no input. Constructors hand either an action controller or a parent
 * component to the base class, and the two without a name fix it to "FormRedirection". When an
 * action controller is present, the initial parameters are a fresh empty map; otherwise the base
 * class supplies them. The static factory reuses a child component kept from an earlier build when
 * one exists under the current component, and always sets the given parameters before returning.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class FormRedirection_RootHtmlTemplateComponent extends TemplateComponent {
  public FormRedirection_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FormRedirection_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * No controller and no parent: the component stands alone under the fixed name.
   */
  public FormRedirection_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FormRedirection", templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent() {
    super(null, null, "FormRedirection");
  }

  /**
   * Assigns the inherited executor field, so each component instance gets its own
   * PerRequestTransactionExecutor.
   */
  @Override
  public void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * rootMap is not read; the whole output is one indented empty line.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * A non-null controller means the component was built from an action, as the controller's
   * createTemplateComponent does, and it then gets an empty StringHashMap.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      // A null result means no earlier child of that name exists, so a new component is made with
      // the current one as its parent.
      if (templateComponent == null) {
        templateComponent = new FormRedirection_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new FormRedirection_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
