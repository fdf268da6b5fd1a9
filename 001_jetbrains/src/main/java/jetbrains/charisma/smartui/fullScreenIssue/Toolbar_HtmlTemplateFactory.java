/*
 * Creates toolbar template components for the template runtime through ITemplateFactory: the
 * no-argument form gives a standalone component, and the other attaches it to a parent under the
 * given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Toolbar_HtmlTemplateFactory implements ITemplateFactory {

@Override
public TemplateComponent create() {
  return new Toolbar_HtmlTemplateComponent();
}

@Override
public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
  return new Toolbar_HtmlTemplateComponent(parent, name, params);
}

}
