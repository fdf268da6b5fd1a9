/*
 * Factory that produces SelectGroupIconDialog template components for the template runtime. It
 * builds one standalone when called with no arguments, or as a child bound to a given parent,
 * template name and parameter map.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectGroupIconDialog_HtmlTemplateFactory implements ITemplateFactory {
    public SelectGroupIconDialog_HtmlTemplateFactory() {
    }

    public TemplateComponent create() {
        return new SelectGroupIconDialog_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
        return new SelectGroupIconDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParams);
    }
}
