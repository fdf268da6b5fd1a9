/*
 * Matches issue events on the "summary" member and exposes them as property changes. The compat
 * form converts the old and new property values to strings through the shared helper in
 * RendererProvidingCategory.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.PropertyChange;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.PropertyEventAdapter;

public class SummaryCategory extends RendererProvidingCategory {
  private static final String MEMBER_NAME = "summary";

  @Override
  public EventNotificationAdapter createAdapter(Event e) {
    return new PropertyEventAdapter(e);
  }

  @Override
  protected String getEntityType() {
    return "Issue";
  }

  @Override
  public boolean match(Event e) {
    // Compared null-safely, and only after the inherited match has passed.
    return super.match(e) && nullSafeEquals4(e.getMemberName(), MEMBER_NAME);
  }

  @Override
  public Change marshall(Event e) {
    return new PropertyChange(e);
  }

  @Override
  public IssueField marshallCompat(final Event e) {
    // For example, a summary changed from "Crash" to "Crash on start" yields a field named after
    // the member, with ["Crash"] as the old list and ["Crash on start"] as the new one.
    return RendererProvidingCategory.marshallSimplePropChangeCompat(e);
  }

  private static boolean nullSafeEquals4(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
