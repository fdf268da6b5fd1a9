/*
 * Creates SslKeySelectDescription_HtmlTemplateComponent instances for the template runtime.
 * create() builds one with the default template path and no parent; the other create passes
 * parent, path and params through unchanged.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

@SuppressWarnings("UnusedDeclaration")
public class SslKeySelectDescription_HtmlTemplateFactory implements ITemplateFactory {

  public SslKeySelectDescription_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new SslKeySelectDescription_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String path, Map<String, Object> params) {
    return new SslKeySelectDescription_HtmlTemplateComponent(parentTemplateComponent, path, params);
  }

}
