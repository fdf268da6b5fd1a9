/*
 * Supplies the template component that is currently being processed.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public interface ITemplateComponentProvider {
  TemplateComponent getCurrentTemplateComponent();
}
