/*
 * Holds one event read ahead. When next meets an older event that cannot join the current pack, it
 * keeps that event in lookahead, and the following call starts with it. Each pack is collected
 * newest first and reversed into the MergedEvents at the end.
 */
package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.youtrack.notifications.analyzer.EventMergingJobProcessor;

/**
 * Groups events given from the newest to the oldest into MergedEvents, newest pack first. Like
 * MergeDirectIterator, consecutive events by one author join while the gap between neighbours is
 * at most the merge idle time; each pack holds its events oldest first.
 */
public class MergeReverseIterator implements Iterator<MergedEvents> {
  private final Iterator<Event> reverseIt;
  private final long idleTime;
  private Event lookahead;

  public MergeReverseIterator(Iterator<Event> reverseIterator) {
    this.reverseIt = reverseIterator;
    this.idleTime = EventMergingJobProcessor.getTimeToWaitBeforeMerge();
  }

  public boolean hasNext() {
    return lookahead != null || reverseIt.hasNext();
  }

  public MergedEvents next() {
    if (!(hasNext())) {
      throw new NoSuchElementException();
    }
    Event first = (lookahead != null ? lookahead : reverseIt.next());
    lookahead = null;
    List<Event> pack = new ArrayList<Event>();
    pack.add(first);
    Event newer = first;
    while (reverseIt.hasNext()) {
      Event older = reverseIt.next();
      // The author is compared with the pack's first event, and null matches only null. The time
      // gap is checked between neighbours, so a chain of short gaps can span more than idleTime.
      // Example with idleTime 60000: events by one author at 200000, 150000 and 100000 form one
      // pack.
      boolean sameAuthor = (older.getAuthor() == null ? first.getAuthor() == null : older.getAuthor().equals(first.getAuthor()));
      if (!(sameAuthor) || newer.getTimestamp() - older.getTimestamp() > idleTime) {
        lookahead = older;
        break;
      }
      pack.add(older);
      newer = older;
    }
    MergedEvents result = new MergedEvents(first.getAuthor());
    for (int i = pack.size() - 1; i >= 0; i--) {
      result.add(pack.get(i));
    }
    return result;
  }

  public void remove() {
    throw new UnsupportedOperationException("You can not remove event from event sequence.");
  }
}
