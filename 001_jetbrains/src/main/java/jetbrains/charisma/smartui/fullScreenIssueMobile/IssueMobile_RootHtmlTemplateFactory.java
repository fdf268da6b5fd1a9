/*
 * Factory that builds IssueMobile root template components, either with default settings or
 * attached to a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueMobile_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueMobile_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueMobile_RootHtmlTemplateComponent(parent, name, params);
  }
}
