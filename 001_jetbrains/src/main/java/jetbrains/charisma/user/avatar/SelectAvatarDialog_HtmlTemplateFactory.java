/*
 * Creates SelectAvatarDialog template components. The no-argument create() calls the no-argument
 * constructor, and the three-argument form passes parent, name and parameters through to the
 * matching constructor.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectAvatarDialog_HtmlTemplateFactory implements ITemplateFactory {

  public SelectAvatarDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectAvatarDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectAvatarDialog_HtmlTemplateComponent(parent, name, params);
  }
}
