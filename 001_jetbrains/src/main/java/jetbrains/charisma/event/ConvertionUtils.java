/*
 * Picks the issues that have at least one stored event passing a filter. It then reloads all
 * in-memory events of those issues and keeps the ones that pass the same filter. Issues appear in
 * the order of their first matching stored event. Issues left with no events are dropped.
 */
package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Reads stored events as in-memory events grouped by their issue, each group from the newest event
 * to the oldest, ready to be merged.
 */
public class ConvertionUtils {
  private ConvertionUtils() {
  }

  /**
   * Events whose time lies between from and till (either may be null for no bound).
   */
  public static Map<Entity, List<Event>> convertInMemory(final Long from, final Long till) {
    return convert(new Filter() {
      public boolean accept(Entity persistentEvent, Event event) {
        Long timestamp = event.getTimestamp();
        // Both bounds are inclusive. An event without a timestamp never matches.
        return timestamp != null && (from == null || timestamp >= from) && (till == null || timestamp <= till);
      }
    }, 0);
  }

  /**
   * Events with ids from fromId on.
   */
  public static Map<Entity, List<Event>> getIssuedEvents(final long fromId) {
    return convert(new Filter() {
      public boolean accept(Entity persistentEvent, Event event) {
        return event.getId() >= fromId;
      }
    }, fromId);
  }

  private interface Filter {
    boolean accept(Entity persistentEvent, Event event);
  }

  private static Map<Entity, List<Event>> convert(Filter filter, long fromId) {
    // Used as an ordered set: each issue is kept once, in first-seen order.
    Map<Entity, Boolean> issues = new LinkedHashMap<Entity, Boolean>();
    for (Entity persistentEvent : QueryOperations.queryGetAll("PersistentEvent")) {
      // A cheap id check that runs before a SingleEvent is created for the filter.
      if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(persistentEvent, "PersistentEvent")).getId(persistentEvent) < fromId) {
        continue;
      }
      Entity issue = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(persistentEvent, "PersistentEvent")).getIssue(persistentEvent);
      // Events without an issue are never included.
      if (issue != null && filter.accept(persistentEvent, new SingleEvent(persistentEvent))) {
        issues.put(issue, Boolean.TRUE);
      }
    }
    Map<Entity, List<Event>> result = new LinkedHashMap<Entity, List<Event>>();
    for (Entity issue : issues.keySet()) {
      List<Event> events = new ArrayList<Event>();
      // The issue's full in-memory list can hold events the first pass did not select, so the
      // filter is applied again here.
      for (Event event : EventMethods.getInMemoryEvents(issue)) {
        if (filter.accept(event.getPersistentEvent(), event)) {
          events.add(event);
        }
      }
      if (!(events.isEmpty())) {
        result.put(issue, events);
      }
    }
    return result;
  }
}
