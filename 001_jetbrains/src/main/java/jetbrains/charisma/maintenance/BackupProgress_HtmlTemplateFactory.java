/*
 * Factory for BackupProgress_HtmlTemplateComponent, built either with the default BackupProgress
 * template name or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BackupProgress_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BackupProgress_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BackupProgress_HtmlTemplateComponent(parent, name, params);
  }
}
