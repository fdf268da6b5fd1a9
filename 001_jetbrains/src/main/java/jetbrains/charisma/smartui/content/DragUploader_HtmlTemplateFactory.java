/*
 * Creates DragUploader template components, either standalone under the default name or under a
 * parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DragUploader_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new DragUploader_HtmlTemplateComponent();
  }
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    // Uses the constructor that takes a parent and sets no action controller.
    return new DragUploader_HtmlTemplateComponent(parent, name, params);
  }
}
