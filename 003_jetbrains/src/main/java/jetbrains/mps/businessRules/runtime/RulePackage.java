package jetbrains.mps.businessRules.runtime;

import java.util.List;

/**
 * A named, ordered list of rules grouped together.
 */
public interface RulePackage {
  public String getName();

  public List<Rule> getRules();
}
