/*
 * Holds a settable sequence of NotificationFilter values, which stays null until setFilters is
 * called.
 */
package jetbrains.youtrack.notifications.analyzer;

public class NotificationFilters {
  private Iterable<NotificationFilter> myFilters;

  public NotificationFilters() {
  }

  public Iterable<NotificationFilter> getFilters() {
    return myFilters;
  }

  public void setFilters(Iterable<NotificationFilter> myFilters) {
    this.myFilters = myFilters;
  }
}
