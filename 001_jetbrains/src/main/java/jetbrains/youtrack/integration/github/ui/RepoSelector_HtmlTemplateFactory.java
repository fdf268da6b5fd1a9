/*
 * Creates RepoSelector template components, either standalone under the default RepoSelector name
 * or attached to a parent with a given name and parameters.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RepoSelector_HtmlTemplateFactory implements ITemplateFactory {
  public RepoSelector_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new RepoSelector_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RepoSelector_HtmlTemplateComponent(parent, name, params);
  }
}
