/*
 * Builds IssuesItemAndUserWatchFolders_HtmlTemplateComponent instances through ITemplateFactory,
 * either with no arguments or bound to a parent component, name and parameters.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuesItemAndUserWatchFolders_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuesItemAndUserWatchFolders_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params to the component constructor unchanged; the factory keeps no
   * state of its own.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(parent, name, params);
  }
}
