/*
 * Binds a vote change to the vote rule type and exposes the voters the event removed and added as
 * its link lists.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;

/**
 * Votes given to or taken from an issue.
 */
public class VotersEventAdapter extends EventNotificationAdapter {
  public VotersEventAdapter(Event event) {
    super(event, RuleType.NOTIFY_ON_VOTE);
  }

  public Iterable<Entity> getRemovedValues() {
    return event.getRemovedLinks();
  }

  public Iterable<Entity> getAddedValues() {
    return event.getAddedLinks();
  }
}
