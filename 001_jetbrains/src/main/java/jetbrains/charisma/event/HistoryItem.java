/*
 * An immutable record that a PriorityQueue hands out oldest first, because compareTo looks only at
 * the timestamp; items with equal times come out in no fixed order.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;

/**
 * One step of an entity's old history: its version before and after the step (either may be null
 * for a creation or a removal), who made it and when. Items order by time.
 */
public class HistoryItem implements Comparable<HistoryItem> {
  private final long timestamp;
  private final Entity versionBefore;
  private final Entity versionAfter;
  private final Entity author;

  public HistoryItem(Long timestamp, Entity versionBefore, Entity versionAfter, Entity author) {
    // A missing timestamp becomes 0, so such items sort before every dated one.
    this.timestamp = (timestamp == null ? 0L : timestamp);
    this.versionBefore = versionBefore;
    this.versionAfter = versionAfter;
    this.author = author;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Entity getVersionBefore() {
    return versionBefore;
  }

  public Entity getVersionAfter() {
    return versionAfter;
  }

  public Entity getAuthor() {
    return author;
  }

  public int compareTo(HistoryItem other) {
    // Compares explicitly rather than subtracting, since a difference of longs cast to int could
    // overflow.
    return (timestamp < other.timestamp ? -1 : (timestamp == other.timestamp ? 0 : 1));
  }
}
