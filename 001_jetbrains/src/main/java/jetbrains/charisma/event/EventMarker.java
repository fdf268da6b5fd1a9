/*
 * Keeps a per-thread stack of active markers: add pushes this marker, remove takes it out wherever
 * it sits, and getCurrent peeks at the top.
 */
package jetbrains.charisma.event;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tags the events the current thread creates between add() and remove() with this marker's id,
 * so that listeners can tell, for instance, silently applied changes from user changes. Markers
 * nest; the innermost one wins.
 */
public class EventMarker {
  private static final ThreadLocal<Deque<EventMarker>> ACTIVE = new ThreadLocal<Deque<EventMarker>>() {
    protected Deque<EventMarker> initialValue() {
      return new ArrayDeque<EventMarker>();
    }
  };
  /**
   * Stored with each tagged event as a byte; it stays 0 until setId is called.
   */
  private byte id;

  public EventMarker() {
  }

  public void add() {
    ACTIVE.get().push(this);
  }

  public void remove() {
    // Removes only the first equal occurrence, so a marker added twice needs two removes.
    ACTIVE.get().remove(this);
  }

  public byte getId() {
    return id;
  }

  public void setId(byte id) {
    this.id = id;
  }

  /**
   * The innermost marker of the current thread, or null.
   */
  public static EventMarker getCurrent() {
    return ACTIVE.get().peek();
  }
}
