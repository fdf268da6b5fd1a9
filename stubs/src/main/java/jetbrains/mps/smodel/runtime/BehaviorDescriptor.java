// Stand-in for the language workbench (not the original): a concept's behaviour methods.
package jetbrains.mps.smodel.runtime;

import jetbrains.mps.smodel.SNode;

public interface BehaviorDescriptor {
  String getConceptFqName();

  Object invoke(Class returnType, SNode node, String methodName, Class[] parameterTypes, Object... parameters);
}
