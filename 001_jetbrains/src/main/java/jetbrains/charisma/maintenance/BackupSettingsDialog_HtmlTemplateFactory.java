/*
 * Factory for BackupSettingsDialog_HtmlTemplateComponent, built either with no arguments or
 * attached to a parent template with a name and parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BackupSettingsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BackupSettingsDialog_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BackupSettingsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
