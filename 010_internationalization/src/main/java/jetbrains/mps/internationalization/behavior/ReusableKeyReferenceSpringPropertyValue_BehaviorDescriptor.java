/*
 * Descriptor naming ReusableKeyReferenceSpringPropertyValue as a Spring configuration Value, with
 * no behavior of its own.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.springframework.configuration.behavior.Value_BehaviorDescriptor;

public class ReusableKeyReferenceSpringPropertyValue_BehaviorDescriptor extends Value_BehaviorDescriptor {
  public ReusableKeyReferenceSpringPropertyValue_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableKeyReferenceSpringPropertyValue";
  }
}
