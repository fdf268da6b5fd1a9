/*
 * Creates YT51_HtmlTemplateComponent instances. create() uses the default "YT51" name; the
 * three-argument create passes the caller's parent, name and parameters through with no action
 * controller.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class YT51_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return (new YT51_HtmlTemplateComponent());
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return (new YT51_HtmlTemplateComponent(parent, name, params));
  }
}
