/*
 * Creates IssueLinkType_HtmlTemplateComponent instances: a standalone one with the default ref id
 * "IssueLinkType", or a child bound to a given parent, ref id and parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueLinkType_HtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new IssueLinkType_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentTemplateComponent, String refId, Map<String, Object> templateParameters) {
        return new IssueLinkType_HtmlTemplateComponent(parentTemplateComponent, refId, templateParameters);
    }

}
