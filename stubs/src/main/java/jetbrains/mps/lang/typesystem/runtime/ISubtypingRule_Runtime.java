// Stand-in for the language workbench (not the original): a rule that gives a type its direct
// supertype.
package jetbrains.mps.lang.typesystem.runtime;

import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public interface ISubtypingRule_Runtime {
  SNode getSubOrSuperType(SNode node, TypeCheckingContext typeCheckingContext, IsApplicableStatus status);

  String getApplicableConceptFQName();

  IsApplicableStatus isApplicableAndPattern(SNode node);

  boolean isWeak();
}
