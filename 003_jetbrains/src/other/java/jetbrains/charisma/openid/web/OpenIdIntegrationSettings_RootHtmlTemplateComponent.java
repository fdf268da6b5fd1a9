/*
 * Renders the OpenID integration admin panel as HTML: an outer jt-panel div holds a title and a
 * jt-bl-north block, and that block hosts a nested OpenIdSettings child component. renderTemplate
 * writes the markup through TBuilderContext and, in the middle, finds or creates the child and
 * builds it in place. doBuildComponentTree repeats the same child lookup without writing markup,
 * and the static getTemplateComponent applies the same reuse-or-create rule to this component
 * itself. The child is given a new, empty parameter map on every pass, and doPopulateBindings has
 * no bindings to fill.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name is fixed to OpenIdIntegrationSettings.
   */
  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdIntegrationSettings", templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "OpenIdIntegrationSettings");
  }

  @Override
  public void createExecutor() {
    // Replaces the executor the base class would use, so this component's work runs through a
    // PerRequestTransactionExecutor.
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Writes the panel markup, with the child's markup emitted between the opening and closing tags
   * of the north div.
   */
  protected void renderTemplate(final java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indents the title and the north block one level deeper; the matching decreaseIndent comes
    // just before the outer closing div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">OpenID Integration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "OpenIdSettings";
      // When there is a current component, the child registered under "OpenIdSettings" in a prior
      // build is reused and only its parameters are replaced; otherwise a new child is created
      // with the current component as its parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(
          currentTemplateComponent,
          childTemplateName,
          childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component the child has no parent, and the no-argument constructor takes
      // no parameters, so they are set in a separate call.
      childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName(
      "OpenIdSettings");
    // The current component is read again, and the child is registered with it only when one
    // exists, so a standalone render attaches the child to nothing.
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Must run before the closing div is appended, or the child's markup would land outside the
    // north block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child as renderTemplate but writes nothing; here, in the standalone case, the
   * parameters go to the constructor and no ref name is set.
   */
  protected void doBuildComponentTree(final java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "OpenIdSettings";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(
          currentTemplateComponent,
          childTemplateName,
          childTemplateParameters);
      }
      // The child is registered under its own template name, which for a new child is
      // "OpenIdSettings".
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(final java.util.Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * A component created with an action controller starts from a fresh, empty map; one created
   * without a controller uses the base class's parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (templateActionController != null) {
      final Map<String, Object> rootMap = new StringHashMap<String, Object>();

      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Returns the component kept from the previous build under templateName when a current component
   * exists, otherwise a new one; in both cases the given parameters replace its existing ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new OpenIdIntegrationSettings_RootHtmlTemplateComponent(
          currentTemplateComponent,
          templateName);
      }
    } else {
      templateComponent = new OpenIdIntegrationSettings_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
