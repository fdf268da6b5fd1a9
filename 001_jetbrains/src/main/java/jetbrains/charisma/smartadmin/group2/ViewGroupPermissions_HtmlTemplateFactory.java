/*
 * Creates ViewGroupPermissions_HtmlTemplateComponent instances for the template runtime, either
 * standalone under the default template name or attached to a parent with a given name and
 * parameters.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewGroupPermissions_HtmlTemplateFactory implements ITemplateFactory {
    public TemplateComponent create() {
        return new ViewGroupPermissions_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new ViewGroupPermissions_HtmlTemplateComponent(parent, name, params);
    }
}
