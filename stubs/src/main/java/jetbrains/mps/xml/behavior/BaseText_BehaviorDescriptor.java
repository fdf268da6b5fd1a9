// Stand-in for the language workbench's XML language (not the original): behaviour of its BaseText.
package jetbrains.mps.xml.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;

public class BaseText_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor {
  public String getConceptFqName() {
    return "jetbrains.mps.xml.structure.BaseText";
  }
}
