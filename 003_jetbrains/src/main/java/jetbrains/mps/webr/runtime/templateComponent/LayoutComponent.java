/*
 * Template component for a named layout that holds the component rendered inside it. The nested
 * component is set after construction, and getNestedTemplateComponent returns null until then.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  protected LayoutComponent(String layoutName, TemplateActionController actionController, Map<String, Object> templateParameters) {
    super(actionController, null, layoutName, templateParameters);
  }

  @Override
  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }

  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
  }

  @Override
  protected Map<String, TemplateComponent> clearOldChildrenTemplateComponents() {
    return super.clearOldChildrenTemplateComponents();
  }
}
