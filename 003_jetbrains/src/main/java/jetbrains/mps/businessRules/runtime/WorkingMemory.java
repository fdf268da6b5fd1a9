/*
 * Per-request store of facts for the rule engine. Facts are asserted, optionally with the names of
 * fields that changed, or retracted, and rules are then processed over them synchronously or
 * asynchronously.
 */
package jetbrains.mps.businessRules.runtime;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface WorkingMemory {
  public void assertFact(@NotNull Object fact);

  public void assertFact(@NotNull Object fact, Set<String> changedFields);

  /**
   * Takes a non-null fact and the field names that changed on it, as a separate step from
   * asserting the fact.
   */
  public void addChangedFields(@NotNull Object fact, Set<String> changedFields);

  public void assertFacts(@NotNull Set facts);

  public void assertFacts(@NotNull Map<Object, Set<String>> factsWithChangedFields);

  public void retractFact(@NotNull Object fact);

  public void processRulesSync();

  /**
   * The asynchronous counterpart of processRulesSync.
   */
  public void processRulesAsync();
}
