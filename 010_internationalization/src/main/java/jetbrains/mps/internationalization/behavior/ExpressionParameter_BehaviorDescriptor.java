/*
 * Descriptor for ExpressionParameter (table entry 3). It implements the MessagePart append hook by
 * delegating to ExpressionParameter_Behavior, producing the "{n}" form, and inherits everything
 * else from BaseConcept_BehaviorDescriptor.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class ExpressionParameter_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements MessagePart_BehaviorDescriptor {
  public ExpressionParameter_BehaviorDescriptor() {
  }

  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder sb) {
    ExpressionParameter_Behavior.virtual_append_5114297017991562419(thisNode, sb);
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ExpressionParameter";
  }
}
