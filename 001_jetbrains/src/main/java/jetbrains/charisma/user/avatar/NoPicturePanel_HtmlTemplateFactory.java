/*
 * Creates NoPicturePanel template components. create() builds one with the default name and no
 * parent, and the three-argument form passes parent, name and parameters to the matching
 * constructor.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NoPicturePanel_HtmlTemplateFactory implements ITemplateFactory {

  public NoPicturePanel_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NoPicturePanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NoPicturePanel_HtmlTemplateComponent(parent, name, params);
  }
}
