/*
 * Creates SyncStatus template components: the no-argument create builds one with the default
 * "SyncStatus" name and no parent, and the three-argument form passes the parent, name and
 * parameters straight to the matching constructor.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SyncStatus_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SyncStatus_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> parameters) {
    return new SyncStatus_HtmlTemplateComponent(parent, templateName, parameters);
  }
}
