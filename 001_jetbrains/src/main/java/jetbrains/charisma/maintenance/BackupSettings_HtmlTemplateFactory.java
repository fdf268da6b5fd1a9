/*
 * Creates BackupSettings_HtmlTemplateComponent instances for the template runtime, either
 * standalone or attached to a parent with a key and data map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BackupSettings_HtmlTemplateFactory implements ITemplateFactory {
  public BackupSettings_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BackupSettings_HtmlTemplateComponent();
  }

  /**
   * Passes parent, key and data straight to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String key, Map<String, Object> data) {
    return new BackupSettings_HtmlTemplateComponent(parent, key, data);
  }
}
