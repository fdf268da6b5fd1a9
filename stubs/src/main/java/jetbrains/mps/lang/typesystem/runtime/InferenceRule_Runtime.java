// Stand-in for the language workbench (not the original): a rule that gives nodes their types.
package jetbrains.mps.lang.typesystem.runtime;

import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public interface InferenceRule_Runtime {
  void applyRule(SNode node, TypeCheckingContext typeCheckingContext, IsApplicableStatus status);

  String getApplicableConceptFQName();

  IsApplicableStatus isApplicableAndPattern(SNode node);

  boolean overrides();
}
