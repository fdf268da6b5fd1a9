package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Implementations receive the bound value together with the provider of the current template
 * component.
 */
public interface ValuePopulator {
  void populate(BoundValue boundValue, ITemplateComponentProvider templateComponentProvider);
}
