/*
 * Creates the canvas-tool dialog component for the template runtime: the no-argument form uses the
 * default template id, and the other form passes the parent, id and parameters through with no
 * action controller.
 */
package jetbrains.youtrack.imageTool.stateful;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EnableCanvasToolDialog_HtmlTemplateFactory implements ITemplateFactory {
  public EnableCanvasToolDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EnableCanvasToolDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    return new EnableCanvasToolDialog_HtmlTemplateComponent(parentTemplateComponent, templateId, parameters);
  }
}
