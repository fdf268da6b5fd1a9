// Stand-in for the language workbench's base language (not the original): behaviour of its
// expressions.
package jetbrains.mps.baseLanguage.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;

public class Expression_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor {
  public String getConceptFqName() {
    return "jetbrains.mps.baseLanguage.structure.Expression";
  }
}
