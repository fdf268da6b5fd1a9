/*
 * Behavior descriptor that only returns the full name of the
 * TemplateDefaultConstructorCallArgument concept, which ties it to that concept.
 */
package jetbrains.mps.webr.stateless.template.behavior;

/**
 * An argument adds no behavior of its own.
 */
public class TemplateDefaultConstructorCallArgument_BehaviorDescriptor extends jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument";
  }
}
