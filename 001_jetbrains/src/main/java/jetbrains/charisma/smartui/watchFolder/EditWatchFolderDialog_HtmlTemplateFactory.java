/*
 * Builds EditWatchFolderDialog_HtmlTemplateComponent instances for ITemplateFactory callers,
 * either standalone or tied to a parent component.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditWatchFolderDialog_HtmlTemplateFactory implements ITemplateFactory {
  public EditWatchFolderDialog_HtmlTemplateFactory() {
  }

  /**
   * Each call returns a new component with no parent, name or parameters.
   */
  public TemplateComponent create() {
    return new EditWatchFolderDialog_HtmlTemplateComponent();
  }

  /**
   * Hands the parent, name and parameter map straight to the component constructor.
   */
  public TemplateComponent create(TemplateComponent currentComponent, String componentName, Map<String, Object> parameters) {
    return new EditWatchFolderDialog_HtmlTemplateComponent(currentComponent, componentName, parameters);
  }
}
