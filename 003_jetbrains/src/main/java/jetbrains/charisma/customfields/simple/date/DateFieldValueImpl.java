/*
 * Stores and shows the date value of a custom field as an entity. The static constructor either
 * fills the entity it is given or creates a new "DateFieldValue" entity. It runs the base
 * FieldValueImpl setup on that entity and then writes the Long date to its "date" property.
 * getPresentation reads the property back and prints it as a short date in the JVM default time
 * zone.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.FieldValueImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class DateFieldValueImpl extends FieldValueImpl {
  public DateFieldValueImpl() {
  }

  @Override
  public void run() {
    // Registers this object as the implementation for the "DateFieldValue" type name, so DnqUtils
    // lookups by that name return it.
    DnqUtils.setPersistentClassInstance("DateFieldValue", this);
  }

  public String getPresentation(Entity fieldValue) {
    return DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(fieldValue, "date", null), DateTimeZone.getDefault()), DateTimeFormat.shortDate(), null);
  }

  public static Entity constructor(Long date, Entity newObj) {
    Entity answer = newObj;
    // A null newObj means no entity was supplied, so a fresh one is created in the current
    // transient session.
    if (EntityOperations.equals(newObj, null)) {
      answer = DnqUtils.getCurrentTransientSession().newEntity("DateFieldValue");
    }
    // The base setup runs on answer before the date is written.
    FieldValueImpl.constructor(answer);
    PrimitiveAssociationSemantics.set(answer, "date", date);
    return answer;
  }
}
