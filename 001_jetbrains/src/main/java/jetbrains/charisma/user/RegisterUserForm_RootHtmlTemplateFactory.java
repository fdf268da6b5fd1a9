/*
 * Lets the template runtime create RegisterUserForm page components, either bare or attached to a
 * parent under a given name with a parameter map.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RegisterUserForm_RootHtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new RegisterUserForm_RootHtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new RegisterUserForm_RootHtmlTemplateComponent(parent, name, params);
    }
}
