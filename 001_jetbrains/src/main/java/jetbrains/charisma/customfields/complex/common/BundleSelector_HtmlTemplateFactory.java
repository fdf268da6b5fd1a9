/*
 * Creates BundleSelector components for the template runtime: the no-argument form uses the
 * component's default name "BundleSelector", and the other attaches a new instance to a parent
 * with the given name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BundleSelector_HtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new BundleSelector_HtmlTemplateComponent();
    }

    /**
     * The params map becomes the component's template parameters, which must supply "bundle" and
     * "fieldBundles" for rendering and loading.
     */
    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
        return new BundleSelector_HtmlTemplateComponent(parent, name, params);
    }
}
