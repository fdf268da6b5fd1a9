/*
 * Creates IssueRssDescription HTML components, either standalone under the default name or as a
 * named child with a parent and parameters.
 */
package jetbrains.charisma.rss;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueRssDescription_HtmlTemplateFactory implements ITemplateFactory {

	public TemplateComponent create() {
		return new IssueRssDescription_HtmlTemplateComponent();
	}

	public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
		return new IssueRssDescription_HtmlTemplateComponent(parent, name, params);
	}

}
