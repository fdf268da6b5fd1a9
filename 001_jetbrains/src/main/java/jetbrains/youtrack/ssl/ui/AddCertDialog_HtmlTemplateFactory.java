/*
 * Supplies AddCertDialog_HtmlTemplateComponent instances to the template runtime through
 * ITemplateFactory, either standalone or attached to a parent component with a name and parameter
 * map.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddCertDialog_HtmlTemplateFactory implements ITemplateFactory {

  public AddCertDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AddCertDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new AddCertDialog_HtmlTemplateComponent(parent, name, parameters);
  }
}
