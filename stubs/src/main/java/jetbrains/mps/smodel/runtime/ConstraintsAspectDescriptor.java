// Stand-in for the language workbench (not the original): a language's constraints aspect.
package jetbrains.mps.smodel.runtime;

public interface ConstraintsAspectDescriptor {
  ConstraintsDescriptor getDescriptor(String conceptFqName);
}
