// Stand-in for the language workbench (not the original): holds the rules a language's
// typesystem descriptor registers.
package jetbrains.mps.lang.typesystem.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseHelginsDescriptor implements IHelginsDescriptor {
  protected Set<InferenceRule_Runtime> myInferenceRules = new LinkedHashSet<InferenceRule_Runtime>();
  protected Set<NonTypesystemRule_Runtime> myNonTypesystemRules = new LinkedHashSet<NonTypesystemRule_Runtime>();
  protected Set<SubtypingRule_Runtime> mySubtypingRules = new LinkedHashSet<SubtypingRule_Runtime>();

  public Set<InferenceRule_Runtime> getInferenceRules() {
    return myInferenceRules;
  }
}
