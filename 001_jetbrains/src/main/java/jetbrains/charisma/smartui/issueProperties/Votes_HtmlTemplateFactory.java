/*
 * Creates Votes_HtmlTemplateComponent instances for the template framework, either with the
 * default "Votes" name or with a given parent, name and parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Votes_HtmlTemplateFactory implements ITemplateFactory {

  public Votes_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Votes_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new Votes_HtmlTemplateComponent(parent, name, params);
  }
}
