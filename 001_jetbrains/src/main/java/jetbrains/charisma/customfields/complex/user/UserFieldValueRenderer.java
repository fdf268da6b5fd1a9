/*
 * Turns a user entity into display text and orders users for sortable rendering. At the FULL
 * detail level it shows the full name and falls back to the login when the full name is null or
 * empty. Every other level shows the login. Sorting is done by a store query on the login
 * property.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserFieldValueRenderer extends SortableValueRenderer<Entity> {

  public UserFieldValueRenderer(final String nullValueText) {
    super(nullValueText);
  }

  @Override
  protected String renderValue(final Entity value, final DetalizationLevel level) {
    switch (level) {
      case FULL: {
        // The full name is read once for this check and read again for the return value.
        final boolean noFullName = isEmpty((String) PrimitiveAssociationSemantics.get(value, "fullName", String.class, null));
        return noFullName ?
            (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>") :
            (String) PrimitiveAssociationSemantics.get(value, "fullName", String.class, null);
      }

      default: {
        return (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>");
      }
    }
  }

  @Override
  protected Iterable<Entity> sort(Iterable<Entity> values) {
    // Ascending by login, so for example "alice" comes before "bob" whatever their full names are.
    return QueryOperations.query(values, "User", new SortByProperty(null, "login", true));
  }

  public static boolean isEmpty(final String value) {
    // Null and "" count as empty, but a whitespace-only name does not, so it would be rendered as
    // is.
    return value == null || value.length() == 0;
  }
}
