/*
 * Base for the event wrappers handed to notification templates: it holds the event and the
 * watch-rule type that each subclass fixes in its constructor. Both are final, so an adapter never
 * changes after it is built.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.smartui.watchFolder.RuleType;

/**
 * One event as notification templates see it, with the kind of watch rule it triggers.
 */
public abstract class EventNotificationAdapter {
  /**
   * Protected so subclasses can read the target and cast it to their own type.
   */
  protected final Event event;
  private final RuleType triggeredRuleType;

  protected EventNotificationAdapter(Event event, RuleType triggeredRuleType) {
    this.event = event;
    this.triggeredRuleType = triggeredRuleType;
  }

  public Event getEvent() {
    return event;
  }

  public RuleType getTriggeredRuleType() {
    return triggeredRuleType;
  }

  /**
   * Delegated to the event on every call; nothing is cached here.
   */
  public EventCategory getAdaptedEventCategory() {
    return event.getCategory();
  }
}
