/*
 * Descriptor for ReusableMessage nodes, which act both as named concepts and as localizable
 * messages. getFqName forwards to the INamedConcept_Behavior default. The five id methods forward
 * to the LocalizableMessage_Behavior defaults, so the stored "id" property is the id. When empty,
 * generateId fills it as root name, a dot and the generated name.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.lang.core.behavior.INamedConcept_Behavior;
import jetbrains.mps.lang.core.behavior.INamedConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class ReusableMessage_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements INamedConcept_BehaviorDescriptor, LocalizableMessage_BehaviorDescriptor {
  public ReusableMessage_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableMessage";
  }


  public void virtual_generateId_6315199062417438189(SNode thisNode) {
    LocalizableMessage_Behavior.virtual_generateId_6315199062417438189(thisNode);
  }

  /**
   * Fully qualified name comes from the named-concept default, independent of the message id.
   */
  public String virtual_getFqName_1213877404258(SNode thisNode) {
    return INamedConcept_Behavior.virtual_getFqName_1213877404258(thisNode);
  }

  public String virtual_getIdAndCheck_6315199062417433900(SNode thisNode) {
    return LocalizableMessage_Behavior.virtual_getIdAndCheck_6315199062417433900(thisNode);
  }

  public String virtual_getId_6315199062417433849(SNode thisNode) {
    return LocalizableMessage_Behavior.virtual_getId_6315199062417433849(thisNode);
  }

  public String virtual_getRootName_6315199062417512972(SNode thisNode) {
    return LocalizableMessage_Behavior.virtual_getRootName_6315199062417512972(thisNode);
  }

  public void virtual_regenerateId_6315199062417437906(SNode thisNode) {
    LocalizableMessage_Behavior.virtual_regenerateId_6315199062417437906(thisNode);
  }

}
