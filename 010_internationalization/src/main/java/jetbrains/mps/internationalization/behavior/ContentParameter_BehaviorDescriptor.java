/*
 * Descriptor for ContentParameter (table entry 2). It implements the MessagePart append hook by
 * delegating to ContentParameter_Behavior, producing the "{n}" form, and takes all other behavior
 * from BaseConcept_BehaviorDescriptor.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class ContentParameter_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements MessagePart_BehaviorDescriptor {
  public ContentParameter_BehaviorDescriptor() {
  }

  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder sb) {
    ContentParameter_Behavior.virtual_append_5114297017991562419(thisNode, sb);
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ContentParameter";
  }
}
