/*
 * Tracks how far notification processing has got through the persistent event log, so that
 * unprocessed events can be resent after an application restart. The entity keeps an
 * "epochalEventId", which is the id of the last event known to be fully handled, plus two sets:
 * first events of merges that have started, and last events of merges that have been released.
 * registerMergeStart and releaseMerge move those sets forward while notifications are being sent,
 * and releaseMerge advances the epochal id past each released merge end that precedes the first
 * still-open merge. On startup, restart either initialises the id from the newest event or
 * re-merges and re-analyzes every event after it.
 */
package jetbrains.youtrack.notifications.durability;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.ConvertionUtils;
import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.analyzer.MergedEventAnalyzer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationDurabilityImpl extends BasePersistentClassImpl {

  /**
   * Shared by every instance; each log call is guarded by its level check, so the message strings
   * are only built when that level is on.
   */
  protected static Log log = LogFactory.getLog(jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl.class);
  private static String __ENTITY_TYPE__ = "NotificationDurability";
  /**
   * Epochal id stored when init finds no events at all; resend then starts from id -1 + 1 = 0.
   */
  private static final long NO_EVENTS_ID = -1;
  /**
   * Marks an entity whose epochal id has never been set, or has been cleared by reset; restart
   * checks for it to choose init over resend.
   */
  private static final long NOT_INITED_ID = -2;
  public static final String FORCE_RESET_KEY = "jetbrains.youtrack.durability.forceReset";

  public NotificationDurabilityImpl() {
    super();
  }

  public void run() {
    // Registers this object as the shared persistent-class instance for the entity type, which the
    // getPersistentClassInstance calls below look up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity __entity__ = super._constructor(_entityType_);

    // initial event id is not valid
    PrimitiveAssociationSemantics.set(__entity__, "epochalEventId", NOT_INITED_ID, Long.class);

    return __entity__;
  }

  /**
   * Returns the entity to the uninitialised state and drops both merge sets, so neither the old
   * progress nor its merges carry over into the next init.
   */
  public void reset(String reason, Entity __entity__) {
    PrimitiveAssociationSemantics.set(__entity__, "epochalEventId", NOT_INITED_ID, Long.class);

    DirectedAssociationSemantics.clearToMany(__entity__, "startedMergeBegins");
    DirectedAssociationSemantics.clearToMany(__entity__, "releasedMergeEnds");

    if (log.isInfoEnabled()) {
      log.info("Notification durability reseted due to " + reason);
    }
  }

  /**
   * Looks up the newest stored event (null when there are none) and picks init or resend depending
   * on whether the epochal id is still NOT_INITED_ID.
   */
  public void restart(Entity __entity__) {
    Entity lastEvent = QueryOperations.getLast(QueryOperations.queryGetAll("PersistentEvent"));
    if ((Long)PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) == NOT_INITED_ID) {
      ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).init(lastEvent, __entity__);
    } else {
      ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).resend(lastEvent, __entity__);
    }
  }

  private void init(Entity lastEvent, Entity __entity__) {
    // Marks everything up to the newest event as processed, or NO_EVENTS_ID on an empty database,
    // so nothing older is ever resent after a first start.
    PrimitiveAssociationSemantics.set(__entity__, "epochalEventId", (EntityOperations.equals(lastEvent, null) ? NO_EVENTS_ID : ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(lastEvent, "PersistentEvent")).getId(lastEvent)), Long.class);
    if (log.isInfoEnabled()) {
      log.info("Notification durability inited, last processed event " + PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) + ", no events to resend");
    }
  }

  private void resend(Entity lastEvent, Entity __entity__) {
    if (EntityOperations.equals(lastEvent, null)) {
      if (log.isInfoEnabled()) {
        log.info("Notification durability started, database has no events yet");
      }
    } else {
      long lastEventId = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(lastEvent, "PersistentEvent")).getId(lastEvent);
      // An epochal id above the newest event id cannot match any stored event, so progress is
      // thrown away and set again from the newest event, without resending.
      if ((Long)PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) > lastEventId) {
        if (log.isErrorEnabled()) {
          log.error("Notification durability reinited, since last processed event has unexisted id: " + PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null));
        }
        ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).reset("incorrect epochal event id " + PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null), __entity__);
        ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).init(lastEvent, __entity__);
      } else if ((Long)PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) == lastEventId) {
        if (log.isInfoEnabled()) {
          log.info("Notification durability started, last processed event " + PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) + ", no unprocessed events from the previous application launch to resend");
        }
      } else {
        if (log.isInfoEnabled()) {
          log.info("Notification durability started, last processed event " + PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) + ", resending till current last event " + lastEventId);
        }
        // Merges left open before the restart are dropped, because the loop below registers every
        // merge it re-analyzes again.
        DirectedAssociationSemantics.clearToMany(__entity__, "startedMergeBegins");
        List<MergedEvents> merges = ListSequence.fromList(new ArrayList<MergedEvents>());
        // For example, an epochal id of 10 with a newest event of 15 re-reads the issued events
        // from id 11 onward.
        long firstUnprocessedEventId = (Long)PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null) + 1;
        // Each list in the map's values is merged on its own, and all merges are pooled into one
        // list.
        for (List<Event> events : Sequence.fromIterable(MapSequence.fromMap(ConvertionUtils.getIssuedEvents(firstUnprocessedEventId)).values())) {
          ListSequence.fromList(merges).addSequence(Sequence.fromIterable(EventMethods.merge(events)));
        }
        // Merges are processed in ascending order of their first event's id, so they are
        // registered in event order.
        for (MergedEvents merge : ListSequence.fromList(merges).sort(new ISelector<MergedEvents, Comparable<?>>() {

          @Override
          public Comparable<?> select(MergedEvents m) {
            return ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(m.getFirstEvent(), "PersistentEvent")).getId(m.getFirstEvent());
          }
        }, true)) {
          // Merges whose last event already appears among the released merge ends were sent before
          // the restart and are skipped.
          if (!(QueryOperations.contains(AssociationSemantics.getToMany(__entity__, "releasedMergeEnds"), merge.getLastEvent()))) {
            ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).registerMergeStart(merge.getFirstEvent(), __entity__);
            MergedEventAnalyzer.analyze(merge);
          }
        }

      }

    }
  }

  /**
   * The epochal id only ever moves forward: a merge end with a smaller or equal id leaves it
   * unchanged.
   */
  private void tryToSetEpochalEvent(Entity mergeEnd, Entity __entity__) {
    long mergeEndId = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(mergeEnd, "PersistentEvent")).getId(mergeEnd);
    if (mergeEndId > (Long)PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null)) {
      PrimitiveAssociationSemantics.set(__entity__, "epochalEventId", mergeEndId, Long.class);
      if (log.isDebugEnabled()) {
        log.debug("new epochal event: " + PrimitiveAssociationSemantics.get(__entity__, "epochalEventId", Long.class, null));
      }
    }
  }

  /**
   * Keeps the merge open until releaseMerge is called with the same first event; while it stays
   * open, releaseMerge cannot move the epochal id to any released end with an id at or above this
   * one.
   */
  public void registerMergeStart(Entity firstEvent, Entity __entity__) {
    if (log.isDebugEnabled()) {
      log.debug("merge started from " + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(firstEvent, "PersistentEvent")).getId(firstEvent));
    }
    DirectedAssociationSemantics.createToMany(__entity__, "startedMergeBegins", firstEvent);
  }

  /**
   * Closes a merge and then moves forward the epochal id as far as the remaining open merges
   * allow.
   */
  public void releaseMerge(Entity mergeBegin, Entity mergeEnd, Entity __entity__) {
    if (log.isDebugEnabled()) {
      log.debug("merge " + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(mergeBegin, "PersistentEvent")).getId(mergeBegin) + "#" + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(mergeEnd, "PersistentEvent")).getId(mergeEnd) + " released");
    }
    DirectedAssociationSemantics.removeToMany(__entity__, "startedMergeBegins", mergeBegin);
    DirectedAssociationSemantics.createToMany(__entity__, "releasedMergeEnds", mergeEnd);

    // This is the first entry of the association, as returned by the query.
    Entity firstNotFinishedMerge = QueryOperations.getFirst(AssociationSemantics.getToMany(__entity__, "startedMergeBegins"));
    if (EntityOperations.equals(firstNotFinishedMerge, null)) {
      // no started merge is left unreleased,
      // so every released merge end may be epochal:
      for (Entity end : Sequence.fromIterable(AssociationSemantics.getToMany(__entity__, "releasedMergeEnds"))) {
        ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).tryToSetEpochalEvent(end, __entity__);
      }
      // Every end has been applied to the epochal id, so none has to be kept for later.
      DirectedAssociationSemantics.clearToMany(__entity__, "releasedMergeEnds");
    } else {
      long firstNotFinishedEventId = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(firstNotFinishedMerge, "PersistentEvent")).getId(firstNotFinishedMerge);
      // released merge ends that precede the first unfinished merge
      for (Entity end : Sequence.fromIterable(AssociationSemantics.getToMany(__entity__, "releasedMergeEnds"))) {
        // For example, with open begins {20} and released ends {12, 25}, end 12 is applied and
        // removed, and end 25 waits until the merge that starts at 20 is released.
        if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(end, "PersistentEvent")).getId(end) < firstNotFinishedEventId) {
          // event is epochal:
          DirectedAssociationSemantics.removeToMany(__entity__, "releasedMergeEnds", end);
          ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(__entity__, "NotificationDurability")).tryToSetEpochalEvent(end, __entity__);
        }
      }
    }
  }

  public static Entity constructor() {
    // Creates and returns a new entity of this type with the epochal id set to NOT_INITED_ID.
    return ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
