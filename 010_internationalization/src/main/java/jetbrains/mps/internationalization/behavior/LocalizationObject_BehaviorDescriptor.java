/*
 * Descriptor for LocalizationObject nodes, which are Expression concepts and also localizable
 * messages. Each of the five id methods forwards straight to the defaults in
 * LocalizableMessage_Behavior, so the id is the stored "id" property. The root name comes from the
 * containing template, controller or named root.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.baseLanguage.behavior.Expression_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class LocalizationObject_BehaviorDescriptor extends Expression_BehaviorDescriptor implements LocalizableMessage_BehaviorDescriptor {
  public LocalizationObject_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.LocalizationObject";
  }


  public void virtual_generateId_6315199062417438189(SNode thisNode) {
    LocalizableMessage_Behavior.virtual_generateId_6315199062417438189(thisNode);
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
