/*
 * Descriptor for ConditionalContentPart (table entry 0). It inherits the "{?n}" append behavior
 * and only reports its own concept name.
 */
package jetbrains.mps.internationalization.behavior;

public class ConditionalContentPart_BehaviorDescriptor extends jetbrains.mps.internationalization.behavior.ConditionalPart_BehaviorDescriptor {
  public ConditionalContentPart_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ConditionalContentPart";
  }
}
