/*
 * Produces read-only container components in one of two ways. With no arguments, the component
 * gets the default name and no parent. Otherwise it is attached to the given parent with the given
 * name and parameters.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReadOnlyContainer_HtmlTemplateFactory implements ITemplateFactory {
	@Override
	public TemplateComponent create() {
		return new ReadOnlyContainer_HtmlTemplateComponent();
	}

	@Override
	public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
		return new ReadOnlyContainer_HtmlTemplateComponent(parent, name, params);
	}
}
