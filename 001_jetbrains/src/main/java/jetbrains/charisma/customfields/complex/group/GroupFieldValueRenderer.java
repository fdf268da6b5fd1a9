/*
 * Shows a user group as its name, with the localized all-users group name passed as the fallback,
 * and orders a collection of groups for display.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;

public class GroupFieldValueRenderer extends SortableValueRenderer<Entity> {
  public GroupFieldValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  protected String renderValue(Entity value, DetalizationLevel level) {
    return PrimitiveAssociationSemantics.get(value, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  protected Iterable<Entity> sort(Iterable<Entity> values) {
    // Sorts by running a query over the given values, ordered on the name property.
    return QueryOperations.query(values, "UserGroup", new SortByProperty(null, "name", true));
  }
}
