/*
 * Holds a settable list of notification filters, stored and returned as given, so callers share
 * one list.
 */
package jetbrains.youtrack.notifications.jobs;

import java.util.List;

public class NotificationFilters {

  private List<NotificationFilter> myFilters;

  public List<NotificationFilter> getFilters() {
    return myFilters;
  }

  public void setFilters(List<NotificationFilter> value) {
    myFilters = value;
  }
}
