/*
 * Writes the HTML for one build field. It reads the wrapper from the template parameters and
 * escapes the build name. It then appends each decorator's output, unescaped, inside the same
 * span. The constructors differ only in which of controller, parent, name and parameters they pass
 * to TemplateComponent; the short forms use the name BuildDecorators.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the value of a single build field followed by the markup of every registered build
 * decorator; an empty field shows the field presentation.
 */
public class BuildDecorators_HtmlTemplateComponent extends TemplateComponent {

  public BuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildDecorators", templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent() {
    super(null, null, "BuildDecorators");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper parameter must be present and must be a SingleBundleFieldWrapper. Its value is
    // cast to Entity, so the field must hold a single build or none.
    SingleBundleFieldWrapper wrapper = (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper");
    Entity build = (Entity) wrapper.getValue();
    builderContext.appendIndent();
    // With no build, the escaped presentation text goes in a plain attribute span and the method
    // returns before the decorators are looked up.
    if (build == null) {
      builderContext.append("<span class=\"attribute\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      return;
    }
    builderContext.append("<span class=\"attribute buildField\">");
    // The build name is HTML-escaped before output; the decorator markup that follows is not.
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(build, "name", String.class, null))));
    // The buildDecorators bean is fetched on every render, and its decorators run in list order.
    // Because their output is appended raw, each decorator must return well-formed, escaped HTML
    // itself.
    for (BuildDecorator buildDecorator : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
      builderContext.append(buildDecorator.decorate(build));
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
