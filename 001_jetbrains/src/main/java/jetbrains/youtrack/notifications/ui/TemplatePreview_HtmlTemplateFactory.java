/*
 * Creates TemplatePreview_HtmlTemplateComponent instances for the template framework. A component
 * is created either standalone or under a parent, with the given ref name and parameters, and no
 * controller.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Factory class.
 */
public class TemplatePreview_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * Creates TemplatePreview_HtmlTemplateComponent component instance.
   */
  public TemplateComponent create() {
    // The no-argument constructor gives ref name "TemplatePreview" with no parent or controller.
    return new TemplatePreview_HtmlTemplateComponent();
  }

  /**
   * Creates TemplatePreview_HtmlTemplateComponent component instance.
   */
  public TemplateComponent create(final TemplateComponent pParentTemplateComponent, final String pRefName, final Map<String, Object> pTemplateParameters) {
    // This constructor always leaves the controller null.
    return new TemplatePreview_HtmlTemplateComponent(pParentTemplateComponent, pRefName, pTemplateParameters);
  }
}
