/*
 * Factory that creates WorkItemUserInfo template components, either with default values or with a
 * given parent, name and parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemUserInfo_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new WorkItemUserInfo_HtmlTemplateComponent();
  }


  /**
   * Passes the arguments straight to the matching constructor, which supplies no action
   * controller.
   */
  public TemplateComponent create(@Nullable TemplateComponent parent, @NotNull String name, @NotNull Map<String, Object> params) {
    return new WorkItemUserInfo_HtmlTemplateComponent(parent, name, params);
  }
}
