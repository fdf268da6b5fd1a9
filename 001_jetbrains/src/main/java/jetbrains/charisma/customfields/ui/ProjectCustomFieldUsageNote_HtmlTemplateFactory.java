/*
 * Builds ProjectCustomFieldUsageNote template components, a new one on each call. The no-argument
 * create uses the component's default template name "ProjectCustomFieldUsageNote". The
 * three-argument create passes the parent, name and params without an action controller.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectCustomFieldUsageNote_HtmlTemplateFactory implements ITemplateFactory {
  public ProjectCustomFieldUsageNote_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectCustomFieldUsageNote_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ProjectCustomFieldUsageNote_HtmlTemplateComponent(parent, name, params);
  }
}
