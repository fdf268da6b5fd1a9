/*
 * Descriptor for ConditionalExpressionPart (table entry 1). It inherits the "{?n}" append behavior
 * and overrides only the concept name.
 */
package jetbrains.mps.internationalization.behavior;

public class ConditionalExpressionPart_BehaviorDescriptor extends jetbrains.mps.internationalization.behavior.ConditionalPart_BehaviorDescriptor {
  public ConditionalExpressionPart_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ConditionalExpressionPart";
  }
}
