/*
 * Creates SortPanel_HtmlTemplateComponent instances for the template runtime: either bare, or
 * attached to a parent component under a given name with a parameter map.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SortPanel_HtmlTemplateFactory implements ITemplateFactory {

  public SortPanel_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SortPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SortPanel_HtmlTemplateComponent(parent, name, params);
  }
}
