/*
 * Creates RunSyncPanel template components, either standalone with the default reference name, or
 * attached to a parent under a given reference name with parameters.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RunSyncPanel_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new RunSyncPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent_, String refName_, Map<String, Object> params) {
    return new RunSyncPanel_HtmlTemplateComponent(parent_, refName_, params);
  }
}
