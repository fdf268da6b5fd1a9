/*
 * Implements ITemplateFactory by creating SelectUserBundleStep_HtmlTemplateComponent instances,
 * either with no arguments or attached to a parent with a given template name and parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectUserBundleStep_HtmlTemplateFactory implements ITemplateFactory {


  public TemplateComponent create() {

    return new SelectUserBundleStep_HtmlTemplateComponent();
  }


  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> parameters) {

    return new SelectUserBundleStep_HtmlTemplateComponent(parent, templateName, parameters);
  }


}
