/*
 * Descriptor for JsExpressionParameter (table entry 4). It implements the MessagePart append hook
 * by delegating to JsExpressionParameter_Behavior, so numbering counts JS parameters only; other
 * behavior comes from BaseConcept_BehaviorDescriptor.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class JsExpressionParameter_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements MessagePart_BehaviorDescriptor {
  public JsExpressionParameter_BehaviorDescriptor() {
  }

  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder sb) {
    JsExpressionParameter_Behavior.virtual_append_5114297017991562419(thisNode, sb);
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.JsExpressionParameter";
  }
}
