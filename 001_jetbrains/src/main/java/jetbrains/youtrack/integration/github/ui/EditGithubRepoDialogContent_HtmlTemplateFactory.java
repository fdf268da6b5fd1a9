/*
 * Creates EditGithubRepoDialogContent_HtmlTemplateComponent instances, either on their own with
 * default settings or attached to a given parent under a component name with template parameters.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditGithubRepoDialogContent_HtmlTemplateFactory implements ITemplateFactory {

  public EditGithubRepoDialogContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditGithubRepoDialogContent_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameters are passed unchanged to the component's constructor.
   */
  public TemplateComponent create(TemplateComponent tc, String componentName, Map<String, Object> templateParameters) {
    return new EditGithubRepoDialogContent_HtmlTemplateComponent(tc, componentName, templateParameters);
  }
}
