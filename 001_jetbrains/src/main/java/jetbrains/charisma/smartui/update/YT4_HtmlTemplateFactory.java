/*
 * Builds YT4_HtmlTemplateComponent instances for the template runtime. The no-argument create
 * gives a standalone component with ref path "YT4"; the other create gives a child under the given
 * parent, with its ref path and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class YT4_HtmlTemplateFactory implements ITemplateFactory {
  public YT4_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new YT4_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refPath, Map<String, Object> templateParameters) {
    return new YT4_HtmlTemplateComponent(parent, refPath, templateParameters);
  }
}
