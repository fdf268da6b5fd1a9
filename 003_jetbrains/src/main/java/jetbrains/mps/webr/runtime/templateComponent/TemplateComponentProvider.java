/*
 * Hands out one fixed TemplateComponent, given at construction, as the current component whenever
 * an ITemplateComponentProvider is asked for it.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class TemplateComponentProvider implements ITemplateComponentProvider {
  private TemplateComponent templateComponent;

  public TemplateComponentProvider(TemplateComponent templateComponent) {
    this.templateComponent = templateComponent;
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return templateComponent;
  }
}
