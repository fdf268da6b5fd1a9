/*
 * A template factory that builds ImportShortcutsDialog components, either with the default
 * template name or attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ImportShortcutsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ImportShortcutsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ImportShortcutsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
