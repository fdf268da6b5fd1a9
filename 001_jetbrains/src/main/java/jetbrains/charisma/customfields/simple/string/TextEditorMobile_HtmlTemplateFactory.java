/*
 * Creates TextEditorMobile template components, either with the defaults of the no-argument
 * constructor or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.simple.string;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TextEditorMobile_HtmlTemplateFactory implements ITemplateFactory {
    public TemplateComponent create() {
        return new TextEditorMobile_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new TextEditorMobile_HtmlTemplateComponent(parent, name, params);
    }
}
