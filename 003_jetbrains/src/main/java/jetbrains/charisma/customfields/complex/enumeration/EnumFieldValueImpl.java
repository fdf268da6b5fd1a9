/*
 * Persistent behaviour for enum field values. The instance registered under "EnumFieldValue"
 * checks before flush that each value links to a field. It shows a value through the "EnumField"
 * instance of that field, and it builds new values.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.FieldValueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldValueImpl extends FieldValueImpl {

  @Override
  public void run() {

    DnqUtils.setPersistentClassInstance("EnumFieldValue", this);
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {

    if ((EntityOperations.equals(AssociationSemantics.getToOne(entity, "field"), null))) {
      throw new RuntimeException("Link to field can't be null!");
    }
  }

  @Override
  public String getPresentation(final Entity entity) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "EnumField")).getPresentation(AssociationSemantics.getToOne(entity, "field"));
  }

  public static Entity constructor(final Entity field, Entity entity) {

    // A null entity means a new "EnumFieldValue" is created in the current transient session;
    // otherwise the given entity is set up in place. Either way, the base constructor and the
    // field link apply to the returned entity.
    entity = (EntityOperations.equals(entity, null) ? DnqUtils.getCurrentTransientSession().newEntity("EnumFieldValue") : entity);

    FieldValueImpl.constructor(entity);

    DirectedAssociationSemantics.setToOne(entity, "field", field);
    return entity;
  }

}
