/*
 * Descriptor for PluralityPart nodes. Its append forwards to PluralityPart_Behavior, so dispatched
 * append calls on such a part write the bracketed count presentation.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class PluralityPart_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements MessagePart_BehaviorDescriptor {
  public PluralityPart_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.PluralityPart";
  }


  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder result) {
    PluralityPart_Behavior.virtual_append_5114297017991562419(thisNode, result);
  }

}
