/*
 * A named workflow event whose identity is its name alone. Two events with the same name are
 * equal, hash the same and print as that name. Four constants name the built-in events.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class Event {

  private String myName;

  /**
   * Leaves the name null, so a subclass must call setName before hashing, comparing or printing.
   */
  protected Event() {
  }

  public Event(String name) {
    // A null or zero-length name is refused with a localized message from the "localizer" bean.
    if (name != null && name.length() != 0) {
      setName(name);
    } else {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Event.An_event_can_not_have_empty_or_null_name", new Object[0]));
    }
  }

  public int hashCode() {
    return getName().hashCode();
  }

  public boolean equals(Object object) {
    if (null == object || !(object instanceof Event)) {
      return false;
    }
    return getName().equals(((Event) object).getName());
  }

  public String toString() {
    return getName();
  }


  public static final Event BEFORE_FLUSH = new Event("__before_flush__");
  public static final Event TO_INITIAL = new Event("__to_initial__");
  public static final Event PLAN_TIME_EVENTS = new Event("__plan_time_events__");
  public static final Event CRON = new Event("__cron__");


  public String getName() {
    return myName;
  }

  protected void setName(String value) {
    myName = value;
  }

}
