/*
 * Connects store session events to the rule engine. On beforeFlush, flushed and commited the
 * changed entity set becomes facts. If the current thread already has a working memory from
 * RuleEngineUtil, the facts are added to it. Otherwise a fresh working memory is created for the
 * matching request source and run synchronously. commited hands this work to the engine's
 * executor, while the two flush callbacks do it on the calling thread. Null change sets, and
 * threads the engine marks as ignored, are skipped.
 */
package jetbrains.mps.businessRules.runtime.dnqIntegration;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.PropertyChange;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;

import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.ProcessRulesRequestSource;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.RuleEngineUtil;
import jetbrains.mps.businessRules.runtime.WorkingMemory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientStoreSessionListenerImpl implements TransientStoreSessionListener {
  private static final Log log = LogFactory.getLog(TransientStoreSessionListenerImpl.class);

  private RuleEngine ruleEngine;
  private ThreadLocal<WorkingMemory> workingMemory = new ThreadLocal<WorkingMemory>();


  public TransientStoreSessionListenerImpl(RuleEngine ruleEngine) {
    this.ruleEngine = ruleEngine;
  }


  public void commited(@Nullable final Set<TransientEntityChange> changedEntities) {
    // The ignore check runs on the committing thread, before the work is handed to the executor.
    if (ruleEngine.isIgnoreThread() || changedEntities == null) {
      return;
    }
    ruleEngine.getExecutor().execute(new Runnable() {

      public void run() {
        // This lookup runs on whatever thread the executor uses, so it sees that thread's working
        // memory, not the committing thread's.
        WorkingMemory workingMemory = RuleEngineUtil.getCurrentWorkingMemory();
        if (workingMemory == null) {
          if (log.isDebugEnabled()) {
            log.debug("Execute after commit business rules");
          }
          // After-commit processing uses the DNQ_SESSION_AFTER_FLUSH source, the same one flushed
          // uses, so it runs the selector's DNQ_AFTER_FLUSH rules.
          processRulesSync(ruleEngine, changedEntities, ProcessRulesRequestSource.DNQ_SESSION_AFTER_FLUSH);
        } else {
          assertChangedEntities(workingMemory, changedEntities);
        }
      }
    });
  }

  public void flushed(@Nullable Set<TransientEntityChange> changedEntities) {
    if (ruleEngine.isIgnoreThread() || changedEntities == null) {
      return;
    }

    WorkingMemory workingMemory = RuleEngineUtil.getCurrentWorkingMemory();
    if (workingMemory == null) {
      if (log.isDebugEnabled()) {
        log.debug("Execute after flush business rules");
      }
      processRulesSync(ruleEngine, changedEntities, ProcessRulesRequestSource.DNQ_SESSION_AFTER_FLUSH);
    } else {
      assertChangedEntities(workingMemory, changedEntities);
    }
  }

  public void beforeFlush(@Nullable Set<TransientEntityChange> changedEntities) {

    if (ruleEngine.isIgnoreThread() || changedEntities == null) {
      return;
    }

    WorkingMemory workingMemory = RuleEngineUtil.getCurrentWorkingMemory();
    if (workingMemory == null) {
      if (log.isDebugEnabled()) {
        log.debug("Execute before flush business rules");
      }
      // RulesSelectorImpl maps this source to the combined set of DNQ_BEFORE_FLUSH and NOT_DNQ
      // rules.
      processRulesSync(ruleEngine, changedEntities, ProcessRulesRequestSource.DNQ_SESSION_BEFORE_FLUSH);
    } else {
      assertChangedEntities(workingMemory, changedEntities);
    }
  }

  /**
   * Does nothing, so changes reported at this point trigger no rules.
   */
  public void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changedEntities) {
  }

  /**
   * Creates a working memory from the rules the engine selects for the source. It loads every
   * change as a fact before the single synchronous rule pass, so rules see the whole change set at
   * once.
   */
  public static void processRulesSync(@NotNull RuleEngine ruleEngine, Set<TransientEntityChange> changedEntities,
      ProcessRulesRequestSource source) {
    WorkingMemory wr = ruleEngine.createWorkingMemory(source);
    assertChangedEntities(wr, changedEntities);
    wr.processRulesSync();
  }

  /**
   * Removed entities are skipped. Changed properties assert the entity, wrapped with its change, as a fact. Changed links
   * are only recorded as changed fields and do not assert a fact.
   */
  private static void assertChangedEntities(WorkingMemory wr, Set<TransientEntityChange> changedEntities) {
    // changedEntities must be non-null; each caller in this class checks that before calling.
    for (TransientEntityChange e : changedEntities) {
      if (!e.getChangeType().equals(EntityChangeType.REMOVE)) {
        // One wrapper per change is shared by the property and link calls below, so both record
        // fields against the same fact object.
        TransientEntityWrapper fact = new TransientEntityWrapper(e);
        Set<String> changedProperties = e.getChangedProperties();
        if (changedProperties != null) {
          // An empty but non-null property set still asserts the fact; only a null set skips it.
          wr.assertFact(fact, changedProperties);
        }
        Map<String, LinkChange> linkChange = e.getChangedLinksDetaled();
        if (linkChange != null) {
          // The link names, the keys of the detailed link map, are added as changed fields on the
          // same wrapper.
          wr.addChangedFields(fact, linkChange.keySet());
        }
      }
    }
  }

}
