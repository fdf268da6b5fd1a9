/*
 * Creates IssueSingleRssComment HTML components, either through the no-argument constructor or
 * with a parent, template name and parameter map.
 */
package jetbrains.charisma.rss;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueSingleRssComment_HtmlTemplateFactory implements ITemplateFactory {

	public TemplateComponent create() {
		return new IssueSingleRssComment_HtmlTemplateComponent();
	}

	public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
		return new IssueSingleRssComment_HtmlTemplateComponent(parent, name, params);
	}

}
