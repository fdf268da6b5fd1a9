/*
 * Supplies the screenshot dialog's HTML template component through a factory interface. One
 * overload builds a bare component, and the other builds one attached to a parent component under
 * a given name and parameter map.
 */
package jetbrains.charisma.smartui.screenshot;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddScreenshotDialog_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new AddScreenshotDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTc, String tName, Map<String, Object> tParams) {
    // The parent, name and parameter map are passed straight to the component constructor, which
    // receives them unchanged.
    return new AddScreenshotDialog_HtmlTemplateComponent(parentTc, tName, tParams);
  }
}
