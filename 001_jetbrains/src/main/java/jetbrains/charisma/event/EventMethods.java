/*
 * Reads and replays the change history kept as PersistentEvent entities, each tied to an issue,
 * comment or attachment through a target link named for that type. Query helpers pick out an
 * entity's events. rollback, revert and getHistoryIterable undo modification events from newest to
 * oldest and write the old values back onto the live entities. convertToInMemoryEvents turns the
 * reversed persistent sequence into Event objects, using per-target property snapshots so each
 * property change reports its values as of that moment, and it expands ADD events into several
 * events. merge and the merged-event getters flip that newest-first list to oldest first and group
 * it through MergeDirectIterator.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import jetbrains.charisma.eventDispatch.CommentTextCategory;
import jetbrains.charisma.eventDispatch.CustomFieldCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.IssueCreatedCategory;
import jetbrains.charisma.eventDispatch.ProjectCategory;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndCardinality;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class EventMethods {

  /**
   * Target link names for the three event target types, computed once and used to build link
   * conditions in isIssueEvent and in the filtering overload of getPersistentEvents.
   */
  private static final String ISSUE_TARGET_LINK_NAME = PersistentEventImpl.getTargetAssociationName("Issue");
  private static final String COMMENT_TARGET_LINK_NAME = PersistentEventImpl.getTargetAssociationName("IssueComment");
  private static final String ATTACHMENT_TARGET_LINK_NAME = PersistentEventImpl.getTargetAssociationName("IssueAttachment");

  protected static Log log = LogFactory.getLog(EventMethods.class);

  /**
   * Keeps only events whose type is MODIFY_LINK or MODIFY_PROPERTY, the two kinds revert accepts;
   * ADD and remove events are left out.
   */
  public static Iterable<Entity> getModificationEvents(Entity thisIssueImpl) {
    return (QueryOperations.<Entity>query(EventMethods.getPersistentEvents(thisIssueImpl), "PersistentEvent", new Or(new LinkEqual("type", EventTypeImpl.MODIFY_LINK.get()), new LinkEqual("type", EventTypeImpl.MODIFY_PROPERTY.get()))));
  }

  /**
   * Undoes, newest first, every event of the issue whose id is at least eventId, then returns the
   * same issue entity, now modified in place. For example, with events 12, 11, 10 and 9 and
   * eventId 10, it undoes 12, 11 and 10 and stops at 9.
   */
  private static Entity rollback(Entity persistentIssue, long eventId) {
    // The reversed query is expected to yield the newest event first, so the loop can stop at the
    // first id below the bound.
    Iterable<Entity> events = QueryOperations.reverse(EventMethods.getPersistentEvents(persistentIssue));
    for (Entity event : Sequence.fromIterable(events)) {
      if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getId(event) < eventId) {
        break;
      }
      // Events targeting the issue itself go straight to revert, which throws for anything that is
      // not a modification event.
      if (EventMethods.targetIs(event, "Issue")) {
        EventMethods.revert(event);
        continue;
      }
      Entity type = AssociationSemantics.getToOne(event, "type");
      // For comment and attachment targets, modification events are reverted like issue ones.
      // Comment ADD and remove events are undone by toggling the soft-delete flag instead.
      if (EntityOperations.equals(type, EventTypeImpl.MODIFY_LINK.get()) || EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get())) {
        EventMethods.revert(event);
      } else if (EventMethods.targetIs(event, "IssueComment")) {
        // deleted becomes true when the event was an ADD, so the comment vanishes as if never
        // added. For a removal it becomes false, which restores the comment.
        PrimitiveAssociationSemantics.set(DnqUtils.cast((((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getTarget(event)), "IssueComment"), "deleted", (Boolean) EntityOperations.equals(type, EventTypeImpl.ADD.get()), Boolean.class);

      }
    }
    return persistentIssue;
  }

  /**
   * Adding 1 to the event's id keeps e itself applied: for e with id 7, only events with id 8 or
   * higher are undone.
   */
  public static Entity revertToStateAfter(Entity persistentIssue, Entity e) {
    return EventMethods.rollback(persistentIssue, ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(e, "PersistentEvent")).getId(e) + 1);
  }

  public static Entity revertToStateBefore(Entity persistentIssue, Entity e) {
    // There is no state before the event that created the issue, so that case returns null and
    // nothing is reverted.
    if (((IssueCreatedCategory) ServiceLocator.getBean("issueCreatedCategory")).match(new SingleEvent(e))) {
      return null;
    }
    return EventMethods.rollback(persistentIssue, ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(e, "PersistentEvent")).getId(e));
  }

  /**
   * Writes the value or links that existed before this single modification event onto its target
   * entity. Any other event type is rejected with IllegalArgumentException.
   */
  public static void revert(Entity thisPersistentEventImpl) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisPersistentEventImpl, "type"), EventTypeImpl.MODIFY_LINK.get())) && !(EntityOperations.equals(AssociationSemantics.getToOne(thisPersistentEventImpl, "type"), EventTypeImpl.MODIFY_PROPERTY.get()))) {
      String msg = "Only modification events can be reverted, false event " + toDebugString(thisPersistentEventImpl);
      throw new IllegalArgumentException(msg);
    }
    Entity target = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getTarget(thisPersistentEventImpl);
    String memberName = (String) PrimitiveAssociationSemantics.get(thisPersistentEventImpl, "memberName", String.class, null);
    if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).isPropertyChange(thisPersistentEventImpl)) {
      // Blob-backed members are read and written through the blob API. Other members use plain
      // properties, so the old value is derived from whichever store holds the current value.
      if (target.getBlobNames().contains(memberName)) {
        // getOldPropertyValue takes the current value as input, so this is correct only when every
        // later change to the same member has already been undone.
        Comparable oldValue = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getOldPropertyValue(target.getBlobString(memberName), thisPersistentEventImpl);
        PrimitiveAssociationSemantics.setBlob(target, memberName, (String) oldValue);
      } else {
        Comparable oldValue = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getOldPropertyValue(target.getProperty(memberName), thisPersistentEventImpl);
        PrimitiveAssociationSemantics.set(target, memberName, oldValue);
      }
    } else {
      // Link reverts need the cardinality from the model metadata. If the member is unknown for
      // the target's type, the event is logged and the entity is left unchanged.
      AssociationEndMetaData associationEndMetaData = ((TransientEntityStore) target.getStore()).getModelMetaData().getEntityMetaData(target.getType()).getAssociationEndMetaData(memberName);
      if (associationEndMetaData == null) {
        if (log.isWarnEnabled()) {
          log.warn("Trying to revert " + target.getType() + " link: " + memberName);
        }
        return;
      }
      AssociationEndCardinality aec = associationEndMetaData.getCardinality();
      // Links recorded as added are taken off first and removed ones are put back afterwards. For
      // a to-one link that had both, the field is cleared and then set to the removed entity,
      // leaving the earlier value.
      for (Entity added : Sequence.fromIterable(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getAddedLinks(thisPersistentEventImpl))) {
        if (aec.isMultiple()) {
          DirectedAssociationSemantics.removeToMany(target, memberName, added);
        } else {
          DirectedAssociationSemantics.setToOne(target, memberName, null);
        }
      }
      for (Entity removed : Sequence.fromIterable(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getRemovedLinks(thisPersistentEventImpl))) {
        if (aec.isMultiple()) {
          DirectedAssociationSemantics.createToMany(target, memberName, removed);
        } else {
          DirectedAssociationSemantics.setToOne(target, memberName, removed);
        }
      }
    }
  }

  /**
   * Checks the event's target against a persistent type name. Because getTarget is used, an event
   * without a target is not handled as a false result here.
   */
  public static boolean targetIs(Entity thisPersistentEvent, String persistentType) {
    return DnqUtils._instanceOf(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEvent, "PersistentEvent")).getTarget(thisPersistentEvent), persistentType);
  }

  /**
   * Works out the value a property held right after this event. It starts from the live value and
   * undoes, newest first, every later event on the same target and member. For example, with
   * events 5 (this one), 8 and 9, it undoes 9 and then 8, leaving the value set by 5.
   */
  public static Comparable getNewPropertyValue(final Entity thisPersistentEventImpl) {
    if (!(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).isPropertyChange(thisPersistentEventImpl))) {
      // Only property-change events carry values, so link and add/remove events are rejected.
      throw new RuntimeException("Method getNewPropertyValue() is invoked for non-property " + "PersistentEvent");
    }
    Entity target = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getTarget(thisPersistentEventImpl);
    String memberName = (String) PrimitiveAssociationSemantics.get(thisPersistentEventImpl, "memberName", String.class, null);
    long id = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisPersistentEventImpl, "PersistentEvent")).getId(thisPersistentEventImpl);
    Comparable result;
    if (target.getBlobNames().contains(memberName)) {
      result = target.getBlobString(memberName);
    } else {
      result = target.getProperty(memberName);
    }
    // Events are looked up by the target's own type link, so this works for comments and
    // attachments as well as issues.
    for (final Entity pe : Sequence.fromIterable(QueryOperations.reverse(QueryOperations.query(EventMethods.getPersistentEvents(target), "PersistentEvent", new PropertyEqual("memberName", memberName))))) {
      // Ids are seen in descending order, so the first id at or below this event's id ends the
      // replay.
      if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "PersistentEvent")).getId(pe) <= id) {
        break;
      }
      result = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "PersistentEvent")).getOldPropertyValue(result, pe);
    }
    return result;
  }

  /**
   * Loads every PersistentEvent in the store and filters them in memory by the target's persistent
   * type, so its cost grows with the whole event table.
   */
  public static Iterable<Entity> eventsForType(final String type) {
    return Sequence.fromIterable(QueryOperations.queryGetAll("PersistentEvent")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf((((PersistentEventImpl) DnqUtils.getPersistentClassInstance(it, "PersistentEvent")).getTarget(it)), type);
      }
    });
  }

  public static Entity getIssue(Event thisEvent) {
    return ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(thisEvent.getPersistentEvent(), "PersistentEvent")).getIssue(thisEvent.getPersistentEvent());
  }

  /**
   * Checks the link names reported by the event entity. With childEventsAllowed false, the event
   * counts only if its sole target link is the issue one. With true, any issue target link is
   * enough, and the loop stops as soon as one is found.
   */
  public static boolean isIssueEvent(final Entity pEvent, boolean childEventsAllowed) {
    // child events are comments and attachments 
    boolean hasIssueTarget = false;
    for (String targetLinkName : pEvent.getLinkNames()) {
      if (!(targetLinkName.startsWith("target"))) {
        continue;
      }
      if (!(targetLinkName.equals(ISSUE_TARGET_LINK_NAME))) {
        if (!(childEventsAllowed)) {
          return false;
        }
        continue;
      }
      hasIssueTarget = true;
      if (childEventsAllowed) {
        break;
      }
    }
    return hasIssueTarget;
  }

  public static Iterable<MergedEvents> getVisibleMergedEvents(Entity thisIssue, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter) {
    // Merged groups run oldest first, so skip(1) drops the group holding the earliest events
    // before the visibility filter runs.
    return Sequence.fromIterable((EventMethods.getMergedEventsWithMultipliedAddEvent(thisIssue))).skip(1).where(new IWhereFilter<MergedEvents>() {
      public boolean accept(MergedEvents me) {
        return me.isVisible(filter);
      }
    });
  }

  /**
   * An event counts as visible here only when its category provides a renderer for it.
   */
  public static Iterable<MergedEvents> getVisibleRenderableMergedEvents(Entity thisIssue) {
    return Sequence.fromIterable((EventMethods.getMergedEventsWithMultipliedAddEvent(thisIssue))).skip(1).where(new IWhereFilter<MergedEvents>() {
      public boolean accept(MergedEvents me) {
        return me.isVisible(new _FunctionTypes._return_P1_E0<Boolean, Event>() {
          public Boolean invoke(Event e) {
            return (e.getCategory().getRenderer(e) != null);
          }
        });
      }
    });
  }

  /**
   * The target link name is derived from the entity's own type, so an issue, comment or attachment
   * each finds its own events.
   */
  public static Iterable<Entity> getPersistentEvents(Entity thisIssueImpl) {
    String targetLinkName = PersistentEventImpl.getTargetAssociationName(thisIssueImpl.getType());
    return QueryOperations.query(null, "PersistentEvent", new LinkEqual(targetLinkName, thisIssueImpl));
  }

  /**
   * Issue events are matched on the issue target link. When child events are excluded, events that
   * also have a comment or attachment target set are filtered out as well.
   */
  public static Iterable<Entity> getPersistentEvents(Entity thisIssueImpl, boolean includeCommentsAndAttachments) {
    And notCommentNorAttachment = new And(new LinkEqual(COMMENT_TARGET_LINK_NAME, null), new LinkEqual(ATTACHMENT_TARGET_LINK_NAME, null));
    LinkEqual issueEvent = new LinkEqual(ISSUE_TARGET_LINK_NAME, thisIssueImpl);
    NodeBase condition = includeCommentsAndAttachments ? issueEvent : new And(issueEvent, notCommentNorAttachment);
    return QueryOperations.query(null, "PersistentEvent", condition);
  }

  public static Iterable<Event> getInMemoryEvents(Entity thisIssueImpl) {
    // A fromId of 0 is passed to convert the whole reversed history, newest first.
    return EventMethods.convertToInMemoryEvents(QueryOperations.reverse(getPersistentEvents(thisIssueImpl)), thisIssueImpl, 0);
  }

  /**
   * fromId limits conversion inside the iterator, which stops at the first older id. toId and
   * author are applied afterwards as a filter on the converted events.
   */
  public static Iterable<Event> getInMemoryEvents(Entity thisIssueImpl, long fromId, final long toId, final Entity author) {
    return Sequence.fromIterable(EventMethods.convertToInMemoryEvents(QueryOperations.reverse(getPersistentEvents(thisIssueImpl)), thisIssueImpl, fromId)).where(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return EntityOperations.equals(it.getAuthor(), author) && it.getId() <= toId;
      }
    });
  }

  /**
   * Builds a lazy Event sequence from persistent events that must arrive newest first. Each call
   * to iterator() starts fresh snapshots and a fresh project, but all of them read the same
   * reversedEvents iterable.
   */
  private static Iterable<Event> convertToInMemoryEvents(final Iterable<Entity> reversedEvents, final Entity issue, final long fromId) {
    final Iterable<Entity> reversedTailSequence = reversedEvents;
    return new Iterable<Event>() {
      public Iterator<Event> iterator() {
        return new Iterator<Event>() {
          // One property snapshot per target entity. Each property rollback moves its snapshot one
          // step back in time, so later, older events see values as of their own moment.
          private final Map<Entity, EntityPropertiesHistorySnapshot> snapshots = MapSequence.fromMap(new HashMap<Entity, EntityPropertiesHistorySnapshot>());
          // Starts at the issue's current project and is moved back whenever a project-change
          // event is passed. Custom-field events get the project the issue had at that point.
          private Entity actualProject = AssociationSemantics.<Entity>getToOne(issue, "project");
          private final Iterator<Entity> pIterator = Sequence.fromIterable(reversedTailSequence).iterator();
          private AddEventMultiplyIterator addEventMultiplyIterator;
          private Entity unprocessedAddEvent = null;
          private Entity lastProcessedEvent;
          private Entity next;

          // Pending expansions of an ADD event take priority. Otherwise events without a target
          // are skipped, and iteration ends once an id falls below fromId, since every later id is
          // smaller.
          public boolean hasNext() {
            if (addEventMultiplyIterator != null) {
              return true;
            }
            if (!(EntityOperations.equals(next, null))) {
              return (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(next, "PersistentEvent")).getId(next) >= fromId);
            } else {
              while (EntityOperations.equals(next, null) && pIterator.hasNext()) {
                next = getNextSafely();
              }
              return !(EntityOperations.equals(next, null)) && (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(next, "PersistentEvent")).getId(next) >= fromId);
            }
          }

          // Returns null for an event whose target is gone, which makes hasNext keep reading past
          // it.
          private Entity getNextSafely() {
            Entity tempNext = pIterator.next();
            return (EntityOperations.equals(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(tempNext, "PersistentEvent")).getNullableTarget(tempNext), null) ? null : tempNext);
          }

          // Yields the expanded events of the current ADD one at a time. When they run out, the
          // ADD event itself is yielded as a plain event and the expansion state is cleared.
          private SingleEvent nextMultiplied() {
            SingleEvent result;
            if (addEventMultiplyIterator.hasNext()) {
              result = addEventMultiplyIterator.next();
            } else {
              addEventMultiplyIterator = null;
              result = new NonPropertyEvent(unprocessedAddEvent);
              lastProcessedEvent = unprocessedAddEvent;
              unprocessedAddEvent = null;
            }
            return result;
          }

          public Event next() {
            if (!(this.hasNext())) {
              throw new NoSuchElementException();
            }
            SingleEvent result;
            if (addEventMultiplyIterator != null) {
              result = nextMultiplied();
            } else {
              // Ids must strictly decrease. Meeting a newer event after an older one means the
              // input was not reversed, which would corrupt the snapshot rollbacks, so it fails
              // here.
              if (!(EntityOperations.equals(lastProcessedEvent, null)) && (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(next, "PersistentEvent")).getId(next) > ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(lastProcessedEvent, "PersistentEvent")).getId(lastProcessedEvent))) {
                throw new IllegalStateException("Incorrect order of event sequence. Correct order is from " + "the newest event to the lates one.");
              }
              // ADD events are expanded using the target's current snapshot, or a new one if none
              // exists. Snapshots created here are not stored in the map.
              if (EntityOperations.equals(AssociationSemantics.getToOne(next, "type"), EventTypeImpl.ADD.get())) {
                Entity target = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(next, "PersistentEvent")).getTarget(next);
                EntityPropertiesHistorySnapshot snapshot = MapSequence.fromMap(snapshots).get(target);
                if (snapshot == null) {
                  snapshot = new EntityPropertiesHistorySnapshot(target);
                }
                addEventMultiplyIterator = new AddEventMultiplyIterator(next, snapshot);
                unprocessedAddEvent = next;
                result = nextMultiplied();
              } else {
                result = processEvent(next);
              }
              // Clears the lookahead so the next hasNext call fetches a new persistent event.
              next = null;
            }
            // CustomField events lack project field, we will use it from associated issue
            if (((CustomFieldCategory) ServiceLocator.getBean("customFieldCategory")).match(result)) {
              result.setProject(actualProject);
            }
            return result;
          }

          public void remove() {
            throw new UnsupportedOperationException("You can not delete event from event sequence.");
          }

          // Turns one non-ADD event into an Event. Property changes are rolled back against the
          // target's snapshot, which is created on first use. Other events are wrapped as they
          // are.
          private SingleEvent processEvent(Entity pEvent) {
            SingleEvent result;
            if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "PersistentEvent")).isPropertyChange(pEvent)) {
              Entity target = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "PersistentEvent")).getTarget(pEvent);
              if (MapSequence.fromMap(snapshots).containsKey(target)) {
                result = MapSequence.fromMap(snapshots).get(target).rollback(pEvent);
              } else {
                EntityPropertiesHistorySnapshot snapshot = new EntityPropertiesHistorySnapshot(target);
                MapSequence.fromMap(snapshots).put(target, snapshot);
                result = snapshot.rollback(pEvent);
              }
            } else {
              result = new NonPropertyEvent(pEvent);
              // When going back past a project change, the project removed by that change is the
              // one the issue had before, so older events are tagged with it.
              if (((ProjectCategory) ServiceLocator.getBean("projectCategory")).match(result)) {
                actualProject = DnqUtils.<Entity>cast(QueryOperations.getFirst((((PersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "PersistentEvent")).getRemovedLinks(pEvent))), "Project");
              }
            }
            // Still refers to the event being processed, because next() clears next only after
            // this returns.
            lastProcessedEvent = next;
            return result;
          }
        };
      }
    };
  }

  /**
   * Reverses the newest-first list to oldest first. One list iterator is shared by every
   * MergeDirectIterator returned, so a second pass resumes where the first stopped.
   */
  public static Iterable<MergedEvents> merge(List<Event> events) {
    // events are ordered in a direction from the newest one to the latest one
    // we should consider events from latest one to the newest thus we are shifting them
    final Iterator<Event> issueEventDirectIterator = ListSequence.fromList(events).reversedList().iterator();
    return new Iterable<MergedEvents>() {
      public Iterator<MergedEvents> iterator() {
        return new MergeDirectIterator(issueEventDirectIterator);
      }
    };
  }

  /**
   * Unlike merge, each iterator() call runs the event query again and rebuilds the reversed list,
   * so the result can be iterated many times.
   */
  public static Iterable<MergedEvents> getMergedEventsWithMultipliedAddEvent(Entity thisIssue) {
    final Entity issue = thisIssue;
    return new Iterable<MergedEvents>() {
      public Iterator<MergedEvents> iterator() {
        // events are ordered in a direction from the newest one to the latest one
        // we should consider events from the latest one to the newest thus we are shifit them
        return new MergeDirectIterator(ListSequence.fromList(Sequence.fromIterable(EventMethods.getInMemoryEvents(issue)).toListSequence()).reversedList().iterator());
      }
    };
  }

  /**
   * Same as the overload above, but it uses the id window and author filter of the four-argument
   * getInMemoryEvents.
   */
  public static Iterable<MergedEvents> getMergedEventsWithMultipliedAddEvent(Entity thisIssue, long fromId, long toId, Entity author) {
    final Entity issue = thisIssue;
    return new Iterable<MergedEvents>() {
      public Iterator<MergedEvents> iterator() {
        // events are ordered in a direction from the newest one to the latest one
        // we should consider events from the latest one to the newest thus we are shifit them
        return new MergeDirectIterator(ListSequence.fromList(Sequence.fromIterable(EventMethods.getInMemoryEvents(issue, fromId, toId, author)).toListSequence()).reversedList().iterator());
      }
    };
  }

  /**
   * Yields the same issue entity up to max times, changing it in place between steps. First comes
   * the current state, then the state before each older group of modification events sharing one
   * timestamp. With max 3 you get the current issue, then the issue after undoing the newest
   * group, then after undoing the next.
   */
  public static Iterable<Entity> getHistoryIterable(final Entity thisIssueImpl, final int max) {
    final Entity issue = thisIssueImpl;
    return new Iterable<Entity>() {
      // Held by the Iterable rather than the iterator, so the initializer of every new iterator
      // resets them.
      private Iterator<Entity> eventIterator;
      private Entity currentEvent;

      public Iterator<Entity> iterator() {
        return new Iterator<Entity>() {
          private boolean firstAccess;
          private int issuesToYield;

          {
            // Only modification events are kept, which guarantees that every revert call below is
            // accepted.
            List<Entity> issueEvents = Sequence.fromIterable(EventMethods.getPersistentEvents(issue)).toListSequence();
            issueEvents = ListSequence.fromList(issueEvents).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                Entity myType = AssociationSemantics.getToOne(it, "type");
                return EntityOperations.equals(EventTypeImpl.MODIFY_LINK.get(), myType) || EntityOperations.equals(EventTypeImpl.MODIFY_PROPERTY.get(), myType);
              }
            }).toListSequence();
            eventIterator = Sequence.fromIterable(QueryOperations.reverse(issueEvents)).iterator();
            currentEvent = (eventIterator.hasNext() ? eventIterator.next() : null);
            firstAccess = true;
            issuesToYield = max;
          }

          public boolean hasNext() {
            // The first access yields the untouched issue even when it has no events. After that,
            // iteration continues while events remain and the max budget lasts.
            return (!(EntityOperations.equals(currentEvent, null)) || firstAccess) && issuesToYield > 0;
          }

          public Entity next() {
            if (firstAccess) {
              firstAccess = false;
              issuesToYield--;
              return issue;
            }
            Long timeStamp = (Long) PrimitiveAssociationSemantics.get(currentEvent, "timestamp", null);
            // Events whose timestamps match the first one of the group, compared through the
            // millisecond field, are undone together as one step.
            while (!(EntityOperations.equals(currentEvent, null)) && DateTimeOperations.compare(timeStamp, CompareType.EQ, (Long) PrimitiveAssociationSemantics.get(currentEvent, "timestamp", null), DateTimeFieldType.millisOfSecond())) {
              EventMethods.revert(currentEvent);
              currentEvent = (eventIterator.hasNext() ? eventIterator.next() : null);
            }
            // updated and updatedBy are rewound to the next remaining event's time and author.
            // When none remain, updated is cleared and updatedBy falls back to the reporter.
            if (!(EntityOperations.equals(currentEvent, null))) {
              PrimitiveAssociationSemantics.set(issue, "updated", (Long) PrimitiveAssociationSemantics.get(currentEvent, "timestamp", null));
              DirectedAssociationSemantics.setToOne(issue, "updatedBy", AssociationSemantics.getToOne(currentEvent, "author"));
            } else {
              PrimitiveAssociationSemantics.set(issue, "updated", null);
              DirectedAssociationSemantics.setToOne(issue, "updatedBy", AssociationSemantics.getToOne(issue, "reporter"));
            }
            issuesToYield--;
            return issue;
          }

          public void remove() {
            throw new UnsupportedOperationException("Cannot remove history element");
          }
        };
      }
    };
  }

  public static Iterable<Entity> getHistoryIterable(Entity thisIssueImpl) {
    // Integer.MAX_VALUE means no limit: every timestamp group is undone, plus the initial current
    // state.
    return EventMethods.getHistoryIterable(thisIssueImpl, Integer.MAX_VALUE);
  }

  /**
   * Builds eventId:type:authorId:timestamp:issueId:targetId:targetType:member [authorName], with
   * "null" for any part that is missing. The type code is LINK, PROP or ADD_, and any other
   * non-null type prints as REM_.
   */
  public static String toDebugString(Event event) {
    String nullStub = "null";
    String evId = event.getPersistentEvent().toIdString();
    Entity etype = event.getType();
    String tyId = (EntityOperations.equals(etype, null) ? nullStub : (objectsEqualAlt(etype, EventTypeImpl.MODIFY_LINK.get()) ? "LINK" : (EntityOperations.equals(etype, EventTypeImpl.MODIFY_PROPERTY.get()) ? "PROP" : (objectsEqual(etype, EventTypeImpl.ADD.get()) ? "ADD_" : "REM_"))));
    long time = event.getTimestamp();
    String member = event.getMemberName();
    String meId = (member == null ? nullStub : member);
    Entity author = event.getAuthor();
    String auId = (EntityOperations.equals(author, null) ? nullStub : author.toIdString());
    String auNm = (EntityOperations.equals(author, null) ? nullStub : ((String) PrimitiveAssociationSemantics.get(author, "fullName", String.class, null)));
    String taId;
    String taTy;
    // getTarget throws IllegalStateException when there is no target, and this is caught so the
    // debug string can still be built.
    try {
      Entity target = event.getTarget();
      taId = target.toIdString();
      taTy = target.getType();
    } catch (IllegalStateException ise) {
      taId = nullStub;
      taTy = nullStub;
    }
    Entity issue = EventMethods.getIssue(event);
    String isId = (EntityOperations.equals(issue, null) ? nullStub : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    String delim = ":";
    StringBuilder sb = new StringBuilder();
    sb.append(evId).append(delim);
    sb.append(tyId).append(delim);
    sb.append(auId).append(delim);
    sb.append(time).append(delim);
    sb.append(isId).append(delim);
    sb.append(taId).append(delim);
    sb.append(taTy).append(delim);
    sb.append(meId).append(" [");
    sb.append(auNm).append("]");
    return sb.toString();
  }

  public static String toDebugString(Entity thisPersistentEvent) {
    return EventMethods.toDebugString(new SingleEvent(thisPersistentEvent));
  }

  public static Iterable<Event> getRelatedCommentsEvents(MergedEvents thisMergedEvents) {
    // Picks visible events of the comment-text category with no old value, meaning text that was
    // set rather than edited. The category is matched by identity with the bean instance.
    final EventCategory commentTextCategory = (CommentTextCategory) ServiceLocator.getBean("commentTextCategory");
    return thisMergedEvents.getVisibleEvents(new _FunctionTypes._return_P1_E0<Boolean, Event>() {
      public Boolean invoke(Event e) {
        return e.getCategory() == commentTextCategory && e.getOldPropertyValue() == null;
      }
    });
  }

  /**
   * Null-safe equality: two nulls are equal, and a null is never equal to a non-null value.
   */
  private static boolean objectsEqual(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean objectsEqualAlt(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
