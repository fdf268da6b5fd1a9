/*
 * Creates UserTags_HtmlTemplateComponent instances in the same two forms, relying on Java's
 * implicit public no-argument constructor.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserTags_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new UserTags_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    // Each call returns a new component bound to the given parent, name and params.
    return new UserTags_HtmlTemplateComponent(parent, name, params);
  }
}
