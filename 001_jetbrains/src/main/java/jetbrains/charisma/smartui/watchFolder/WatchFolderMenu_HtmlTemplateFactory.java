/*
 * Builds a new WatchFolderMenu_HtmlTemplateComponent on each call, either standalone or tied to a
 * parent with a name and parameter map.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatchFolderMenu_HtmlTemplateFactory implements ITemplateFactory {

  public WatchFolderMenu_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new jetbrains.charisma.smartui.watchFolder.WatchFolderMenu_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params to the component constructor unchanged.
   */
  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new jetbrains.charisma.smartui.watchFolder.WatchFolderMenu_HtmlTemplateComponent(parent, name, params);
  }

}
