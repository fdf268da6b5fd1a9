/*
 * Supplies the template runtime with new IssueWorkItem_HtmlTemplateComponent instances, either
 * standalone or attached to a parent component under a name with a parameter map.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueWorkItem_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueWorkItem_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueWorkItem_HtmlTemplateComponent(parent, name,params);
  }
}
