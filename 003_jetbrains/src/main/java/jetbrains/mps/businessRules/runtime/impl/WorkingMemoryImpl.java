/*
 * Keeps asserted facts, each mapped to the names of its changed fields, and runs forward-chaining
 * rules over them. The assert, add and retract methods edit that map and set a dirty flag. When
 * the flag is set, processRulesSync binds this memory to the calling thread, has each instant
 * rule's when match the facts, and runs the matched thens from a stack. A then that changes facts
 * triggers another matching pass, bounded by maxIterations, and facts a when has already matched
 * are left out of its later matches in the same run.
 */
package jetbrains.mps.businessRules.runtime.impl;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Executor;

import jetbrains.exodus.core.dataStructures.decorators.HashMapDecorator;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.mps.businessRules.runtime.InstantWhen;
import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.ThenWithNamedFacts;
import jetbrains.mps.businessRules.runtime.When;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.exceptions.ExceedMaxInterationsLimit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class WorkingMemoryImpl implements WorkingMemory {

  private static Log log = LogFactory.getLog(WorkingMemoryImpl.class);

  /**
   * Set only while processRulesSync runs, so code called from a then can reach this memory through
   * getCurrentWorkingMemory.
   */
  private static ThreadLocal<WorkingMemory> WORKING_MEMORY = new ThreadLocal<WorkingMemory>();

  private Set<Rule> rules;

  /**
   * A key is an asserted fact; a null value means the whole fact counts as changed rather than
   * particular fields.
   */
  private Map<Object, Set<String>> factsWithChangedFields = new HashMapDecorator();

  private boolean factsChanged = false;

  private int maxIterations;

  private Executor asyncExecutor;
  private Executor executor = null;

  WorkingMemoryImpl(Set<Rule> rules, Executor asyncExecutor, Executor executor, int maxIterations) {
    this.rules = rules;
    this.maxIterations = maxIterations;
    this.asyncExecutor = asyncExecutor;
    this.executor = executor;
  }

  public static WorkingMemory getCurrentWorkingMemory() {
    return WORKING_MEMORY.get();
  }

  //******************************* FACT ASSERTIONS *********************************************

  @Override
  public void assertFact(@NotNull Object fact) {
    // Replaces any field set recorded earlier, widening the fact to all fields.
    factsWithChangedFields.put(fact, null);
    factsChanged = true;
  }

  @Override
  public void assertFact(@NotNull Object fact, Set<String> changedFields) {
    factsWithChangedFields.put(fact, new HashSetDecorator(changedFields));
    factsChanged = true;
  }

  @Override
  public void addChangedFields(@NotNull Object fact, Set<String> changedFields) {
    Set<String> _changedFields = factsWithChangedFields.get(fact);
    // get returns null both for an absent fact and for one mapped to null, so containsKey tells
    // them apart; a fact already mapped to null stays null instead of being narrowed to these
    // fields.
    if(_changedFields == null && !factsWithChangedFields.containsKey(fact)) {
      factsWithChangedFields.put(fact, new HashSetDecorator(changedFields));
    } else if(_changedFields != null) {
      _changedFields.addAll(changedFields);
    }
    factsChanged = true;
  }

  @Override
  public void assertFacts(@NotNull Set facts) {
    for (Object fact : facts) {
      factsWithChangedFields.put(fact, null);
    }
    factsChanged = true;
  }

  @Override
  public void assertFacts(@NotNull Map<Object, Set<String>> factsWithChangedFields) {
    // putAll overwrites the field sets of facts already present instead of merging them.
    this.factsWithChangedFields.putAll(factsWithChangedFields);
    factsChanged = true;
  }

  @Override
  public void retractFact(@NotNull Object fact) {
    factsWithChangedFields.remove(fact);
    factsChanged = true;
  }

  //******************************** rule processing logic **************************************

  @Override
  public void processRulesAsync() {
    asyncExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // The second executor is optional; without it the work runs on the async executor's
        // thread.
        if(WorkingMemoryImpl.this.executor != null) {
          WorkingMemoryImpl.this.executor.execute(new Runnable() {
            @Override
            public void run() {
              processRulesSync();
            }
          });
        } else {
          processRulesSync();
        }
      }
    });
  }

  @Override
  public void processRulesSync() {
    // With no changes since the last run nothing is matched and the thread-local is never set.
    if(!factsChanged) return;
    log.debug("Start rules processing");
    WORKING_MEMORY.set(this);
    try {
      // Shared by every matching pass of this run, so facts matched in an earlier pass stay
      // excluded in later ones.
      Map<When, Set> when2enabledFacts = new HashMapDecorator();
      Stack<ThenWithNamedFacts> thens = null;
      int interation = 0;
      List<ThenWithNamedFacts> _thens = processWhens(when2enabledFacts);
      if(_thens != null && !_thens.isEmpty()) {
        thens = new Stack<ThenWithNamedFacts>();
        thens.addAll(_thens);
      }
      // Cleared before any then runs, so afterwards the flag shows only changes made by the then
      // just executed.
      factsChanged = false;
      while(thens != null && !thens.isEmpty()) {
        // The stack pops the newest entry first, so thens found by a re-matching pass run before
        // older pending ones.
        ThenWithNamedFacts r = thens.pop();
        if(log.isDebugEnabled()) {
          log.debug("Execute 'then' of rule [" + r.getThen().getRule().getRulePackage().getName() + "." + r.getThen().getRule().getName() + "].");
        }
        r.getThen().run(r.getNamedFacts(), this);
        if(factsChanged) {
          if(log.isDebugEnabled()) {
            log.debug("'then' of rule [" + r.getThen().getRule().getRulePackage().getName() + "." + r.getThen().getRule().getName() + "] has side-effect - process rules again.");
          }
          // processWhens returns an empty list rather than null, so addAll is always safe here.
          thens.addAll(processWhens(when2enabledFacts));
          factsChanged = false;
          // The check reads the value before incrementing: with maxIterations 2, passes see 0, 1
          // and 2 and continue, and the fourth pass sees 3 and throws with the still-pending
          // thens.
          if(interation++ > maxIterations) {
            throw new ExceedMaxInterationsLimit(maxIterations, thens);
          }
        }
      }
      // Reached only when every then has run without exceeding the limit.
      factsWithChangedFields.clear();
      factsChanged = false;
    } finally {
      // In finally so the thread-local is removed even when a then or the limit check throws.
      WORKING_MEMORY.remove();
    }
    log.debug("End rules processing");
  }

  private List<ThenWithNamedFacts> processWhens(Map<When, Set> when2enabledFacts) {
    List<ThenWithNamedFacts> thens = null;
    for(Rule rule : rules) {
      When when = rule.getWhen();
      // On-schedule rules are not evaluated by this loop.
      if(when instanceof OnScheduleWhen) {
        if(log.isDebugEnabled()) {
          log.debug("Skip on-schedule rule ["+rule.getRulePackage().getName()+"."+rule.getName()+"]");
        }
        continue;
      }
      if (log.isDebugEnabled()) {
        log.debug("Analyze instant rule ["+rule.getRulePackage().getName()+"."+rule.getName()+"]");
      }
      Set enabledFacts = when2enabledFacts.get(when);
      Map<String, Object> namedFacts = null;
      Map<Object, Set<String>> factsWithoutAlreadyEnabled = null;
      // Each match adds the facts it bound to enabledFacts, which the next round excludes, so the
      // loop keeps finding new bindings until match returns an empty map.
      do {
        if(enabledFacts == null || enabledFacts.isEmpty()) {
          // With nothing excluded, the live map is passed without copying.
          factsWithoutAlreadyEnabled = factsWithChangedFields;
        } else {
          factsWithoutAlreadyEnabled = new HashMapDecorator();
          for(Object f : factsWithChangedFields.keySet()) {
            if(!enabledFacts.contains(f)) {
              factsWithoutAlreadyEnabled.put(f, factsWithChangedFields.get(f));
            }
          }
        }
        // Any when that is not an OnScheduleWhen must be an InstantWhen, or this cast throws
        // ClassCastException.
        namedFacts = ((InstantWhen)when).match(factsWithoutAlreadyEnabled, this);
        if(!namedFacts.isEmpty()) {
          if(enabledFacts == null) {
            enabledFacts = new HashSetDecorator();
            when2enabledFacts.put(when, enabledFacts);
          }
          enabledFacts.addAll(namedFacts.values());
          if(log.isDebugEnabled()) {
            log.debug("'When' for rule [" + rule.getRulePackage().getName() + "." + rule.getName() + "] is true. Prepare 'then' for execuition.");
          }
          if(thens == null) {
            thens = new LinkedList<ThenWithNamedFacts>();
          }
          thens.add(new ThenWithNamedFacts(rule.getThen(), namedFacts));
        }
      } while(!namedFacts.isEmpty());
    }
    return thens == null ? (List<ThenWithNamedFacts>)Collections.EMPTY_LIST : thens;
  }
}
