/*
 * Builds ImagePreview_HtmlTemplateComponent instances, either standalone under the default
 * ImagePreview template name or attached to a parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ImagePreview_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ImagePreview_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ImagePreview_HtmlTemplateComponent(parent, name, params);
  }

}
