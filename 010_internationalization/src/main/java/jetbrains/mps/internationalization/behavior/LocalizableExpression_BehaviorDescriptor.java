/*
 * Descriptor for LocalizableExpression (table entry 6). It keeps the baseLanguage Expression
 * descriptor's inherited behavior and adds the LocalizableMessage contract, forwarding each of the
 * five id and root-name hooks unchanged to LocalizableMessage_Behavior. Localizable content, Java
 * expressions and JS expressions therefore share one implementation of message ids and root names,
 * and that shared class is where changes go.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.baseLanguage.behavior.Expression_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class LocalizableExpression_BehaviorDescriptor extends Expression_BehaviorDescriptor implements LocalizableMessage_BehaviorDescriptor {
  public LocalizableExpression_BehaviorDescriptor() {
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

  /**
   * Must equal entry 6 of the BehaviorAspectDescriptor name table, which is the lookup that
   * creates this descriptor.
   */
  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.LocalizableExpression";
  }
}
