// Stand-in for the language workbench (not the original): runs the behaviour method a concept
// inherits from the concepts above it, skipping its own override.
package jetbrains.mps.smodel.behaviour;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.language.ConceptRegistry;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;
import jetbrains.mps.smodel.runtime.ConceptDescriptor;

public class BehaviorManager {
  private static final BehaviorManager INSTANCE = new BehaviorManager();

  public static BehaviorManager getInstance() {
    return INSTANCE;
  }

  public Object invokeSuper(Class returnType, SNode node, String callerConceptFqName, String methodName, Class[] parameterTypes, Object... parameters) {
    ConceptDescriptor caller = ConceptRegistry.getInstance().getConceptDescriptor(callerConceptFqName);
    List<String> supers = new ArrayList<String>();
    if (caller.getSuperConcept() != null) {
      supers.add(caller.getSuperConcept());
    }
    for (String parent : caller.getParentsNames()) {
      supers.add(parent);
    }
    for (String concept : supers) {
      BehaviorDescriptor descriptor = ConceptRegistry.getInstance().getBehaviorDescriptor(concept);
      try {
        descriptor.getClass().getMethod(methodName, parameterTypes);
      } catch (NoSuchMethodException notThere) {
        continue;
      }
      return descriptor.invoke(returnType, node, methodName, parameterTypes, parameters);
    }
    throw new IllegalStateException("No " + methodName + " above " + callerConceptFqName);
  }
}
