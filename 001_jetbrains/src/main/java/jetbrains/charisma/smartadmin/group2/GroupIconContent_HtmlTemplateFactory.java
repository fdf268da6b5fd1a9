/*
 * Factory for the group icon template component: create() uses the no-argument constructor, while
 * create(parent, name, params) passes all three through.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class GroupIconContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new GroupIconContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new GroupIconContent_HtmlTemplateComponent(parent, name, params);
  }
}
