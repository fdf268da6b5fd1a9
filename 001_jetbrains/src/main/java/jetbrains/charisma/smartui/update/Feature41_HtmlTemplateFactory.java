/*
 * Builds Feature41 template components, either standalone under its fixed name or as a child of a
 * given parent with a caller-chosen name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Feature41_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new Feature41_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Feature41_HtmlTemplateComponent(parent, name, params);
  }
}
