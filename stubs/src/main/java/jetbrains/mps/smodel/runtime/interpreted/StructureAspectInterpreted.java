// Stand-in for the language workbench (not the original): concepts of languages that are not
// loaded; each extends BaseConcept and nothing else.
package jetbrains.mps.smodel.runtime.interpreted;

import jetbrains.mps.smodel.runtime.ConceptDescriptor;
import jetbrains.mps.smodel.runtime.impl.CompiledConceptDescriptor;

public class StructureAspectInterpreted {
  private static final String BASE_CONCEPT = "jetbrains.mps.lang.core.structure.BaseConcept";
  private static final StructureAspectInterpreted INSTANCE = new StructureAspectInterpreted();

  public static StructureAspectInterpreted getInstance() {
    return INSTANCE;
  }

  public ConceptDescriptor getDescriptor(String conceptFqName) {
    if (BASE_CONCEPT.equals(conceptFqName)) {
      return new CompiledConceptDescriptor(conceptFqName, null, false, new String[0], new String[0], new String[0]);
    }
    return new CompiledConceptDescriptor(conceptFqName, BASE_CONCEPT, false, new String[]{BASE_CONCEPT}, new String[0], new String[0]);
  }
}
