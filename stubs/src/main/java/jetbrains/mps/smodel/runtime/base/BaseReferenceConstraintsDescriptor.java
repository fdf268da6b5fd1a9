// Stand-in for the language workbench (not the original): a reference role with the default
// scope.
package jetbrains.mps.smodel.runtime.base;

import jetbrains.mps.smodel.runtime.ReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.ReferenceScopeProvider;

public class BaseReferenceConstraintsDescriptor implements ReferenceConstraintsDescriptor {
  private final String myRole;
  private final BaseConstraintsDescriptor myContainer;

  public BaseReferenceConstraintsDescriptor(String role, BaseConstraintsDescriptor container) {
    myRole = role;
    myContainer = container;
  }

  public boolean hasOwnScopeProvider() {
    return false;
  }

  public ReferenceScopeProvider getScopeProvider() {
    return null;
  }
}
