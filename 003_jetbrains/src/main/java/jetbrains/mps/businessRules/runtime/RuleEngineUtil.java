/*
 * Static shortcuts that run rules over a batch of facts in one call. Each method creates a fresh
 * WorkingMemory, asserts the facts and then processes the rules, in that order, so rule processing
 * sees every fact. The overloads differ in taking a plain fact set or facts mapped to changed
 * field names, in sync or async processing, and in the request source.
 */
package jetbrains.mps.businessRules.runtime;

import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.impl.WorkingMemoryImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuleEngineUtil {
  /**
   * Asserts a plain set of facts without changed-field information, then returns without waiting
   * for processing to finish.
   */
  public static void processRulesAsync(@NotNull RuleEngine ruleEngine, @NotNull Set facts) {
    WorkingMemory wr = ruleEngine.createWorkingMemory(ProcessRulesRequestSource.ASSERT_CALL);
    wr.assertFacts(facts);
    wr.processRulesAsync();
  }

  /**
   * The same as the async variant, but the call processes rules through processRulesSync before it
   * returns.
   */
  public static void processRulesSync(@NotNull RuleEngine ruleEngine, @NotNull Set facts) {
    WorkingMemory wr = ruleEngine.createWorkingMemory(ProcessRulesRequestSource.ASSERT_CALL);
    wr.assertFacts(facts);
    wr.processRulesSync();
  }

  /**
   * Each key is a fact and its value is the set of field names that changed on it. For example,
   * {order -> [status]} asserts order with its status field marked as changed.
   */
  public static void processRulesAsync(@NotNull RuleEngine ruleEngine, @NotNull Map<Object, Set<String>> factsWithChangedFields) {
    WorkingMemory wr = ruleEngine.createWorkingMemory(ProcessRulesRequestSource.ASSERT_CALL);
    wr.assertFacts(factsWithChangedFields);
    wr.processRulesAsync();
  }

  public static void processRulesSync(@NotNull RuleEngine ruleEngine, @NotNull Map<Object, Set<String>> factsWithChangedFields) {
    WorkingMemory wr = ruleEngine.createWorkingMemory(ProcessRulesRequestSource.ASSERT_CALL);
    wr.assertFacts(factsWithChangedFields);
    wr.processRulesSync();
  }

  /**
   * The only overload that lets the caller choose the request source; the others all pass
   * ASSERT_CALL to createWorkingMemory.
   */
  public static void processRulesSync(@NotNull RuleEngine ruleEngine, @NotNull Map<Object, Set<String>> factsWithChangedFields, ProcessRulesRequestSource source) {
    WorkingMemory wr = ruleEngine.createWorkingMemory(source);
    wr.assertFacts(factsWithChangedFields);
    wr.processRulesSync();
  }

  /**
   * @return the current working memory, or null if there is none
   */
  @Nullable
  public static WorkingMemory getCurrentWorkingMemory() {
    // Delegates to the static lookup in WorkingMemoryImpl.
    return WorkingMemoryImpl.getCurrentWorkingMemory();
  }
}
