/*
 * Creates ExportLog_HtmlTemplateComponent instances for the template runtime, either as a root
 * with refPath "ExportLog" or under a parent with the given refPath and arguments.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportLog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ExportLog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refPath, Map<String, Object> templateArgs) {
    return new ExportLog_HtmlTemplateComponent(parent, refPath, templateArgs);
  }
}
