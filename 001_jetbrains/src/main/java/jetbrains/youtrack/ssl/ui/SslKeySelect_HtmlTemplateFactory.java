/*
 * Creates SslKeySelect template components, either as a root component named "SslKeySelect" or
 * attached under a given parent with a name and parameter map.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SslKeySelect_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SslKeySelect_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SslKeySelect_HtmlTemplateComponent(parent, name, params);
  }


}
