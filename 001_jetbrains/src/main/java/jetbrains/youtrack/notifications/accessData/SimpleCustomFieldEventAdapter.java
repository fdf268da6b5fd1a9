/*
 * Pairs a change event with the custom field prototype it concerns. The prototype supplies the
 * field's name, and subclasses override only how old and new values are read.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;

/**
 * A change of a custom field holding a plain value (string, number, date): the field and its old
 * and new value.
 */
public class SimpleCustomFieldEventAdapter extends EventNotificationAdapter {
  protected final Entity prototype;

  public SimpleCustomFieldEventAdapter(Event event, Entity prototype) {
    super(event, RuleType.NOTIFY_ON_ISSUE_UPDATE);
    this.prototype = prototype;
  }

  public Entity getPrototype() {
    return prototype;
  }

  public String getName() {
    // The name is read from the prototype's "name" property on each call;
    // IssueChangeAdapter.hasEvent matches custom field events by it.
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  public Object getOldValue() {
    return event.getOldPropertyValue();
  }

  public Object getNewValue() {
    return event.getNewPropertyValue();
  }
}
