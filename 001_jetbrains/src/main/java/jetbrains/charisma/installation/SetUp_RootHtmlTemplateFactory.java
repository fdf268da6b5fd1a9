/*
 * Creates SetUp root components, either standalone with the fixed name SetUp or under a given
 * parent with the given name and parameter map.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SetUp_RootHtmlTemplateFactory implements ITemplateFactory {
    public TemplateComponent create() {
        return new SetUp_RootHtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
        return new SetUp_RootHtmlTemplateComponent(parent, name, params);
    }
}
