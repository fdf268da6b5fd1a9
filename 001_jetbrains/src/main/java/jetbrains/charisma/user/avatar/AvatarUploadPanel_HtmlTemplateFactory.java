/*
 * Creates AvatarUploadPanel components, either as a default standalone instance or under a parent
 * with the given name and parameters.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AvatarUploadPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AvatarUploadPanel_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AvatarUploadPanel_HtmlTemplateComponent(parent, name, params);
  }
}
