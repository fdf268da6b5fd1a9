/*
 * Factory that builds ViewUserBundleStep_HtmlTemplateComponent instances, either standalone under
 * the default "ViewUserBundleStep" template name or attached to a parent with a given name and
 * parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewUserBundleStep_HtmlTemplateFactory implements ITemplateFactory {
  public ViewUserBundleStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ViewUserBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> requireParams) {
    return new ViewUserBundleStep_HtmlTemplateComponent(parent, name, requireParams);
  }
}
