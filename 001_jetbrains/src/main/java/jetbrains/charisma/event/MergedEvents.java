/*
 * Keeps events in the order they were added, which MergeReverseIterator makes oldest first, so
 * first, last and updated refer to the oldest and newest events. Proxies are built once per event
 * through its category and cached until the next add. Visibility is computed again on each call
 * from the cached proxies; isVisible is true when at least one proxy is visible and passes the
 * optional filter.
 */
package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Consecutive events by one author, shown as one change. Each event is seen through the proxy its
 * category makes, which hides what the current viewer may not see.
 */
public class MergedEvents {
  private final Entity author;
  private final List<Event> events = new ArrayList<Event>();
  /**
   * Null until getProxyEvents runs; add resets it so that the new event also gets a proxy.
   */
  private List<Event> proxyEvents;

  public MergedEvents(Entity author) {
    this.author = author;
  }

  public void add(Event event) {
    events.add(event);
    proxyEvents = null;
  }

  public Entity getAuthor() {
    return author;
  }

  /**
   * The stored event the pack starts with.
   */
  public Entity getFirstEvent() {
    return (events.isEmpty() ? null : events.get(0).getPersistentEvent());
  }

  /**
   * The stored event the pack ends with.
   */
  public Entity getLastEvent() {
    return (events.isEmpty() ? null : events.get(events.size() - 1).getPersistentEvent());
  }

  /**
   * Time of the last event.
   */
  public long getUpdated() {
    // An empty pack reports 0. The last event's timestamp is unboxed to long, so it must not be
    // null.
    return (events.isEmpty() ? 0L : events.get(events.size() - 1).getTimestamp());
  }

  /**
   * The issue the events are about.
   */
  public Entity getIssue() {
    // Returns the issue of the first event, oldest first, that EventMethods can tie to one; null
    // when none can.
    for (Event event : events) {
      Entity issue = EventMethods.getIssue(event);
      if (issue != null) {
        return issue;
      }
    }
    return null;
  }

  /**
   * The events as they are, with nothing hidden.
   */
  public Iterable<Event> getUnsafeEvents() {
    return events;
  }

  public List<Event> getProxyEvents() {
    if (proxyEvents == null) {
      List<Event> result = new ArrayList<Event>();
      for (Event event : events) {
        result.add(event.getCategory().createProxyEvent(event));
      }
      proxyEvents = result;
    }
    return proxyEvents;
  }

  public Iterable<Event> getVisibleEvents() {
    List<Event> result = new ArrayList<Event>();
    for (Event event : getProxyEvents()) {
      if (event.isVisible()) {
        result.add(event);
      }
    }
    return result;
  }

  public Iterable<Event> getVisibleEvents(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter) {
    List<Event> result = new ArrayList<Event>();
    for (Event event : getVisibleEvents()) {
      if (filter.invoke(event)) {
        result.add(event);
      }
    }
    return result;
  }

  public boolean isVisible() {
    // Builds the full visible list only to test whether it has one element.
    return getVisibleEvents().iterator().hasNext();
  }

  public boolean isVisible(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter) {
    return getVisibleEvents(filter).iterator().hasNext();
  }
}
