/*
 * Lets the template runtime create LastIssueComment components, either standalone with no
 * parameters or as a named child of a parent with the given parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LastIssueComment_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new LastIssueComment_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LastIssueComment_HtmlTemplateComponent(parent, name, params);
  }
}
