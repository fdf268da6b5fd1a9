/*
 * Factory for BuildBundleValues_HtmlTemplateComponent: with no arguments it uses that component's
 * default constructor; otherwise it passes the parent, template name and parameters through
 * unchanged.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BuildBundleValues_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new BuildBundleValues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params){
      return new BuildBundleValues_HtmlTemplateComponent(parent, name, params);
  }

}
