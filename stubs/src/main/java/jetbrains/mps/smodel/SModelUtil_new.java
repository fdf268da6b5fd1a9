// Stand-in for the language workbench (not the original): makes bare nodes of a concept and tells
// whether one concept extends or implements another.
package jetbrains.mps.smodel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import jetbrains.mps.smodel.language.ConceptRegistry;
import jetbrains.mps.smodel.runtime.ConceptDescriptor;

public class SModelUtil_new {
  public static SNode instantiateConceptDeclaration(String conceptFqName, SModel model, IScope scope, boolean fullNodeStructure) {
    // Ignores scope and fullNodeStructure, so the node always comes bare; the workbench adds the
    // required children when fullNodeStructure is true.
    return new SNode(model, conceptFqName);
  }

  public static boolean isAssignableConcept(String fromConceptFqName, String toConceptFqName) {
    Deque<String> toVisit = new ArrayDeque<String>();
    Set<String> seen = new HashSet<String>();
    toVisit.add(fromConceptFqName);
    while (!(toVisit.isEmpty())) {
      String concept = toVisit.poll();
      if (concept.equals(toConceptFqName)) {
        return true;
      }
      if (seen.add(concept)) {
        ConceptDescriptor descriptor = ConceptRegistry.getInstance().getConceptDescriptor(concept);
        if (descriptor.getSuperConcept() != null) {
          toVisit.add(descriptor.getSuperConcept());
        }
        for (String parent : descriptor.getParentsNames()) {
          toVisit.add(parent);
        }
      }
    }
    return false;
  }
}
