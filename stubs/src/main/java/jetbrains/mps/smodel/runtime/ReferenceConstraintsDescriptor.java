// Stand-in for the language workbench (not the original): the constraints of one reference role.
package jetbrains.mps.smodel.runtime;

public interface ReferenceConstraintsDescriptor {
  boolean hasOwnScopeProvider();

  ReferenceScopeProvider getScopeProvider();
}
