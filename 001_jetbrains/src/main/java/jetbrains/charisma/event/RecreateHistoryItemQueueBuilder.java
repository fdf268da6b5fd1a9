/*
 * Builds a queue of history items from which event history is recreated.
 * populateWithPersistentEvents must run first: getPersistentEvents queues every stored event and
 * records the target id of each ADD event in bigSetOfEventedEntityIds. The other populate methods
 * then queue only the non-draft issues, comments, attachments and work items whose ids are not in
 * that set, using withoutEvents. Each non-empty batch sets hasNewEntitiesWithoutEvents, which
 * notNeccecaryToRecreate reports negated. Building the HistoryItem objects is done through the
 * inherited queue field and populate helper.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecreateHistoryItemQueueBuilder extends AbstractHistoryItemQueueBuilder {
  protected static Log log = LogFactory.getLog(RecreateHistoryItemQueueBuilder.class);
  /**
   * Ids of entities that already have an ADD event. Only getPersistentEvents fills it and
   * withoutEvents reads it, so it is empty, and every entity counts as without events, until the
   * persistent events have been loaded.
   */
  private Set<EntityId> bigSetOfEventedEntityIds = new HashSet<EntityId>();
  /**
   * Becomes true once any issue, comment, attachment or work item without events is found, and is
   * never reset here.
   */
  private boolean hasNewEntitiesWithoutEvents = false;

  public RecreateHistoryItemQueueBuilder(String actionName) {
    super(actionName);
  }

  /**
   * Uses two transactions: the first only counts PersistentEvent entities so the list can be
   * presized, and the second walks them. Every event is added to the result whatever its type, but
   * only ADD events add their target's id to the set.
   */
  private List<Entity> getPersistentEvents() {
    final Wrappers._int total = new Wrappers._int();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        total.value = QueryOperations.getSize(QueryOperations.queryGetAll("PersistentEvent"));
      }
    });
    final List<Entity> events = new ArrayList<Entity>(total.value);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity event : Sequence.fromIterable(QueryOperations.queryGetAll("PersistentEvent"))) {
          if (EntityOperations.equals(AssociationSemantics.getToOne(event, "type"), EventTypeImpl.ADD.get())) {
            bigSetOfEventedEntityIds.add(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getTarget(event).getId());
          }
          events.add(event);
        }
      }
    });
    return events;
  }

  protected void populateWithPersistentEvents() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add existed events to the history item queue");
    }
    List<Entity> events = getPersistentEvents();
    if (events.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No existed events");
      }
    } else {
      String msg = "Processed %d events. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, events, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity pEvent) {
          // The event is passed as both the second and the third HistoryItem argument, and its own
          // timestamp and author are used.
          queue.add(new HistoryItem((Long) PrimitiveAssociationSemantics.get(pEvent, "timestamp", null), pEvent, pEvent, AssociationSemantics.getToOne(pEvent, "author")));
        }
      });
    }
  }

  /**
   * Keeps non-draft issues whose id is not in bigSetOfEventedEntityIds.
   */
  private List<Entity> getIssues() {
    final ArrayList<Entity> issues = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity nonDraftIssue : Sequence.fromIterable(IssueImpl.getNonDrafts())) {
          if (withoutEvents(nonDraftIssue)) {
            issues.add(nonDraftIssue);
          }
        }
      }
    });
    return issues;
  }

  protected void populateWithIssues() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add issues without events to the history item queue");
    }
    List<Entity> issues = getIssues();
    if (issues.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No non-draft issues without events detected");
      }
    } else {
      // Set before populate runs, so it is true even if every issue is later skipped for a null
      // created time.
      this.hasNewEntitiesWithoutEvents = true;
      String msg = "Processed %d issues. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, issues, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          Long issueCreatedTime = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
          // An issue with no created value is logged and skipped, with no history item.
          if (issueCreatedTime == null) {
            if (log.isErrorEnabled()) {
              log.error("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has undefined issue.created");
            }
            return;
          }
          // Unlike queued events, there is no source event, so null goes in the second argument
          // and the reporter serves as author.
          queue.add(new HistoryItem(issueCreatedTime, null, issue, AssociationSemantics.getToOne(issue, "reporter")));
        }
      });
    }
  }

  /**
   * A comment is kept only if it has no ADD event and checkIssue accepts its issue link; rejected
   * comments are logged there.
   */
  private List<Entity> getComments() {
    final ArrayList<Entity> comments = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity comment : Sequence.fromIterable(QueryOperations.queryGetAll("IssueComment"))) {
          if (withoutEvents(comment)) {
            if (checkIssue(AssociationSemantics.getToOne(comment, "issue"), comment)) {
              comments.add(comment);
            }
          }
        }
      }
    });
    return comments;
  }

  protected void populateWithComments() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add comments without events to the history item queue");
    }
    List<Entity> comments = getComments();
    if (comments.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No comments without events detected");
      }
    } else {
      this.hasNewEntitiesWithoutEvents = true;
      String msg = "Processed %d comments. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, comments, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity comment) {
          // Timestamp, author and issue come from the comment's own fields; tryAddCreatedEnity
          // places the item after the issue's creation.
          tryAddCreatedEnity((Long) PrimitiveAssociationSemantics.get(comment, "created", null), comment, AssociationSemantics.getToOne(comment, "author"), AssociationSemantics.getToOne(comment, "issue"), queue);
        }
      });
    }
  }

  private List<Entity> getAttachments() {
    final ArrayList<Entity> attachments = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity attachment : Sequence.fromIterable(QueryOperations.queryGetAll("IssueAttachment"))) {
          if (withoutEvents(attachment)) {
            if (checkIssue(AssociationSemantics.getToOne(attachment, "issue"), attachment)) {
              attachments.add(attachment);
            }
          }
        }
      }
    });
    return attachments;
  }

  protected void populateWithAttachments() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add attachments without events to the history item queue");
    }
    String msg = "Processed %d attachments. Speed %1.1f element/sec. Estimated finish at %s.";
    List<Entity> attachments = getAttachments();
    if (attachments.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No attachments without events detected");
      }
    } else {
      this.hasNewEntitiesWithoutEvents = true;
      populate(msg, actionName, attachments, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity attachment) {
          tryAddCreatedEnity((Long) PrimitiveAssociationSemantics.get(attachment, "created", null), attachment, AssociationSemantics.getToOne(attachment, "author"), AssociationSemantics.getToOne(attachment, "issue"), queue);
        }
      });
    }
  }

  private List<Entity> getWorkItems() {
    final ArrayList<Entity> workItems = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity workItem : Sequence.fromIterable(QueryOperations.queryGetAll("IssueWorkItem"))) {
          if (withoutEvents(workItem)) {
            // Unlike comments and attachments, the issue is read through BaseWorkItemImpl.getIssue
            // instead of an "issue" link.
            if (checkIssue(((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "BaseWorkItem")).getIssue(workItem), workItem)) {
              workItems.add(workItem);
            }
          }
        }
      }
    });
    return workItems;
  }

  protected void populateWithWorkItems() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add work items without events to the history item queue");
    }
    String msg = "Processed %d work items. Speed %1.1f element/sec. Estimated finish at %s.";
    List<Entity> workItems = getWorkItems();
    if (workItems.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No work items without events detected");
      }
    } else {
      this.hasNewEntitiesWithoutEvents = true;
      populate(msg, actionName, workItems, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity workItem) {
          // Work items use the current time as their created time, so the item is stamped now if
          // that is later than the issue's creation; for example with the issue created at 1000
          // and now at 5000, the timestamp is 5000.
          tryAddCreatedEnity(System.currentTimeMillis(), workItem, AssociationSemantics.getToOne(workItem, "author"), ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "BaseWorkItem")).getIssue(workItem), queue);
        }
      });
    }
  }

  /**
   * True when no ADD event targets this entity; this depends on getPersistentEvents having filled
   * the set first.
   */
  private boolean withoutEvents(Entity entity) {
    return !this.bigSetOfEventedEntityIds.contains(entity.getId());
  }

  /**
   * Rejects an entity whose issue link is null or points to a draft issue, logging which case
   * applied, and accepts it otherwise.
   */
  private boolean checkIssue(Entity issue, Entity entity) {
    boolean checked = true;
    if (EntityOperations.equals(issue, null)) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it has no link to any issue");
      }
      checked = false;
    } else if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it is linked to the draft issue");
      }
      checked = false;
    }
    return checked;
  }

  /**
   * Skips the entity, with an error log, when its issue has no created time; otherwise it queues
   * one HistoryItem with a null event.
   */
  private void tryAddCreatedEnity(final Long entityCreated, final Entity entity, Entity author, final Entity issue, final PriorityQueue<HistoryItem> queue) {
    Long issueCreated = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
    if (issueCreated == null) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it is linked to the issue with null creation time");
      }
      return;
    }
    // the entity's history item must come after the creation of its issue
    long timestamp = entityCreated != null && entityCreated > issueCreated ? entityCreated : issueCreated + 1;
    queue.add(new HistoryItem(timestamp, null, entity, author));
  }

  /**
   * True when none of the four populate methods for entities without events found any; it is only
   * meaningful after they have run.
   */
  public boolean notNeccecaryToRecreate() {
    return !(this.hasNewEntitiesWithoutEvents);
  }
}
