/*
 * A factory that produces `EditGithubRepoDialog` template components, either with the default
 * "EditGithubRepoDialog" ref name or with a given enclosing component, ref name and parameters.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditGithubRepoDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new EditGithubRepoDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent enclosedTemplateComp, String refName, Map<String, Object> templateParameters) {
    return new EditGithubRepoDialog_HtmlTemplateComponent(enclosedTemplateComp, refName, templateParameters);
  }
}
