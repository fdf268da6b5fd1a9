/*
 * Listens to store sessions and, before each flush, makes users watch issues they voted on,
 * updated or commented on. Each case is controlled by a flag in the user's profile. The issue's
 * reporter and its assignees are never added. Two thread-local values steer it. One is an opt-out
 * flag set through addIgnoreThread and removeIgnoreThread. The other is the session already
 * handled on this thread, so repeated beforeFlush calls within one session do nothing. That marker
 * is cleared by beforeFlushAfterConstraintsCheck, by afterConstraintsFail, or when processing
 * throws.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoWatchIssueListener implements TransientStoreSessionListener {
  /**
   * Sentinel compared by identity, so only addIgnoreThread can make isIgnoreThread true.
   */
  private static final Object IGNORE_FLAG = new Object();

  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();

  // the store session already handled by the current thread, so that each transaction is handled only once
  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();

  @Deprecated
  @Override
  public void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changes) {
    // Forgets the handled session so a later flush on this thread is processed again.
    threadCurrentSession.remove();
  }

  @Override
  public void afterConstraintsFail(@NotNull Set<DataIntegrityViolationException> set) {
    // Same reset when constraints fail, so a retried flush is handled again.
    threadCurrentSession.remove();
  }

  @Override
  public void beforeFlush(@Nullable Set<TransientEntityChange> changes) {
    // Disabled when either the rule engine or this listener marks the current thread as ignored.
    if (isAutowatchDisabled()) return;
    TransientStoreSession currentSession = ((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getThreadSession();
    // Compared by identity: a session already handled on this thread is skipped.
    if (threadCurrentSession.get() == currentSession) {
      return;
    }
    try {
      threadCurrentSession.set(currentSession);
      for (TransientEntityChange change : changes) {
        // Removed entities are never considered.
        if (change.getChangeType().equals(EntityChangeType.REMOVE)) continue;
        TransientEntity entity = (TransientEntity)change.getTransientEntity();
        if (DnqUtils._instanceOf(entity, "Issue")) {
          // Newly created issues are skipped; only changes to existing issues count.
          if (change.getChangeType().equals(EntityChangeType.ADD)) continue;
          // draft issues stop the auto-watch handling
          Entity issue = DnqUtils.cast(entity, "Issue");
          // This returns from the whole method, so later changes in the set go unhandled and the
          // session stays marked as handled.
          if (((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) return;
          if (EntityOperations.hasChanges((TransientEntity)issue, new String[]{"voters"})) {
            // The voters added are read from the snapshot. However, the user who starts watching
            // is the current resident user, not the added voters.
            Iterable<Entity> addedVoters = AssociationSemantics.getAddedLinks((TransientEntity)(TransientEntity)DnqUtils.cast(change.getSnaphotEntity(), "Issue"), "voters");
            if (!(QueryOperations.isEmpty(addedVoters))) {
              watchIssueOnVotesChange(CurrentUserResidence.getResident(), issue);
            }
          }
          if (EntityOperations.hasChanges((TransientEntity)issue, new String[]{"updated"})) {
            // The user in updatedBy becomes the watcher.
            watchIssueOnUpdate(AssociationSemantics.getToOne(issue, "updatedBy"), issue);
          }
        } else if (DnqUtils._instanceOf(entity, "IssueComment") && change.getChangeType().equals(EntityChangeType.ADD)) {
          // Only newly added comments reach here, and the comment author watches the comment's
          // issue.
          Entity comment = DnqUtils.cast(entity, "IssueComment");
          if (change.getChangeType().equals(EntityChangeType.ADD)) {
            watchIssueOnNewCommenrt(AssociationSemantics.getToOne(comment, "author"), AssociationSemantics.getToOne(comment, "issue"));
          }
        }
      }
    } catch (RuntimeException e) {
      // reset thread current session
      threadCurrentSession.remove();
      // Rethrown after the reset so the failure still aborts the flush.
      throw e;
    }
  }

  private void watchIssueOnVotesChange(Entity watcher, Entity issue) {
    // Watching on vote is opt-out: it happens unless notAutoWatchOnVote is true.
    if (!(((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(watcher, "profile"), "notAutoWatchOnVote", Boolean.class, null)))) {
      watch(watcher, issue);
    }
  }

  private void watchIssueOnUpdate(Entity updater, Entity issue) {
    // Watching on update is opt-in: it happens only when doAutoWatchOnUpdate is true.
    if (((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(updater, "profile"), "doAutoWatchOnUpdate", Boolean.class, null))) {
      watch(updater, issue);
    }
  }

  private void watchIssueOnNewCommenrt(Entity updater, Entity issue) {
    // Watching on comment is opt-out through notAutoWatchOnComment.
    if (!(((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(updater, "profile"), "notAutoWatchOnComment", Boolean.class, null)))) {
      watch(updater, issue);
    }
  }

  private void watch(Entity updater, Entity issue) {
    // The reporter and current assignees are excluded.
    if (!(EntityOperations.equals(updater, AssociationSemantics.getToOne(issue, "reporter"))) && !(QueryOperations.contains(IssueAssigneeService.getIssueAssignees(issue), updater))) {
      ((UserImpl)DnqUtils.getPersistentClassInstance(updater, "User")).watchIssue(issue, updater);
    }
  }

  @Override
  public void flushed(@Nullable Set<TransientEntityChange> set) {
  }

  private boolean isAutowatchDisabled() {
    return ((RuleEngine)ServiceLocator.getBean("ruleEngine")).isIgnoreThread() || isIgnoreThread();
  }

  private boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }

  /**
   * Sets the per-thread flag checked by isIgnoreThread.
   */
  public void addIgnoreThread() {
    ignoreThreads.set(IGNORE_FLAG);
  }

  /**
   * Clears the flag for the current thread only.
   */
  public void removeIgnoreThread() {
    ignoreThreads.remove();
  }
}
