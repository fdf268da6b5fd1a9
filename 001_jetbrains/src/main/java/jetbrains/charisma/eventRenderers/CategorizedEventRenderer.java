/*
 * Base renderer tied to an optional category. guard accepts every event while no category is set,
 * and otherwise delegates to that category's match.
 */
package jetbrains.charisma.eventRenderers;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;

public abstract class CategorizedEventRenderer implements EventRenderer {
  private EventCategory myCategory;

  @Override
  public boolean guard(Event e) {
    // Both conditions call getCategory, so an override of getCategory changes what guard accepts.
    return this.getCategory() == null || this.getCategory().match(e);
  }

  public EventCategory getCategory() {
    return this.myCategory;
  }

  public void setCategory(EventCategory value) {
    this.myCategory = value;
  }
}
