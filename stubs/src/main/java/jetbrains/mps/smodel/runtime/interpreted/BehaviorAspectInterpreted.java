// Stand-in for the language workbench (not the original): behaviour of concepts that have no
// compiled behaviour; only BaseConcept's.
package jetbrains.mps.smodel.runtime.interpreted;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;

public class BehaviorAspectInterpreted {
  private static final BehaviorAspectInterpreted INSTANCE = new BehaviorAspectInterpreted();

  public static BehaviorAspectInterpreted getInstance() {
    return INSTANCE;
  }

  public BehaviorDescriptor getDescriptor(final String conceptFqName) {
    return new Interpreted(conceptFqName);
  }

  public static class Interpreted extends BaseConcept_BehaviorDescriptor {
    private final String myConceptFqName;

    public Interpreted(String conceptFqName) {
      myConceptFqName = conceptFqName;
    }

    public String getConceptFqName() {
      return myConceptFqName;
    }
  }
}
