/*
 * Behavior descriptor whose only override returns the full name of the Inheritor concept, which
 * ties it to that concept.
 */
package jetbrains.mps.webr.stateless.template.behavior;

/**
 * Inheritor adds no behavior of its own and inherits everything from the Expression descriptor.
 */
public class Inheritor_BehaviorDescriptor extends jetbrains.mps.baseLanguage.behavior.Expression_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.Inheritor";
  }
}
