/*
 * Supplies the template runtime with new UserSavedSearches_HtmlTemplateComponent instances through
 * ITemplateFactory, either as a standalone component or attached to a parent under a given name
 * with parameters.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserSavedSearches_HtmlTemplateFactory implements ITemplateFactory {
  public UserSavedSearches_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new UserSavedSearches_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    // Parent, name and params are passed on unchanged; each call builds a new component.
    return new UserSavedSearches_HtmlTemplateComponent(parent, name, params);
  }
}
