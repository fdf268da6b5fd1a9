/*
 * Factory that hands the template runtime new UserRole components. With no arguments it builds a
 * standalone component named "UserRole" without parameters; with a parent, name and parameter map
 * it builds a child under that parent.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserRole_HtmlTemplateFactory implements ITemplateFactory {
    public UserRole_HtmlTemplateFactory() {
    }

    public TemplateComponent create() {
        return new UserRole_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
        return new UserRole_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParams);
    }
}
