// Stand-in for the language workbench (not the original): a language's typesystem rules.
package jetbrains.mps.lang.typesystem.runtime;

import java.util.Set;

public interface IHelginsDescriptor {
  Set<InferenceRule_Runtime> getInferenceRules();
}
