package jetbrains.charisma.eventRenderers;

import jetbrains.charisma.event.Event;

/**
 * Renders one event as an html fragment of the change history.
 */
public interface EventRenderer {
  boolean guard(Event e);

  String render(Event e);
}
