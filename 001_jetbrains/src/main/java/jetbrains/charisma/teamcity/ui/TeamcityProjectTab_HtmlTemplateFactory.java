/*
 * Creates TeamcityProjectTab components: the no-argument form uses the default template name, and
 * the other attaches the component to a parent under a given name with parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityProjectTab_HtmlTemplateFactory implements ITemplateFactory{
  public TeamcityProjectTab_HtmlTemplateFactory() {
  }
  
  public TemplateComponent create() {
    return new TeamcityProjectTab_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TeamcityProjectTab_HtmlTemplateComponent(parent, name, params);
  }
}
