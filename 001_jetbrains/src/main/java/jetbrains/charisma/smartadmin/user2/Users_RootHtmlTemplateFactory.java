/*
 * Creates Users root template components, either with no arguments or attached to a parent with a
 * name and parameter map.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Users_RootHtmlTemplateFactory implements ITemplateFactory {

	public TemplateComponent create() {
		return new Users_RootHtmlTemplateComponent();
	}

	public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
		return new Users_RootHtmlTemplateComponent(parent, name, params);
	}

}
