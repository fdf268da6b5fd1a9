/*
 * Behavior descriptor for the IncludeTemplateCreator concept. It keeps the expression behavior it
 * inherits and fulfils the constructor call interface by passing each call, with the same
 * arguments, to a static method.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import jetbrains.mps.smodel.SNode;

/**
 * An expression that calls the default constructor of the included template. The constructor call methods come unchanged from
 * ITemplateDefaultConstructorCall_Behavior.
 */
public class IncludeTemplateCreator_BehaviorDescriptor extends jetbrains.mps.baseLanguage.behavior.Expression_BehaviorDescriptor implements ITemplateDefaultConstructorCall_BehaviorDescriptor {
  /**
   * The two getConstructorCallUnbindFields methods differ only in taking a current field; both
   * return the shared static result as is.
   */
  public Iterable<SNode> virtual_getConstructorCallUnbindFields_7382726484750295565(SNode _this, SNode currentField) {
    return ITemplateDefaultConstructorCall_Behavior.virtual_getConstructorCallUnbindFields_7382726484750295565(_this, currentField);
  }

  public Iterable<SNode> virtual_getConstructorCallUnbindFields_7093576498823427434(SNode _this) {
    return ITemplateDefaultConstructorCall_Behavior.virtual_getConstructorCallUnbindFields_7093576498823427434(_this);
  }

  public Iterable<SNode> virtual_getConstructorCallFields_7093576498823510397(SNode _this) {
    return ITemplateDefaultConstructorCall_Behavior.virtual_getConstructorCallFields_7093576498823510397(_this);
  }

  /**
   * This full concept name ties the descriptor to its concept.
   */
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator";
  }
}
