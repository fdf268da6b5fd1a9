/*
 * Orders and names user entities for display, with the current user set apart: sort orders users
 * by fullName and moves the current user to the front when present, and name returns "You" for the
 * current user and the fullName property for anyone else.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;

public class UserPresentation {

  /**
   * Only static helpers, so no instances are created.
   */
  private UserPresentation() {
  }

  public static Iterable<Entity> sort(Iterable<Entity> users) {
    Iterable<Entity> result = QueryOperations.query(users, "User", new SortByProperty(null, "fullName", true));
    // the current user, if present, goes first
    if (QueryOperations.contains(users, CurrentUserResidence.getResident())) {
      // concat puts the current user ahead of the sorted users, and distinct removes that user's
      // second entry from the sorted part.
      result = QueryOperations.distinct(QueryOperations.concat(QueryOperations.singleton(CurrentUserResidence.getResident()), result));
    }
    return result;
  }

  public static String name(Entity user) {
    String name;
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      name = "You";
    } else {
      // The fullName property is read as a String, with null passed as the fallback argument.
      name = PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    }
    return name;
  }
}
