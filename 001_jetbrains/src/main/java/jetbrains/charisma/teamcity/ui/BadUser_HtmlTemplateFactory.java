/*
 * Factory for the BadUser component: create() gives a root with its default template name, and the
 * three-argument create attaches it under a parent with a name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadUser_HtmlTemplateFactory implements ITemplateFactory {
    public TemplateComponent create() {
        return new BadUser_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new BadUser_HtmlTemplateComponent(parent, name, params);
    }
}
