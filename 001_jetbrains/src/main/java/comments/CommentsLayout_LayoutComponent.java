/*
 * Registers a page layout under the template name CommentsLayout, passing the action controller
 * and template parameters unchanged to PageLayoutComponent.
 */
package comments;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class CommentsLayout_LayoutComponent extends PageLayoutComponent {
  public CommentsLayout_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("CommentsLayout", actionController, templateParameters);
  }
}
