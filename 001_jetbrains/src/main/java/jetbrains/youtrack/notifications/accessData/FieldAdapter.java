/*
 * Immutable view of one custom field for notification templates: a field prototype, a value and
 * its presentation text, all fixed at construction. Only the name is read from the prototype, on
 * each call.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

/**
 * One custom field of an issue as notification templates see it: its name, value and the value's
 * presentation.
 */
public class FieldAdapter {
  /**
   * The prototype entity whose "name" property getName reads.
   */
  private final Entity prototype;
  private final Object value;
  private final String presentation;

  public FieldAdapter(Entity prototype, Object value, String presentation) {
    this.prototype = prototype;
    this.value = value;
    this.presentation = presentation;
  }

  public String getName() {
    // Read from the prototype on every call, with null as the fallback.
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  public Object getValue() {
    return value;
  }

  public String getPresentation() {
    return presentation;
  }
}
