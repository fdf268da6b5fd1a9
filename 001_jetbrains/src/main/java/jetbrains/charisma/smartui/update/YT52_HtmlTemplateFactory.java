/*
 * Creates YT52_HtmlTemplateComponent instances. create() uses the default "YT52" name; the
 * three-argument create passes the caller's parent, name and parameters through with no action
 * controller.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class YT52_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return (new YT52_HtmlTemplateComponent());
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return (new YT52_HtmlTemplateComponent(parent, name, params));
  }
}
