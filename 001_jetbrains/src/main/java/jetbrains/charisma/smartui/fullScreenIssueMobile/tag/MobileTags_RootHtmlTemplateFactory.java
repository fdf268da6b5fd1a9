/*
 * Creates tag-page root components in two ways: detached with the default "MobileTags" template
 * name, or attached to a parent with the given ref name as the template name and the supplied
 * parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileTags_RootHtmlTemplateFactory implements ITemplateFactory {
  
  public TemplateComponent create() {
    return new MobileTags_RootHtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new MobileTags_RootHtmlTemplateComponent(parent, refName, params);
  }
}
