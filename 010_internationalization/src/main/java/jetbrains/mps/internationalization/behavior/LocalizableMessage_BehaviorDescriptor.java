package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.smodel.SNode;

/**
 * Methods a concept descriptor must supply to act as a localizable message; the call_ dispatchers
 * in LocalizableMessage_Behavior reach them by name.
 */
public interface LocalizableMessage_BehaviorDescriptor {
  public String virtual_getId_6315199062417433849(SNode thisNode);

  public void virtual_regenerateId_6315199062417437906(SNode thisNode);

  public String virtual_getRootName_6315199062417512972(SNode thisNode);

  public void virtual_generateId_6315199062417438189(SNode thisNode);

  public String virtual_getIdAndCheck_6315199062417433900(SNode thisNode);
}
