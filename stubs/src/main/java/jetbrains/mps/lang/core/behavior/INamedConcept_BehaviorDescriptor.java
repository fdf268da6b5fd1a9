// Stand-in for the language workbench (not the original): behaviour of named concepts.
package jetbrains.mps.lang.core.behavior;

import jetbrains.mps.smodel.SNode;

public interface INamedConcept_BehaviorDescriptor {
  String virtual_getFqName_1213877404258(SNode thisNode);
}
