/*
 * Descriptor naming ReusableKeyReferenceExpression as an Expression concept, with no message
 * behavior of its own.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.baseLanguage.behavior.Expression_BehaviorDescriptor;

public class ReusableKeyReferenceExpression_BehaviorDescriptor extends Expression_BehaviorDescriptor {
  public ReusableKeyReferenceExpression_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableKeyReferenceExpression";
  }
}
