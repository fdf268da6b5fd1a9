/*
 * Creates UnitChangeDescriptor template components for the template runtime through
 * ITemplateFactory, either standalone with the default template name or attached to a given parent
 * with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UnitChangeDescriptor_HtmlTemplateFactory implements ITemplateFactory {

@Override
public TemplateComponent create() {
  return new UnitChangeDescriptor_HtmlTemplateComponent();
}

@Override
public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
  return new UnitChangeDescriptor_HtmlTemplateComponent(parent, name, params);
}

}
