/*
 * Factory that builds SelectGroupDialog_HtmlTemplateComponent instances: the no-argument create
 * gives a standalone component, while the three-argument create attaches it under a parent
 * component with a template name and parameter map.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectGroupDialog_HtmlTemplateFactory implements ITemplateFactory {

  public  SelectGroupDialog_HtmlTemplateFactory () {
  }

  public TemplateComponent create() {
    return new SelectGroupDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    return new SelectGroupDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, parameters);
  }
}
