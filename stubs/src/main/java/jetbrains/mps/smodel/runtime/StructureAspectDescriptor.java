// Stand-in for the language workbench (not the original): a language's structure aspect.
package jetbrains.mps.smodel.runtime;

public interface StructureAspectDescriptor {
  ConceptDescriptor getDescriptor(String conceptFqName);
}
