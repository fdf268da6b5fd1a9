/*
 * Descriptor for ReusableMessagesList nodes, which act only as named concepts. Its single override
 * forwards getFqName to the INamedConcept_Behavior default; it carries no id behavior.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.lang.core.behavior.INamedConcept_Behavior;
import jetbrains.mps.lang.core.behavior.INamedConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.SNode;

public class ReusableMessagesList_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor implements INamedConcept_BehaviorDescriptor {
  public ReusableMessagesList_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableMessagesList";
  }


  public String virtual_getFqName_1213877404258(SNode thisNode) {
    return INamedConcept_Behavior.virtual_getFqName_1213877404258(thisNode);
  }

}
