/*
 * Supplies GithubIntegration_HtmlTemplateComponent instances through ITemplateFactory. The
 * no-argument create uses the default name with no parameters, and the other passes parent, name
 * and parameters straight through.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class GithubIntegration_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new GithubIntegration_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new GithubIntegration_HtmlTemplateComponent(parent, name, params);
  }
}
