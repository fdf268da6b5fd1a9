/*
 * Template component for "OtherDefaultRenderer". Its rendering writes only an indent and a line
 * break, with no markup, and it ignores its template parameters. The constructors let it be
 * created either under a parent component or a controller, or on its own with the default template
 * name.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class OtherDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {
  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or a controller, these constructors use the template name
   * "OtherDefaultRenderer".
   */
  public OtherDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OtherDefaultRenderer", templateParameters);
  }

  public OtherDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "OtherDefaultRenderer");
  }

  /**
   * Emits only whitespace. It neither calls tryRenderHidden nor sets a refresh element id, so
   * there is no element to target for a refresh.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }
}
