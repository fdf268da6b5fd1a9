/*
 * Creates unsaved-changes reminders. The no-argument form uses the default name
 * UnsavedChangesReminder, and the other form passes parent, name and parameters straight to the
 * matching constructor.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UnsavedChangesReminder_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UnsavedChangesReminder_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UnsavedChangesReminder_HtmlTemplateComponent(parent, name, params);
  }
}
