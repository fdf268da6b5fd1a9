/*
 * Just before a transaction flushes, runs each project's active stateless workflow rules on every
 * added or updated issue that is not marked deleted. It repeats over the tracker's whole change
 * set for as long as the rules keep adding change descriptions. The first time an issue is met in
 * a flush, it gets beforeWorkflow and possibly initial state-machine states; on later passes, only
 * a change of project is acted on. After the loop, afterWorkflow runs on every changed issue. A
 * per-thread session marker stops a second beforeFlush for the same session; it is cleared after
 * the constraints check, on constraint failure, or when a runtime exception escapes.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessRule;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class WorkflowIssueListener implements TransientStoreSessionListener {
  /**
   * Sentinel stored in ignoreThreads; isIgnoreThread compares by reference, so only this exact
   * object disables the workflow.
   */
  private static final Object IGNORE_FLAG = new Object();
  protected static Log log = LogFactory.getLog(WorkflowIssueListener.class);

  /**
   * Passes with side effects are counted from 0 and the check is iter++ > maxIter, so the 12th
   * pass that still has side effects throws: 11 repeats are allowed.
   */
  private final int maxIter = 10;
  /**
   * Set by addIgnoreThread and cleared by removeIgnoreThread; it only affects the calling thread.
   */
  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();
  /**
   * The session this thread is processing or has processed; beforeFlush returns at once while it
   * matches the store's thread session.
   */
  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();
  /**
   * A plain field, not thread-local: it keeps the per-issue rule sets from the latest flush that
   * ran any rule.
   */
  private Map<EntityId, Set<Rule>> lastProcessedRules;

  @Override
  public void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> set) {
    // Clearing the marker lets a later beforeFlush on the same session run the rules again.
    threadCurrentSession.remove();
  }

  public void afterConstraintsFail(@NotNull Set<DataIntegrityViolationException> set) {
    // Also cleared on constraint failure, so a retried flush of this session is not skipped.
    threadCurrentSession.remove();
  }

  @Override
  public void beforeFlush(Set<TransientEntityChange> transientEntityChanges) {
    final TransientEntityStore entityStore = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    final TransientStoreSession currentSession = entityStore.getThreadSession();
    // Re-entry guard: a second call for the same session does nothing until one of the removal
    // points clears the marker.
    if (threadCurrentSession.get() == currentSession) {
      return;
    }
    try {
      threadCurrentSession.set(currentSession);

      int iter = 0;
      // Its change-description count is read before and after each rule run to detect side
      // effects.
      final TransientChangesTrackerImpl changesTracker = (TransientChangesTrackerImpl) DnqUtils.getCurrentTransientSession().getTransientChangesTracker();
      Set<TransientEntityChange> changes = transientEntityChanges;

      // The three maps below are created only when first needed and cached by project so each
      // flush builds one list per project; if no issue qualifies they stay null.
      Map<Entity, List<StatelessRule>> attachedStatelessRulesPerProject = null;
      // Rules already run per issue; an entry here also means the issue was handled in an earlier
      // pass.
      Map<EntityId, Set<Rule>> issue2processedRules = null;
      // The project each issue had when first seen, used to notice a move between passes.
      Map<EntityId, Entity> issue2project = null;

      boolean sideEffect = false;
      while (true) {
        // process stateless rules
        for (TransientEntityChange c : changes) {
          // inspect issue entity
          if (isSameType(c.getTransientEntity().getType(), "Issue") && (c.getChangeType().equals(EntityChangeType.ADD) || c.getChangeType().equals(EntityChangeType.UPDATE)) && !(Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(c.getTransientEntity(), "Issue"), "deleted", Boolean.class, null)) {
            // Only Issue entities that were added or updated and whose deleted flag is false reach
            // here; removed issues are skipped.
            Entity issue = DnqUtils.cast(c.getTransientEntity(), "Issue");
            final EntityId issueId = ((TransientEntity) issue).getId();

            // check if issue has been already checked during this session
            if (issue2processedRules != null && MapSequence.fromMap(issue2processedRules).get(issueId) != null) {
              // On a repeat visit, beforeWorkflow and initial states are not repeated. Only a
              // change of project, for example from a rule on the last pass, records the new
              // project and resets project data. An issue with no rule-set entry, because no rule
              // ran for it, takes the first-visit branch again.
              Entity project = AssociationSemantics.getToOne(issue, "project");
              if (!EntityOperations.equals(MapSequence.fromMap(issue2project).get(issueId), project)) {
                MapSequence.fromMap(issue2project).put(issueId, project);
                ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).resetProjectData(((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue), EntityOperations.isNew(issue), issue);
              }
            } else {
              ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).beforeWorkflow(issue);
              if (issue2project == null) {
                issue2project = MapSequence.fromMap(new HashMap<EntityId, Entity>());
              }
              // Records the project as it was on first sight, for the move check on later passes.
              MapSequence.fromMap(issue2project).put(issueId, AssociationSemantics.getToOne(issue, "project"));
              _initializeStateMachines(issue);
            }

            // if stateless procedure or script has already be run then no need to run all of the scripts again
            if (!(isWorkflowDisabled())) {
              // for new issues we ignore attached rules when the issue is being created for the first time in new form mode
              if (!(EntityOperations.isNew(issue) && ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
                // Changes limited to bookkeeping fields such as activities or updated do not
                // trigger the rules.
                if (hasChangesSensitiveForWorkflow(issue)) {
                  if (attachedStatelessRulesPerProject == null) {
                    attachedStatelessRulesPerProject = MapSequence.fromMap(new HashMap<Entity, List<StatelessRule>>());
                  }
                  // Keyed by the project entity, so issues of the same project share one list and
                  // the active rules are queried once per project per flush.
                  List<StatelessRule> attachedStatelessRules = MapSequence.fromMap(attachedStatelessRulesPerProject).get(AssociationSemantics.getToOne(issue, "project"));
                  if (attachedStatelessRules == null) {
                    Iterable<Entity> workflowRules = WorkflowRuleImpl.getActive(AssociationSemantics.getToOne(issue, "project"));
                    attachedStatelessRules = ListSequence.fromList(new ArrayList<StatelessRule>());
                    for (Entity it : Sequence.fromIterable(workflowRules)) {
                      // Only StatelessRule instances are kept; state machines are driven
                      // separately through handleEvent.
                      Rule rule = ((WorkflowRuleImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it);
                      if (rule instanceof StatelessRule) {
                        ListSequence.fromList(attachedStatelessRules).addElement(((StatelessRule) rule));
                      }
                    }
                    MapSequence.fromMap(attachedStatelessRulesPerProject).put(AssociationSemantics.getToOne(issue, "project"), attachedStatelessRules);
                  }

                  if (issue2processedRules == null) {
                    issue2processedRules = MapSequence.fromMap(new HashMap<EntityId, Set<Rule>>());
                  }
                  // The same set is passed on every pass, so handleBeforeFlush sees what earlier
                  // passes recorded for this issue.
                  Set<Rule> processedRules = MapSequence.fromMap(issue2processedRules).get(issueId);
                  if (processedRules == null) {
                    processedRules = SetSequence.fromSet(new HashSet<Rule>());
                    MapSequence.fromMap(issue2processedRules).put(issueId, processedRules);
                  }
                  // Side effects are judged only by size: for example 3 descriptions before and 4
                  // after sets sideEffect; an unchanged count does not.
                  int changesCount = changesTracker.getChangesDescription().size();
                  if (log.isTraceEnabled()) {
                    log.trace("Process workflow rules for issue " + ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
                  }
                  StatelessRule.handleBeforeFlush(issue, attachedStatelessRules, processedRules);
                  sideEffect |= (changesCount != changesTracker.getChangesDescription().size());
                }
              }
            }
          }
        }

        if (sideEffect) {
          if (log.isTraceEnabled()) {
            log.trace("There were side effects in workflow statless rules, process again.");
          }
          // Fails the whole flush with a localized error once the repeat limit is passed.
          if (iter++ > maxIter) {
            if (log.isWarnEnabled()) {
              log.warn("Max iterations limits exceed: " + maxIter);
            }
            throw new LocalizedLogicException(new LocalizationObject("WorkflowIssueListener.Cycle_in_workflow_rules_detected_Contact_system_administrator", new Object[0]));
          }
          // The next pass walks the full current change set, not just new entries, so issues
          // already handled are revisited.
          changes = changesTracker.getChangesDescription();
          sideEffect = false;
        } else {
          break;
        }
      }
      // Runs once after the loop on every changed Issue, including deleted, draft or
      // unchanged-for-workflow ones that the rules skipped.
      for (Entity e : changesTracker.getChangedEntities()) {
        if (isSameEntityType(e.getType(), "Issue")) {
          ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(DnqUtils.cast(e, "Issue"), "Issue")).afterWorkflow(DnqUtils.cast(e, "Issue"));
        }
      }
      // Kept from the previous flush when this one ran no rules.
      if (issue2processedRules != null) {
        lastProcessedRules = issue2processedRules;
      }
    } catch (RuntimeException e) {
      // Clears the marker so the session is not treated as already processed, then rethrows.
      threadCurrentSession.remove();
      throw e;
    }
  }

  /**
   * Initial states are set when the workflow is enabled and the issue is either new, or a draft
   * whose project changed or whose summary and description are both empty.
   */
  private void _initializeStateMachines(Entity issue) {
    if (!(isWorkflowDisabled())) {
      if ((((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) && (EntityOperations.hasChanges((TransientEntity) issue, "project") || ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).isEmptySummaryAndDescription(issue)) || EntityOperations.isNew(issue))) {
        initializeStateMachines(issue);
      }
    }
  }

  /**
   * Sends TO_INITIAL to all state machines of the issue's current project; it is public and also
   * callable without the checks above.
   */
  public void initializeStateMachines(Entity issue) {
    if (log.isTraceEnabled()) {
      log.trace("Set initial states for issue " + ((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
    Iterable<StateMachine> stateMachines = WorkflowRuleImpl.getStateMachines(AssociationSemantics.getToOne(issue, "project"));
    StateMachine.handleEvent(issue, stateMachines, Event.TO_INITIAL);
  }

  @Override
  public void commited(Set<TransientEntityChange> transientEntityChanges) {
  }

  @Override
  public void flushed(Set<TransientEntityChange> transientEntityChanges) {
  }

  /**
   * Sends PLAN_TIME_EVENTS to the project's state machines; beforeFlush never calls it.
   */
  public void planStatemachineTimeEvents(Entity issue) {
    Iterable<StateMachine> stateMachines = WorkflowRuleImpl.getStateMachines(AssociationSemantics.getToOne(issue, "project"));
    StateMachine.handleEvent(issue, stateMachines, Event.PLAN_TIME_EVENTS);
  }

  private boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }

  public void addIgnoreThread() {
    ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    ignoreThreads.remove();
  }

  /**
   * The workflow is off if either the rule engine's thread flag or this listener's own flag is
   * set.
   */
  private boolean isWorkflowDisabled() {
    return ((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() || isIgnoreThread();
  }

  /**
   * Reported issues also count description edits; unreported ones ignore the description as well
   * as the shared bookkeeping fields.
   */
  private boolean hasChangesSensitiveForWorkflow(Entity issue) {
    if (((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(issue, "Issue")).isReported(issue)) {
      return EntityOperations.hasChangesExcepting((TransientEntity) issue, new String[]{"activities", "created", "updated", "updatedBy", "notifiedUsers", "duplicateCluster", "tmp"});
    } else {
      return EntityOperations.hasChangesExcepting((TransientEntity) issue, new String[]{"description", "activities", "created", "updated", "updatedBy", "notifiedUsers", "duplicateCluster", "tmp"});
    }
  }

  /**
   * Null until some flush has run a rule.
   */
  Map<EntityId, Set<Rule>> getLastProcessedRules() {
    return lastProcessedRules;
  }

  /**
   * Null-safe equality: two nulls are equal, and null against a value is not.
   */
  private static boolean isSameType(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same test as isSameType, used for the after-workflow pass.
   */
  private static boolean isSameEntityType(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
