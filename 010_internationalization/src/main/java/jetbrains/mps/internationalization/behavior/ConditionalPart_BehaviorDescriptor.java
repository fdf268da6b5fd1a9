/*
 * Abstract base for the conditional part descriptors. It forwards the MessagePart append hook to
 * ConditionalPart_Behavior, so ConditionalContentPart and ConditionalExpressionPart both write the
 * "{?n}" form. Subclasses override getConceptFqName to report their concrete concept.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public abstract class ConditionalPart_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements MessagePart_BehaviorDescriptor {
  public ConditionalPart_BehaviorDescriptor() {
  }

  /**
   * Passes the same node and builder straight through, so the output lands in the caller's
   * StringBuilder.
   */
  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder sb) {
    ConditionalPart_Behavior.virtual_append_5114297017991562419(thisNode, sb);
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ConditionalPart";
  }
}
