/*
 * Resolves a name to a saved query that belongs to the current user. It returns null when the name
 * is null or no current user is set, and otherwise the first of that user's saved queries whose
 * name property equals the string, or null when none does.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SavedQueryReferenceResolver implements EnumReferenceResolver<Entity> {

  public String getTypeName() {
    return "SavedQuery";
  }

  public Entity resolve(String enumReference) {
    if (enumReference == null) {
      return null;
    }
    Entity currentUser = CurrentUserResidence.getResident();
    if (EntityOperations.<Entity>equals(currentUser, null)) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.<Entity>query(SavedQueryImpl.getSavedQueries(currentUser), "SavedQuery", new PropertyEqual("name", enumReference)));
  }
}
