package jetbrains.mps.businessRules.runtime;

/**
 * Base for condition kinds; each links back to its rule.
 */
public interface When {
  public Rule getRule();
}
