/*
 * Builds the inherited queue of history items from stored data, with one populate step each for
 * issues, comments and attachments. Each step first loads its entities inside transactions, then
 * hands every entity to the inherited populate method with a callback that adds HistoryItem
 * entries to queue. Items for issues and attachments point at issue versions, and findEndOfMerge
 * moves that pointer forward over follow-up versions by the same updater that fall within the
 * merge delay. The persistent-event and work-item steps only write an info log and add nothing.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.analyzer.EventMergingJobProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryItemQueueBuilder extends AbstractHistoryItemQueueBuilder {
  protected static Log log = LogFactory.getLog(HistoryItemQueueBuilder.class);

  public HistoryItemQueueBuilder(String actionName) {
    super(actionName);
  }

  protected void populateWithPersistentEvents() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Do not support events processing");
    }
  }

  protected void populateWithWorkItems() {

    if (log.isInfoEnabled()) {
      log.info(actionName + ": Do not support issue work items processing");
    }
  }

  /**
   * Uses two transactions. The first counts every Issue, drafts included, only to size the list.
   * The second collects the non-draft issues, so the list's capacity can be larger than its final
   * size.
   */
  private List<Entity> getIssues() {
    final Wrappers._int total = new Wrappers._int();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        total.value = QueryOperations.getSize(QueryOperations.queryGetAll("Issue"));
      }
    });

    final ArrayList<Entity> issues = new ArrayList<Entity>(total.value);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity nonDraft : Sequence.fromIterable(IssueImpl.getNonDrafts())) {
          issues.add(nonDraft);
        }
      }
    });

    return issues;
  }

  /**
   * For each non-draft issue, enqueues one item stamped with the issue's creation time. The item's
   * new value is the reported version, extended to the end of the reporter's merge burst. Issues
   * with neither a creation time nor a historyUpdated time are skipped.
   */
  protected void populateWithIssues() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to retrieve initial history version for all issues");
    }
    List<Entity> issues = getIssues();

    if (issues.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No non-draft issues to process");
      }
    } else {
      String msg = "Processed %d issues. Speed %1.1f element/sec. Estimated finish at %s.";
      // The merge window is read once, so every issue in this pass uses the same delay.
      final long mergeDelay = EventMergingJobProcessor.getTimeToWaitBeforeMerge();
      populate(msg, actionName, issues, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(final Entity issue) {
          // Walks the issue's history in reversed order and takes the first version for which
          // isReported holds.
          Entity justReported = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.reverse(EntityOperations.getHistory(issue))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isReported(it);
            }
          }));

          // When no version is reported, the current issue entity itself supplies the times and
          // the reporter.
          Entity v = EntityOperations.equals(justReported, null) ? issue : justReported;
          Long issueUpdatedTime = EventImportUtil.getHistoryUpdated(v);
          Long issueCreatedTime = (Long) PrimitiveAssociationSemantics.get(v, "created", null);
          if (issueCreatedTime == null) {
            if (log.isWarnEnabled()) {
              log.warn("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has undefined issue.created");
            }
            // A missing created value falls back to the version's historyUpdated. For example,
            // created null and historyUpdated 5000 gives a creation time of 5000.
            issueCreatedTime = issueUpdatedTime;
          }
          if (issueCreatedTime == null) {
            if (log.isErrorEnabled()) {
              log.error("Missing issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ", because it has undefined issue creation time and undefined historyUpdated, updated time for the first issue version");
            }
            return;
          }
          Entity reporter = EventImportUtil.getHistoryUpdatedBy(v);
          // The merge is measured from the version's historyUpdated time, not from its creation
          // time.
          v = findEndOfMerge(v, reporter, issueUpdatedTime, mergeDelay);
          // The timestamp stays at the creation time even when v has been moved to a later version
          // in the burst.
          queue.add(new HistoryItem(issueCreatedTime, null, v, reporter));
        }
      });
    }
  }

  /**
   * Sizes the list from the count of all comments, then keeps only comments whose deleted property
   * does not equal TRUE.
   */
  private List<Entity> getComments() {
    final Wrappers._int total = new Wrappers._int();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        total.value = QueryOperations.getSize(QueryOperations.queryGetAll("IssueComment"));
      }
    });

    final ArrayList<Entity> comments = new ArrayList<Entity>(total.value);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity nonDeleted : Sequence.fromIterable(QueryOperations.query(null,
            "IssueComment", new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE))))) {
          comments.add(nonDeleted);
        }
      }
    });

    return comments;
  }

  protected void populateWithComments() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add comments to the history item queue");
    }

    List<Entity> comments = getComments();

    if (comments.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No comments to process");
      }
    } else {
      String msg = "Processed %d comments. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, comments, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity comment) {
          // Timestamp adjustment and the skip rules for a missing, draft or undated issue are
          // handled in tryAddCreatedEnity.
          tryAddCreatedEnity((Long) PrimitiveAssociationSemantics.get(comment, "created", null),
              comment,
              AssociationSemantics.getToOne(comment, "author"),
              AssociationSemantics.getToOne(comment, "issue"),
              queue);
        }
      });
    }
  }

  /**
   * Collects every attachment, including ones marked removed; the removed ones are resolved
   * against issue history in populateWithAttachments.
   */
  private List<Entity> getAttachments() {
    final Wrappers._int total = new Wrappers._int();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        total.value = QueryOperations.getSize(QueryOperations.queryGetAll("IssueAttachment"));
      }
    });

    final ArrayList<Entity> attachments = new ArrayList<Entity>(total.value);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity attachment : Sequence.fromIterable(QueryOperations.queryGetAll("IssueAttachment"))) {
          attachments.add(attachment);
        }
      }
    });
    return attachments;
  }

  /**
   * For each attachment, finds the issue version where it first appears and, if it is removed, the
   * version where it disappears. It then enqueues an added item and, where it applies, a removed
   * item. Each item uses the historyUpdated time of the merged end of those versions.
   */
  protected void populateWithAttachments() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add attachments to the history item queue");
    }

    List<Entity> attachments = getAttachments();

    if (attachments.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No attachments to process");
      }
    } else {
      String msg = "Processed %d attachments. Speed %1.1f element/sec. Estimated finish at %s.";
      final long mergeDelay = EventMergingJobProcessor.getTimeToWaitBeforeMerge();
      populate(msg, actionName, attachments, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(final Entity attachment) {
          final Entity issue = AssociationSemantics.getToOne(attachment, "issue");
          if (EntityOperations.equals(issue, null)) {
            if (log.isErrorEnabled()) {
              log.error("Missing attachment " + attachment.toIdString() + ", because it has no link to any issue");
            }
            return;
          }

          if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
            if (log.isErrorEnabled()) {
              log.error("Missing attachment " + attachment.toIdString() + ", because it is linked to the draft issue");
            }
            return;
          }

          Long issueCreatedTime = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
          if (issueCreatedTime == null) {
            if (log.isErrorEnabled()) {
              log.error("Missing attachment " + attachment.toIdString() + ", because it is linked to the issue with null creation time");
            }
            return;
          }


          Entity currentVersion = issue;
          Entity firstVersionWhereRemoved = null;
          // Walks back from the current issue until a version that still holds the attachment is
          // found. For example, with versions v1 to v5 and the attachment in v2 to v3, the loop
          // stops at v3 with firstVersionWhereRemoved set to v4.
          if ((Boolean) PrimitiveAssociationSemantics.get(attachment, "removed", Boolean.class, null)) {
            do {
              firstVersionWhereRemoved = currentVersion;
              currentVersion = DnqUtils.<Entity>cast(currentVersion.getPreviousVersion(), "Issue");
              if (EntityOperations.equals(currentVersion, null)) {
                if (log.isErrorEnabled()) {
                  log.error("Missing attachment " + attachment.toIdString() + ", because it's deleted and all historic versions of its parent issue " + "" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " have no link to it");
                }
                return;
              }
            } while (!containsAttachment(currentVersion, attachment));
          }


          // Without the removed flag, the walk starts from the current issue itself. It then goes
          // back while previous versions still hold the attachment, so in the example above
          // firstVersionWhereAdded becomes v2.
          Entity firstVersionWhereAdded = currentVersion;
          // The assignment inside the condition advances currentVersion. The loop stops at the
          // first older version that is null or lacks the attachment.
          while (!EntityOperations.equals((currentVersion = DnqUtils.<Entity>cast(currentVersion.getPreviousVersion(), "Issue")), null) && containsAttachment(currentVersion, attachment)) {
            firstVersionWhereAdded = currentVersion;
          }

          Entity mergeEndWhereAdded = firstVersionWhereAdded;
          mergeEndWhereAdded = findEndOfMerge(mergeEndWhereAdded, EventImportUtil.getHistoryUpdatedBy(mergeEndWhereAdded), EventImportUtil.getHistoryUpdated(mergeEndWhereAdded), mergeDelay);
          Long attachmentAddedTime = EventImportUtil.getHistoryUpdated(mergeEndWhereAdded);
          if (attachmentAddedTime == null) {
            if (log.isErrorEnabled()) {
              log.error("Missing attachment " + attachment.toIdString() + "(" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "), because historical issue snapshot " + mergeEndWhereAdded.toIdString() + " where attachment is added has no update time");
            }
            return;
          }

          if (!EntityOperations.equals(firstVersionWhereRemoved, null)) {
            Entity mergeEndWhereRemoved = firstVersionWhereRemoved;
            mergeEndWhereRemoved = findEndOfMerge(mergeEndWhereRemoved, EventImportUtil.getHistoryUpdatedBy(mergeEndWhereRemoved), EventImportUtil.getHistoryUpdated(mergeEndWhereRemoved), mergeDelay);
            Long attachmentRemovedTime = EventImportUtil.getHistoryUpdated(mergeEndWhereRemoved);
            if (attachmentRemovedTime == null) {
              if (log.isErrorEnabled()) {
                log.error("Missing attachment " + attachment.toIdString() + "(" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "), because historical issue snapshot " + mergeEndWhereRemoved.toIdString() + " where it was added has no update time");
              }
              return;
            }
            // A removal that does not come strictly after the addition cannot be ordered, so the
            // attachment is dropped entirely.
            if (attachmentRemovedTime.compareTo(attachmentAddedTime) <= 0) {
              if (log.isErrorEnabled()) {
                log.error("Missing attachment " + attachment.toIdString() + "(" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "), because it was removed at the same time or early than it was added");
              }
              return;
            }
            if (attachmentRemovedTime.compareTo(issueCreatedTime) <= 0) {
              if (log.isErrorEnabled()) {
                log.error("Missing attachment " + attachment.toIdString() + "(" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "), because it was removed early than issue was created");
              }
              return;
            }
            // Inside this removed-attachment branch, an added time at or before the issue's
            // creation is moved to issueCreatedTime + 1.
            if (attachmentAddedTime.compareTo(issueCreatedTime) <= 0) {
              attachmentAddedTime = (issueCreatedTime) + 1;
              if (log.isWarnEnabled()) {
                log.warn("Attachment " + attachment.toIdString() + "(" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ") was added to the issue early than issue was created");
              }
            }
            // Removal item: the attachment is the old value and the new value is null. The author
            // comes from the merged removal version.
            queue.add(new HistoryItem(attachmentRemovedTime, attachment, null, EventImportUtil.getHistoryUpdatedBy(mergeEndWhereRemoved)));
          }

          // Addition item: the attachment is the new value and the author comes from the merged
          // addition version.
          queue.add(new HistoryItem(attachmentAddedTime, null, attachment, EventImportUtil.getHistoryUpdatedBy(mergeEndWhereAdded)));
        }
      });
    }
  }

  /**
   * Looks only at the first linked entity to decide how to compare. If it is an IssueAttachment,
   * membership is tested by identity. Otherwise the version's attachments are queried for an
   * IssueAttachment with the same name. A version with no attachments never contains it.
   */
  private boolean containsAttachment(Entity issue, Entity attachment) {
    Iterable<Entity> attachments = AssociationSemantics.getToMany(issue, "attachments");
    Entity first = QueryOperations.getFirst(attachments);
    if (!EntityOperations.equals(first, null)) {
      if (nullSafeEquals(first.getType(), "IssueAttachment")) {
        return QueryOperations.contains(attachments, attachment);
      } else {
        String name = (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
        return !(QueryOperations.isEmpty(QueryOperations.query(attachments, "IssueAttachment", new PropertyEqual("name", name))));
      }
    } else {
      return false;
    }
  }

  /**
   * Follows getNextVersion while the next version has the same updater (with two nulls counting as
   * equal), both times are known, and the gap from the last accepted version is at most
   * mergeDelay. Because each gap is measured from the previous step, a burst can span more than
   * mergeDelay. For example, with a delay of 1000 and times 0, 800, 1600 and 3000, it returns the
   * version at 1600. A null starting time returns the version unchanged.
   */
  private Entity findEndOfMerge(Entity issue, Entity updater, Long updated, long mergeDelay) {
    Entity endOfMerge = issue;
    Long endOfMergeTime = updated;
    while (true) {
      final Entity candidate = endOfMerge.getNextVersion();
      if (EntityOperations.equals(candidate, null)) {
        break;
      }
      Long candidateTime = EventImportUtil.getHistoryUpdated(candidate);
      Entity candidateUpdater = EventImportUtil.getHistoryUpdatedBy(candidate);
      if (nullSafeNotEquals(updater, candidateUpdater) || candidateTime == null || endOfMergeTime == null || (((candidateTime - endOfMergeTime) > mergeDelay))) {
        break;
      }
      endOfMerge = candidate;
      endOfMergeTime = candidateTime;
    }
    return endOfMerge;
  }

  /**
   * Skips entities whose issue is missing, draft or has no creation time. The timestamp is forced
   * strictly after the issue's creation so the entity sorts after it. For example, with the issue
   * created at 1000, a comment created at 900 or null gets 1001, and one created at 1500 keeps
   * 1500.
   */
  private void tryAddCreatedEnity(Long entityCreated, Entity entity, Entity author, Entity issue, PriorityQueue<HistoryItem> queue) {
    if (EntityOperations.equals(issue, null)) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it has no link to any issue");
      }
      return;
    }

    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it is linked to the draft issue");
      }
      return;
    }

    Long issueCreated = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
    if (issueCreated == null) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it is linked to the issue with null creation time");
      }
      return;
    }

    long timestamp = (entityCreated != null) && (entityCreated > issueCreated) ? entityCreated : issueCreated + 1;
    queue.add(new HistoryItem(timestamp, null, entity, author));
  }

  /**
   * Two nulls compare equal; otherwise the left operand's equals decides.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean nullSafeNotEquals(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
}
