/*
 * Creates EditStorageEntryDialog_HtmlTemplateComponent instances for the template runtime, using
 * either its no-argument constructor or the constructor that takes a parent component, path and
 * parameter map, which are passed on unchanged.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

@SuppressWarnings("UnusedDeclaration")
public class EditStorageEntryDialog_HtmlTemplateFactory implements ITemplateFactory {

  public EditStorageEntryDialog_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new EditStorageEntryDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String path, Map<String, Object> params) {
    return new EditStorageEntryDialog_HtmlTemplateComponent(parentTemplateComponent, path, params);
  }

}
