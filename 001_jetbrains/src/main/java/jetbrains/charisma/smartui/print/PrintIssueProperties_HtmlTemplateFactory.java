/*
 * Hands out PrintIssueProperties_HtmlTemplateComponent instances to the template runtime, either
 * standalone or attached to a parent component under a given name with its parameter map.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintIssueProperties_HtmlTemplateFactory implements ITemplateFactory {

  public PrintIssueProperties_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new PrintIssueProperties_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintIssueProperties_HtmlTemplateComponent(parent, name, params);
  }
}
