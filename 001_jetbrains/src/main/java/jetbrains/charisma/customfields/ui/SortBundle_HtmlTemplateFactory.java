/*
 * Creates SortBundle template components, either standalone with the default template name or
 * under a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SortBundle_HtmlTemplateFactory implements ITemplateFactory {
	public TemplateComponent create() {
		return new SortBundle_HtmlTemplateComponent();
	}
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SortBundle_HtmlTemplateComponent(parent, name, params);
  }
}
