/*
 * Declares the three overridable field queries for template default constructor calls. Each takes
 * the node as its first argument, matching the static virtual_ methods that are dispatched by
 * name.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import jetbrains.mps.smodel.SNode;

public interface ITemplateDefaultConstructorCall_BehaviorDescriptor extends jetbrains.mps.baseLanguage.behavior.TypeDerivable_BehaviorDescriptor {
  public Iterable<SNode> virtual_getConstructorCallUnbindFields_7382726484750295565(SNode _this, SNode currentField);

  public Iterable<SNode> virtual_getConstructorCallUnbindFields_7093576498823427434(SNode _this);

  public Iterable<SNode> virtual_getConstructorCallFields_7093576498823510397(SNode _this);

}
