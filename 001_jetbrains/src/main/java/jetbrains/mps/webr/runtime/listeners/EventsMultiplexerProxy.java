/*
 * Thin bean that forwards listener registration to EventsMultiplexer.getInstance(); the instance
 * is looked up on every call, so none is held.
 */
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

/**
 * Bean "eventsMultiplexerProxy": registers entity listeners by entity type with the events
 * multiplexer current at the time of the call.
 */
public class EventsMultiplexerProxy {
  public void addListener(String entityType, IEntityListener listener) {
    EventsMultiplexer.getInstance().addListener(entityType, listener);
  }

  public void removeListener(String entityType, IEntityListener listener) {
    // Must be given the same entity type and listener that were passed to addListener.
    EventsMultiplexer.getInstance().removeListener(entityType, listener);
  }
}
