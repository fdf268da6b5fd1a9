/*
 * Creates CommentWidget root components for the template runtime, either with no arguments or
 * attached to a parent under a reference name with a parameter map.
 */
package comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentWidget_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new CommentWidget_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    return new CommentWidget_RootHtmlTemplateComponent(parent, refName, templateParameters);
  }
}
