/*
 * Recreates missing comment-creation events. A first batched pass copies each ADD event's
 * timestamp into its target comment's created property and gathers the comments that are not
 * deleted. A second transaction picks the other non-deleted, issue-bound comments whose issue is
 * not a draft, sorted by created time, and hands them to LostEventRestorer.locate. locate merges
 * those comments with the stored events and chooses an unused event id and a timestamp for each.
 * restore then creates ADD events under exactly those ids in batched transactions, and a last
 * transaction records the refactoring as applied.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRestoreMergedUserCommentEvents_JT_23991 extends Refactoring {
  /**
   * Largest gap, in milliseconds, allowed between a comment's created time and a later event
   * before the comment is logged as missed instead of waiting for a free id.
   */
  private static final long CONFIDENCE_INTERVAL = 10000;
  private static final String REFACTORING_TITLE = "RestoreMergedUserCommentEvents";
  protected static Log log = LogFactory.getLog(RefactoringRestoreMergedUserCommentEvents_JT_23991.class);

  @Override
  public void apply(final Entity metaEntity) {
    if (log.isInfoEnabled()) {
      log.info("RestoreMergedUserCommentEvents: started");
    }

    // Shared across the transactions below: locate fills its list in one transaction and restore
    // reads it in a later one.
    final LostEventRestorer restorer = new LostEventRestorer();

    // Comments that have an ADD event and are not deleted; it must be complete before the
    // lost-comment query runs, because that query excludes every comment in it.
    final List<Entity> aliveComments = ListSequence.<Entity>fromList(new ArrayList<Entity>());

    // Running count of handled events, used as the skip offset for the next unit. The updates
    // change only the comment, not the event's type or target link, so events already handled stay
    // in the matched set and the offset stays valid.
    final Wrappers._int corrected = new Wrappers._int(0);

    RefactoringUtil.doUnitTransactionalNew("found %d comment creation events. Speed %1.1f events/sec.", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer unitSize) {
        int correctedInUnit = 0;

        String toTargetCommentLink = PersistentEventImpl.getTargetAssociationName("IssueComment");
        // Matches events of type ADD whose IssueComment target link is set, that is, comment
        // creations.
        NodeBase node = new And(new LinkEqual("type", EventTypeImpl.ADD.get()), new LinkNotNull(toTargetCommentLink));

        Iterable<Entity> commentEvents = QueryOperations.query(QueryOperations.queryGetAll("PersistentEvent"), "PersistentEvent", node);

        for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(commentEvents, corrected.value), unitSize))) {
          Entity comment = DnqUtils.<Entity>cast(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event,"PersistentEvent")).getTarget(event), "IssueComment");

          // Aligns the comment's created time with its creation event, because locate later
          // compares created times against event timestamps.
          PrimitiveAssociationSemantics.set(comment, "created", (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null));

          // A missing deleted flag counts as false, so such a comment is treated as alive.
          if (!((Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, Boolean.valueOf(false)))) {
            ListSequence.fromList(aliveComments).addElement(comment);
          }
          correctedInUnit++;
        }

        corrected.value += correctedInUnit;

        // Reports to the batching helper how many events this unit handled.
        return correctedInUnit;
      }
    }, REFACTORING_TITLE, 100000);


    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Non-deleted comments attached to an issue, minus those with a known ADD event, sorted by
        // created time ascending; locate relies on this order to walk the events in a single
        // forward pass.
        final Iterable<Entity> undefined = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "IssueComment", new And(new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)), new UnaryNot(new LinkEqual("issue", null)))), aliveComments), "IssueComment", new SortByProperty(null, "created", true));

        // Comments on draft issues are dropped, so no events are recreated for them.
        Iterable<Entity> lost = Sequence.fromIterable(undefined).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it, "issue"),"Issue")).isDraft(AssociationSemantics.<Entity>getToOne(it, "issue")));
          }
        });

        restorer.locate(lost);

        if (log.isInfoEnabled()) {
          log.info("RestoreMergedUserCommentEvents: located " + restorer.located() + " lost comments");
        }
      }
    });


    // The restore transaction is opened only when at least one comment was given an id.
    if (restorer.located() > 0) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          restorer.restore();
        }
      });
    }


    if (log.isInfoEnabled()) {
      log.info("RestoreMergedUserCommentEvents: finished");
    }

    // The refactoring is recorded as applied only after the restore step has run.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRestoreMergedUserCommentEvents_JT_23991.this.getName(), metaEntity);
      }
    });
  }


  @Override
  protected boolean requireTnx() {
    // apply opens its own transactions through _Txn.run and the unit helper, so no outer
    // transaction is requested.
    return false;
  }


  /**
   * Collects lost comments together with the event id and timestamp chosen for each, then writes
   * the events; located reports how many were collected.
   */
  private class LostEventRestorer {
    /**
     * Each tuple holds the comment, the chosen event id and the chosen event timestamp.
     */
    private List<Tuples._3<Entity, Long, Long>> lostComments = ListSequence.<Tuples._3<Entity, Long, Long>>fromList(new ArrayList<Tuples._3<Entity, Long, Long>>());

    /**
     * Merges the created-sorted comments with all stored events in one forward pass. For each
     * comment it advances to the first event at or after the comment's time, then tries the id gap
     * just before that event. The current event is kept when a comment is settled, so the next
     * comment starts from the same event. A comment reached after the last event is neither saved
     * nor missed.
     */
    private void locate(Iterable<Entity> lost) {
      long prevEventTime = -1;
      long prevEventId = -1;
      // Highest id already handed out, so two comments that fall into the same gap get consecutive
      // ids.
      long lastUsedVacancyId = -1;

      Iterator<Entity> eventIt = Sequence.fromIterable(QueryOperations.queryGetAll("PersistentEvent")).iterator();
      Entity event = null;

      for (Entity comment : Sequence.fromIterable(lost)) {
        long commentTime = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);

        // Keeps going while an event is still held from the previous comment or more events
        // remain.
        while ((!((EntityOperations.equals(event, null))) || eventIt.hasNext())) {
          if ((EntityOperations.equals(event, null))) {
            event = eventIt.next();
          }

          long eventTime = (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null);
          long eventId = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event,"PersistentEvent")).getId(event);

          if (eventTime >= commentTime) {
            // an unused id between the previous and the current event may hold the lost event
            long vacancyId = (eventId - prevEventId > 1 ? Math.max(prevEventId + 1, lastUsedVacancyId + 1) : -1);

            // Drops the candidate once earlier comments have used every id up to the current
            // event: last used 8 with current id 9 yields 9, which is not free.
            if (vacancyId >= eventId) {
              vacancyId = -1;
            }

            if (vacancyId != -1) {
              // The later of the comment time and the previous event's time, so the new event is
              // never older than its predecessor: previous 1000 with comment 1500 gives 1500,
              // while comment 800 gives 1000.
              long vacancyTime = (commentTime > prevEventTime ? commentTime : prevEventTime);
              save(comment, vacancyId, vacancyTime);
              lastUsedVacancyId = vacancyId;
              break;
            } else {
              // With no free id, the scan moves on to later gaps unless this event is already 10 s
              // or more past the comment: an event at 25000 and a comment at 12000 differ by
              // 13000, so the comment is missed.
              if (eventTime - commentTime >= CONFIDENCE_INTERVAL) {
                miss(comment);
                break;
              }
            }
          }

          // Reached only when the event is passed over, so it becomes the previous event for the
          // next gap check.
          prevEventTime = eventTime;
          prevEventId = eventId;
          event = null;
        }

      }

    }

    /**
     * Applies the same matching as locate, but walks the events in units through the batching
     * helper. The previous event, the last used id and the comment position live in wrappers, so
     * they carry over from one unit to the next.
     */
    private void locateByUnits(List<Entity> lost) {
      final Wrappers._long prevEventId = new Wrappers._long(-1);
      final Wrappers._long prevEventTime = new Wrappers._long(-1);
      final Wrappers._long lastUsedVacancyId = new Wrappers._long(-1);

      final Wrappers._int processedEvent = new Wrappers._int(0);
      final Wrappers._int commentIndex = new Wrappers._int(0);
      final int commentSize = QueryOperations.getSize(lost);

      RefactoringUtil.doUnitTransactionalNew("process %d events. Speed %1.1f events/sec.", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer unitSize) {

          // Once every comment is settled, the unit returns 0 without reading more events.
          if (commentIndex.value >= commentSize) {
            return 0;
          }

          int processedEventInUnit = 0;

          for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("PersistentEvent"), processedEvent.value), unitSize))) {
            long eventId = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event,"PersistentEvent")).getId(event);
            long eventTime = (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null);

            // Several comments can be settled against the same event before it becomes the
            // previous one.
            while (commentIndex.value < commentSize) {
              Entity comment = lost.get(commentIndex.value);
              long commentTime = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);

              // This event is older than the comment, so the gap before a later event has to be
              // tried.
              if (eventTime < commentTime) {
                break;
              }

              long vacancyId = (eventId - prevEventId.value > 1 ? Math.max(prevEventId.value + 1, lastUsedVacancyId.value + 1) : -1);

              if (vacancyId < eventId && vacancyId != -1) {
                long vacancyTime = (commentTime > prevEventTime.value ? commentTime : prevEventTime.value);
                save(comment, vacancyId, vacancyTime);
                lastUsedVacancyId.value = vacancyId;
                ++commentIndex.value;
              } else {
                if (eventTime - commentTime >= CONFIDENCE_INTERVAL) {
                  miss(comment);
                  ++commentIndex.value;
                } else {
                  break;
                }
              }
            }

            prevEventId.value = eventId;
            prevEventTime.value = eventTime;
            ++processedEventInUnit;
          }

          processedEvent.value += processedEventInUnit;
          return processedEventInUnit;
        }
      }, REFACTORING_TITLE, 100000);
    }


    /**
     * Logs a comment that got no event id, naming the author's login and the issue id, with
     * fallback text when either link is empty.
     */
    private void miss(Entity comment) {
      String author = (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(comment, "author"), null) ? "null user" : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(comment, "author"), "login", String.class, "<no user>"));
      String issue = (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(comment, "issue"), null) ? "null issue" : ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(comment, "issue"),"Issue")).getId(AssociationSemantics.<Entity>getToOne(comment, "issue")));

      if (log.isErrorEnabled()) {
        log.error("comment " + comment.toIdString() + " missed (" + author + "," + issue + ")");
      }
    }

    private void save(Entity lostComment, long eventId, long eventTime) {
      if (log.isInfoEnabled()) {
        // d is the chosen timestamp minus the comment's created time in milliseconds, always zero
        // or more, because the chosen time is the later of the comment time and the previous event
        // time.
        log.info("comment " + lostComment.toIdString() + " located to event " + eventId + " (d = " + (eventTime - (Long) PrimitiveAssociationSemantics.get(lostComment, "created", null)) + " ms)");
      }

      ListSequence.fromList(lostComments).addElement(MultiTuple.<Entity, Long, Long>from(lostComment, Long.valueOf(eventId), Long.valueOf(eventTime)));
    }

    /**
     * Creates one ADD event per collected tuple in batched transactions, skipping the processed
     * count into the in-memory list for each unit. Each event is saved under the exact id chosen
     * by locate, then given the comment as target, its issue and author, the chosen timestamp and
     * a null member name.
     */
    private void restore() {
      PersistentEntityStoreImpl pStore = (PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore");

      int entityTypeId = pStore.getEntityTypeId("PersistentEvent", false);

      final Wrappers._int processed = new Wrappers._int(0);

      RefactoringUtil.doUnitTransactionalNew("restored %d comment events. Speed %1.1f event/sec.", ListSequence.fromList(lostComments).count(), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer unitSize) {
          int unitProcessed = 0;

          for (Tuples._3<Entity, Long, Long> lost : ListSequence.fromList(lostComments).skip(processed.value).take(unitSize)) {
            Entity comment = lost._0();
            // Combines the PersistentEvent type id with the gap id chosen by locate.
            PersistentEntityId persistentId = new PersistentEntityId(entityTypeId, lost._1());

            PersistentEntity pEntity = new PersistentEntity(pStore, persistentId);
            ((PersistentStoreTransaction) DnqUtils.getCurrentPersistentSession()).saveEntity(pEntity);

            Entity event = DnqUtils.<Entity>cast(DnqUtils.getCurrentTransientSession().newEntity(pEntity), "PersistentEvent");
            ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event,"PersistentEvent")).setTarget(comment, event);
            ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event,"PersistentEvent")).setIssue(AssociationSemantics.<Entity>getToOne(comment, "issue"), event);
            // Attaches the event to the comment's author through the author and authoredEvents
            // association.
            UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.<Entity>getToOne(comment, "author"), "authoredEvents", "author", event);
            PrimitiveAssociationSemantics.set(event, "timestamp", lost._2());
            DirectedAssociationSemantics.setToOne(event, "type", EventTypeImpl.ADD.get());
            PrimitiveAssociationSemantics.set(event, "memberName", null, String.class);

            unitProcessed++;
          }

          processed.value += unitProcessed;

          return unitProcessed;
        }
      }, REFACTORING_TITLE, 100);
    }

    private int located() {
      return ListSequence.fromList(lostComments).count();
    }
  }


}
