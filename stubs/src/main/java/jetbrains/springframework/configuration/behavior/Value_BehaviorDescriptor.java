// Stand-in for the language workbench's copy of the Spring configuration language (not the
// original): behaviour of a property value.
package jetbrains.springframework.configuration.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;

public class Value_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor {
  public String getConceptFqName() {
    return "jetbrains.springframework.configuration.structure.Value";
  }
}
