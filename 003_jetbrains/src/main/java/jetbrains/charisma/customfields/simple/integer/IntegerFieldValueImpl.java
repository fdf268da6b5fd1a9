/*
 * Stores a whole number as a custom field value entity. run registers this instance as the handler
 * for the IntegerFieldValue entity type. constructor sets up an entity and saves the number under
 * "value", and getPresentation reads that number back as text.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.FieldValueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IntegerFieldValueImpl extends FieldValueImpl {

  public void run() {
    DnqUtils.setPersistentClassInstance("IntegerFieldValue", this);
  }

  @Override
  public String getPresentation(Entity projectCustomField) {
    return String.valueOf(PrimitiveAssociationSemantics.<Integer>get(projectCustomField, "value", Integer.class, null));
  }

  public static Entity constructor(final int value, final Entity issue) {
    Entity thiz;

    // With no issue a new transient IntegerFieldValue entity is created; otherwise the given
    // entity itself becomes the value. In both cases the base constructor runs before "value" is
    // written.
    if (EntityOperations.equals(issue, null)) {
      thiz = DnqUtils.getCurrentTransientSession().<Entity>newEntity("IntegerFieldValue");
    } else {
      thiz = issue;
    }

    FieldValueImpl.constructor(thiz);

    PrimitiveAssociationSemantics.set(thiz, "value", value, Integer.class);

    return thiz;
  }
}
