// Stand-in for the language workbench (not the original): the behaviour every concept has. A
// behaviour method is called by name on the concept's descriptor, with the node first.
package jetbrains.mps.lang.core.behavior;

import java.lang.reflect.InvocationTargetException;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;

public class BaseConcept_BehaviorDescriptor implements BehaviorDescriptor {
  public BaseConcept_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.lang.core.structure.BaseConcept";
  }

  public Object invoke(Class returnType, SNode node, String methodName, Class[] parameterTypes, Object... parameters) {
    Object[] arguments = new Object[parameters.length + 1];
    arguments[0] = node;
    System.arraycopy(parameters, 0, arguments, 1, parameters.length);
    try {
      return getClass().getMethod(methodName, parameterTypes).invoke(this, arguments);
    } catch (InvocationTargetException e) {
      throw (e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause()));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(getConceptFqName() + " has no " + methodName, e);
    }
  }
}
