/*
 * Behavior descriptor that only returns the full name of the TemplateType concept, which ties it
 * to that concept.
 */
package jetbrains.mps.webr.stateless.template.behavior;

/**
 * TemplateType adds no behavior of its own.
 */
public class TemplateType_BehaviorDescriptor extends jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.TemplateType";
  }
}
