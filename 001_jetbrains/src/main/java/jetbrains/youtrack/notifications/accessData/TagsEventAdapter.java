/*
 * Exposes the tags removed and added by one event.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;

/**
 * Tags put on or taken off an issue; untagging triggers the untag rules, tagging the tag rules.
 */
public class TagsEventAdapter extends EventNotificationAdapter {
  public TagsEventAdapter(Event event) {
    // The rule type is chosen while constructing: any added tag makes it a tag event, and only
    // pure removals make it an untag event, so an event that both adds and removes counts as
    // tagging.
    super(event, (event.getAddedLinks().iterator().hasNext() ? RuleType.NOTIFY_ON_TAG : RuleType.NOTIFY_ON_UNTAG));
  }

  public Iterable<Entity> getRemovedValues() {
    return event.getRemovedLinks();
  }

  public Iterable<Entity> getAddedValues() {
    return event.getAddedLinks();
  }
}
