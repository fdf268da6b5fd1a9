/*
 * Creates FeatureAgileBoardUpdate template components. create() returns a standalone component
 * with the default action id, and the three-argument create nests one under an existing component
 * with the caller's action id and parameters.
 */
package jetbrains.youtrack.agile.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureAgileBoardUpdate_HtmlTemplateFactory implements ITemplateFactory {
  public FeatureAgileBoardUpdate_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new FeatureAgileBoardUpdate_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent _templateComponent, String _actionId, Map<String, Object> _actionParameters) {
    return new FeatureAgileBoardUpdate_HtmlTemplateComponent(_templateComponent, _actionId, _actionParameters);
  }
}
