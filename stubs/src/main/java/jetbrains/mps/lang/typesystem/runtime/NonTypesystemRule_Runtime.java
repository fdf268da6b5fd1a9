// Stand-in for the language workbench (not the original): a check of nodes that reports errors
// without typing them.
package jetbrains.mps.lang.typesystem.runtime;

import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public interface NonTypesystemRule_Runtime {
  void applyRule(SNode node, TypeCheckingContext typeCheckingContext, IsApplicableStatus status);

  String getApplicableConceptFQName();

  IsApplicableStatus isApplicableAndPattern(SNode node);

  boolean overrides();
}
