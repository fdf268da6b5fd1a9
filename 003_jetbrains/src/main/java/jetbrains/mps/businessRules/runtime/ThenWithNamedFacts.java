package jetbrains.mps.businessRules.runtime;

import java.util.Map;

/**
 * Pairs a Then action with the named facts to run it with. Both are kept as passed, without
 * copying, and exposed only through getters.
 */
public class ThenWithNamedFacts {
  private Then then;
  private Map<String, Object> namedFacts;

  public ThenWithNamedFacts(Then then, Map<String, Object> namedFacts) {
    this.then = then;
    this.namedFacts = namedFacts;
  }

  public Then getThen() {
    return then;
  }

  public Map<String, Object> getNamedFacts() {
    return namedFacts;
  }
}
