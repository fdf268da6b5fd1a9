/*
 * Factory for BackupFileList_HtmlTemplateComponent: create() uses the default BackupFileList
 * template name, and the three-argument form attaches the component to a parent with the given
 * name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BackupFileList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BackupFileList_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BackupFileList_HtmlTemplateComponent(parent, name, params);
  }
}
