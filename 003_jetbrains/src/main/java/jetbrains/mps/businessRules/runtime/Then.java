package jetbrains.mps.businessRules.runtime;

import java.util.Map;

/**
 * A rule's action, run with named facts and the working memory.
 */
public interface Then {
  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory);

  public Rule getRule();
}
