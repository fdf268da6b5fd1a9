/*
 * Behavior descriptor whose only override returns the full name of the IncludeTemplate concept,
 * which ties the descriptor to that concept.
 */
package jetbrains.mps.webr.stateless.template.behavior;

/**
 * IncludeTemplate adds no behavior of its own and inherits everything from the XML Content descriptor.
 */
public class IncludeTemplate_BehaviorDescriptor extends jetbrains.mps.xml.behavior.Content_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate";
  }
}
