/*
 * Converts a custom field prototype from a single-value type to a multi-value type, refusing when
 * an Agile board depends on the field. assertCanConvert first runs the base checks, then looks for
 * a board that uses the prototype as its column (state) field, then for swimlane settings that use
 * it. Either match throws a LocalizedLogicException naming that board. unsafeConvert hands the
 * actual type change to the prototype's persistent implementation, using the target type from
 * getTo().
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;

public class SingleToMultiTypeConverter extends CustomFieldConverter {
  @Override
  protected Entity unsafeConvert(final Entity prototype) {
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).changeType(getTo(), prototype);
    // The prototype is changed in place, and the same entity is returned.
    return prototype;
  }

  @Override
  protected void assertCanConvert(final Entity prototype) {
    super.assertCanConvert(prototype);
    // Takes the first Agile entity whose statePrototype link points at this prototype; the field
    // backs that board's columns.
    Entity agile = QueryOperations.getFirst(QueryOperations.query(null, "Agile", new LinkEqual("statePrototype", prototype)));
    // A null result means no board uses the field for columns.
    if (!(EntityOperations.equals(agile, null))) {
      throw new LocalizedLogicException(new LocalizationObject("SingleToMultiTypeConverter.Can_t_change_type_for_this_field_as_it_is_used_for_columns_in_Agile_board_{0}", new Object[]{PrimitiveAssociationSemantics.get(agile, "name", String.class, null)}));
    }
    // Loads every SwimlaneSettings entity and filters in memory for one whose used field is this
    // prototype. The owning board is read through its "parent" link.
    agile = AssociationSemantics.getToOne(QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("SwimlaneSettings")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(it, "SwimlaneSettings")).getUsedField(it), prototype);
      }
    })), "parent");
    if (!(EntityOperations.equals(agile, null))) {
      throw new LocalizedLogicException(new LocalizationObject("SingleToMultiTypeConverter.Can_t_change_type_for_this_field_as_it_is_used_for_swimlines_in_Agile_board_{0}", new Object[]{PrimitiveAssociationSemantics.get(agile, "name", String.class, null)}));
    }
  }
}
