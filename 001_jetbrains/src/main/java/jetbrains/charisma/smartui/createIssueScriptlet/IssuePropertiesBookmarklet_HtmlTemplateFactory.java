/*
 * Supplies the template runtime with fresh IssuePropertiesBookmarklet_HtmlTemplateComponent
 * instances, either standalone or bound to a parent component with a name and parameter map that
 * are passed straight through.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuePropertiesBookmarklet_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new IssuePropertiesBookmarklet_HtmlTemplateComponent();
  }
  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Each call builds a new component, and nothing is cached or shared between calls.
    return new IssuePropertiesBookmarklet_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
