/*
 * Turns an event iterator into a sequence of MergedEvents packs. Consecutive events share a pack
 * while they have the same author and each one follows the pack's last event by at most the merge
 * idle time. The event that breaks a pack is held back and opens the next one.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jetbrains.youtrack.notifications.analyzer.EventMergingJobProcessor;

public class MergeDirectIterator implements Iterator<MergedEvents> {

  /**
   * Look-ahead slot that holds the event which ended the previous pack. hasNext checks it as well
   * as the source.
   */
  private Event firstInMergeEvent = null;
  private final Iterator<Event> directIt;
  private long idleTime;

  public MergeDirectIterator(Iterator<Event> directIterator) {
    directIt = directIterator;
    idleTime = EventMergingJobProcessor.getTimeToWaitBeforeMerge();
  }

  public boolean hasNext() {
    return firstInMergeEvent != null || directIt.hasNext();
  }

  public MergedEvents next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    if (firstInMergeEvent == null) {
      firstInMergeEvent = directIt.next();
    }
    MergedEvents pack = new MergedEvents(firstInMergeEvent.getAuthor());
    pack.add(firstInMergeEvent);
    firstInMergeEvent = null;
    while (directIt.hasNext()) {
      Event nextEvent = directIt.next();
      // Splits on an author change or a gap over idleTime. For example, with idleTime 1000, author
      // A's events at 0, 500 and 1600 give the packs [0, 500] and [1600].
      if (nullSafeNotEquals(nextEvent.getAuthor(), pack.getAuthor()) || (nextEvent.getTimestamp() - (Long) PrimitiveAssociationSemantics.get(pack.getLastEvent(), "timestamp", null) > idleTime)) {
        firstInMergeEvent = nextEvent;
        return pack;
      }
      pack.add(nextEvent);
    }
    return pack;
  }

  public void remove() {
    throw new UnsupportedOperationException("You can not remove event from event sequence.");
  }


  private static boolean nullSafeNotEquals(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

}
