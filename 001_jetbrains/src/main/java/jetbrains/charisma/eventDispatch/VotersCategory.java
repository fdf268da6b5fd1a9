/*
 * Matches issue events on the "voters" member and supplies a voters adapter. Marshalling and
 * rendering are not defined here, so they come from AbstractEventCategory.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.VotersEventAdapter;

public class VotersCategory extends AbstractEventCategory {
  private static final String MEMBER_NAME = "voters";

  @Override
  public EventNotificationAdapter createAdapter(Event e) {
    return new VotersEventAdapter(e);
  }

  @Override
  protected String getEntityType() {
    return "Issue";
  }

  @Override
  public boolean match(Event e) {
    // The member name is checked only after the inherited match has passed.
    return super.match(e) && nullSafeEquals(e.getMemberName(), MEMBER_NAME);
  }

  /**
   * Two nulls compare equal, and otherwise equals decides.
   */
  private static boolean nullSafeEquals(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
