/*
 * Supplies a template factory whose two create methods each return a new
 * ReleaseNotesContent_HtmlTemplateComponent, either standalone or tied to a parent, name and
 * parameters.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReleaseNotesContent_HtmlTemplateFactory implements ITemplateFactory {

	@Override
	public TemplateComponent create() {
		return new ReleaseNotesContent_HtmlTemplateComponent();
	}

	@Override
	public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
		// Passes parent, name and params straight to the component constructor, building a fresh
		// instance on every call.
		return new ReleaseNotesContent_HtmlTemplateComponent(parent, name, params);
	}
}
