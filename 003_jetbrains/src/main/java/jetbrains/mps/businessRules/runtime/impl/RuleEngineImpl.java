/*
 * Holds the rule engine's settings, set through setters, and builds working memories from them.
 * createWorkingMemory asks the RulesSelector for the rules matching a request source and passes
 * them, both executors and the iteration cap to a new WorkingMemoryImpl, so setRuleSelector must
 * be called first. The engine also keeps a set of threads that callers mark as ignored, and the
 * store listener skips their events.
 */
package jetbrains.mps.businessRules.runtime.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import jetbrains.mps.businessRules.runtime.ProcessRulesRequestSource;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.RulesSelector;
import jetbrains.mps.businessRules.runtime.WorkingMemory;

public class RuleEngineImpl implements RuleEngine {

  private int maxIterations;
  private RulesSelector ruleSelector;
  private Executor asyncExecutor;
  private Executor executor;
  /**
   * Every access locks the set itself. An entry leaves only when the same thread calls
   * removeIgnoreThread, so a thread that never calls it stays ignored.
   */
  private Set<Thread> ignoreThreads = new HashSet<Thread>();



  public void setMaxIterations(int maxIterations) {
    this.maxIterations = maxIterations;
  }

  public void setAsyncExecutor(Executor asyncExecutor) {
    this.asyncExecutor = asyncExecutor;
  }

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public void setRuleSelector(RulesSelector ruleSelector) {
    this.ruleSelector = ruleSelector;
  }

  /**
   * Only this executor is exposed; asyncExecutor reaches rules only through the working memories
   * built below.
   */
  public Executor getExecutor() {
    return executor;
  }

  public void close() {
  }

  public WorkingMemory createWorkingMemory(ProcessRulesRequestSource source) {
    return new WorkingMemoryImpl(ruleSelector.selectRules(source), asyncExecutor, executor, maxIterations);
  }

  public boolean isIgnoreThread() {
    synchronized (ignoreThreads) {
      return ignoreThreads.contains(Thread.currentThread());
    }
  }

  /**
   * Because this is a set, marking a thread twice and then removing it once leaves it unmarked;
   * calls do not nest.
   */
  public void addIgnoreThread() {
    synchronized (ignoreThreads) {
      ignoreThreads.add(Thread.currentThread());
    }

  }

  public void removeIgnoreThread() {
    synchronized (ignoreThreads) {
      ignoreThreads.remove(Thread.currentThread());
    }

  }

}
