/*
 * Exposes a link change event with the role it was made under and the issues the event removed and
 * added, bound to the issue-update rule type.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;

/**
 * Issues linked to or unlinked from an issue under one link role.
 */
public class LinksEventAdapter extends EventNotificationAdapter {
  /**
   * The role is supplied by the caller, not read from the event.
   */
  private final String role;

  public LinksEventAdapter(Event event, String role) {
    super(event, RuleType.NOTIFY_ON_ISSUE_UPDATE);
    this.role = role;
  }

  public String getRole() {
    return role;
  }

  public Iterable<Entity> getRemovedValues() {
    return event.getRemovedLinks();
  }

  public Iterable<Entity> getAddedValues() {
    return event.getAddedLinks();
  }
}
