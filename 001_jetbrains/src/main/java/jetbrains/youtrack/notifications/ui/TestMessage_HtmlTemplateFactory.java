/*
 * Creates TestMessage_HtmlTemplateComponent instances, either standalone or attached to a parent
 * component under a given name with a parameter map.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TestMessage_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TestMessage_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TestMessage_HtmlTemplateComponent(parent, name, params);
  }
}
