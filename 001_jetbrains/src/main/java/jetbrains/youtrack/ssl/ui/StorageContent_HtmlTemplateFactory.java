/*
 * Creates StorageContent components for the template runtime, either with default settings or
 * under a given parent, name and parameters.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class StorageContent_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new StorageContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new StorageContent_HtmlTemplateComponent(parent, name, params);
  }
}
