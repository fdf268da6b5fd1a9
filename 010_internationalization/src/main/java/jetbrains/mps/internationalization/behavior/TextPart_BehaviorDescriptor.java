/*
 * Descriptor for TextPart nodes. Its append forwards to TextPart_Behavior, so a dispatched append
 * on a text part copies its text into the builder.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class TextPart_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements MessagePart_BehaviorDescriptor {
  public TextPart_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.TextPart";
  }


  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder result) {
    TextPart_Behavior.virtual_append_5114297017991562419(thisNode, result);
  }

}
