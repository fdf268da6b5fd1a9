// Stand-in for the language workbench (not the original): a concept's descriptor as its
// language's structure aspect compiles it.
package jetbrains.mps.smodel.runtime.impl;

import jetbrains.mps.smodel.runtime.ConceptDescriptor;

public class CompiledConceptDescriptor implements ConceptDescriptor {
  private final String mySuperConcept;
  private final String[] myParents;

  /**
   * Unlike the real descriptor, this stub drops the name, interface flag, properties and
   * references.
   */
  public CompiledConceptDescriptor(String conceptFqName, String superConcept, boolean isInterface, String[] parents, String[] properties, String[] references) {
    mySuperConcept = superConcept;
    myParents = parents;
  }

  public String getSuperConcept() {
    return mySuperConcept;
  }

  public String[] getParentsNames() {
    return myParents;
  }
}
