/*
 * Descriptor that lets LocalizableVariant nodes answer the localizable-message calls. Four methods
 * reuse the LocalizableMessage_Behavior defaults unchanged. getId routes to
 * LocalizableVariant_Behavior, so ids built by generateId and checked by getIdAndCheck carry the
 * variant's suffix after the parent's id.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class LocalizableVariant_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements LocalizableMessage_BehaviorDescriptor {
  public LocalizableVariant_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.LocalizableVariant";
  }


  public void virtual_generateId_6315199062417438189(SNode thisNode) {
    LocalizableMessage_Behavior.virtual_generateId_6315199062417438189(thisNode);
  }

  public String virtual_getIdAndCheck_6315199062417433900(SNode thisNode) {
    return LocalizableMessage_Behavior.virtual_getIdAndCheck_6315199062417433900(thisNode);
  }

  /**
   * The one override in this descriptor: the variant's id is the parent id plus the first part's
   * text.
   */
  public String virtual_getId_6315199062417433849(SNode thisNode) {
    return LocalizableVariant_Behavior.virtual_getId_6315199062417433849(thisNode);
  }

  public String virtual_getRootName_6315199062417512972(SNode thisNode) {
    return LocalizableMessage_Behavior.virtual_getRootName_6315199062417512972(thisNode);
  }

  public void virtual_regenerateId_6315199062417437906(SNode thisNode) {
    LocalizableMessage_Behavior.virtual_regenerateId_6315199062417437906(thisNode);
  }

}
