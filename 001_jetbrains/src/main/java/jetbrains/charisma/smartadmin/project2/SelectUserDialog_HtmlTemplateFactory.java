/*
 * Builds SelectUserDialog_HtmlTemplateComponent instances, either standalone or attached to a
 * parent component with an id and an argument map.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectUserDialog_HtmlTemplateFactory implements ITemplateFactory {
  public SelectUserDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectUserDialog_HtmlTemplateComponent();
  }

  /**
   * Passes parent, id and arguments straight to the component constructor without checking them.
   */
  public TemplateComponent create(TemplateComponent parent, String id, Map<String, Object> arguments) {
    return new SelectUserDialog_HtmlTemplateComponent(parent, id, arguments);
  }
}
