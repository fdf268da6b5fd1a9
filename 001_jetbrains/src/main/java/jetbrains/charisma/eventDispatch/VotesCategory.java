/*
 * Matches issue events on the "votes" member and marshals them as a plain PropertyChange. The
 * adapter comes from AbstractEventCategory.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.PropertyChange;

public class VotesCategory extends AbstractEventCategory {
  private static final String MEMBER_NAME = "votes";

  @Override
  protected String getEntityType() {
    return "Issue";
  }

  @Override
  public boolean match(Event e) {
    // The member name is checked null-safely, and only after the inherited match has passed.
    return super.match(e) && nullSafeEquals6(e.getMemberName(), MEMBER_NAME);
  }

  @Override
  public Change marshall(Event e) {
    return new PropertyChange(e);
  }

  private static boolean nullSafeEquals6(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
