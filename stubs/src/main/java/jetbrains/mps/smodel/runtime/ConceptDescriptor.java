// Stand-in for the language workbench (not the original): a concept's place in the concept
// hierarchy.
package jetbrains.mps.smodel.runtime;

public interface ConceptDescriptor {
  String getSuperConcept();

  String[] getParentsNames();
}
