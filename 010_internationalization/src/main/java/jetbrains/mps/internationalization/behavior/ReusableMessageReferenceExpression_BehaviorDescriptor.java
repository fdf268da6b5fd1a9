/*
 * Descriptor naming ReusableMessageReferenceExpression as an Expression concept, with no message
 * behavior of its own.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.baseLanguage.behavior.Expression_BehaviorDescriptor;

public class ReusableMessageReferenceExpression_BehaviorDescriptor extends Expression_BehaviorDescriptor {
  public ReusableMessageReferenceExpression_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableMessageReferenceExpression";
  }
}
