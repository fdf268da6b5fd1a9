package jetbrains.mps.businessRules.runtime;

import java.util.concurrent.Executor;

/**
 * Contract for a rule engine. It is configured with an iteration limit, synchronous and
 * asynchronous executors, and a rule selector, and it creates one WorkingMemory per request
 * source. It also tracks threads whose changes should be ignored.
 */
public interface RuleEngine {
  public void setMaxIterations(int maxIterations);

  public void setAsyncExecutor(Executor executor);

  public void setExecutor(Executor executor);

  public Executor getExecutor();

  public void setRuleSelector(RulesSelector ruleSelector);

  public WorkingMemory createWorkingMemory(ProcessRulesRequestSource source);

  /**
   * Reports whether the calling thread was marked by addIgnoreThread and not yet unmarked.
   */
  public boolean isIgnoreThread();

  public void addIgnoreThread();

  public void removeIgnoreThread();

  public void close();
}
