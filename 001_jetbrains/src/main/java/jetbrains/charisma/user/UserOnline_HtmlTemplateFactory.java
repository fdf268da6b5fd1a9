/*
 * Lets the template runtime create UserOnline components, either bare with the default name
 * "UserOnline" or under a parent with a given name and parameter map.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserOnline_HtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new UserOnline_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new UserOnline_HtmlTemplateComponent(parent, name, params);
    }
}
