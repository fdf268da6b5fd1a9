/*
 * Creates SslManagementNote components for the template runtime.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SslManagementNote_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SslManagementNote_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameters are forwarded unchanged; the controller stays null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SslManagementNote_HtmlTemplateComponent(parent, name, params);
  }
}
