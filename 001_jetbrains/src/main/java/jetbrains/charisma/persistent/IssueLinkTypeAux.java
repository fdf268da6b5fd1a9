/*
 * Sets up the built-in issue link prototypes and caches the Duplicate and Subtask ones. init()
 * must run before getDuplicate, getSubtask or getLinkPrototypesExceptDuplicate, because the cached
 * fields stay null until createIssueLinkTypeIfNotExists fills them.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

public class IssueLinkTypeAux {
  public static final String SUBTASK = "Subtask";
  public static final String DUPLICATE = "Duplicate";

  private Entity duplicate;
  private Entity subtask;

  public void init() {
    createIssueLinkTypeIfNotExists();
  }

  public Entity getDuplicate() {
    return duplicate;
  }

  public Entity getSubtask() {
    return subtask;
  }

  /**
   * All prototypes minus the cached Duplicate one, so it depends on init() having filled that
   * field.
   */
  public Iterable<Entity> getLinkPrototypesExceptDuplicate() {
    return QueryOperations.exclude(QueryOperations.<Entity>queryGetAll("IssueLinkPrototype"), QueryOperations.<Entity>singleton(getDuplicate()));
  }

  /**
   * Relates and Depend are created only when no prototype exists at all. Duplicate and Subtask are
   * looked up by name, or created, on every call and then cached.
   */
  public void createIssueLinkTypeIfNotExists() {
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
      getIssueLinkPrototype("Relates", "relates to", "", false, false);
      getIssueLinkPrototype("Depend", "is required for", "depends on", true, false);
    }
    duplicate = getIssueLinkPrototype("Duplicate", "is duplicated by", "duplicates", true, true);
    subtask = getIssueLinkPrototype("Subtask", "parent for", "subtask of", true, true);
  }

  /**
   * Appends a counter until no prototype uses the name in either direction. For example, if
   * "parent for" is taken it tries "parent for0", then "parent for1", and so on.
   */
  private static String getUniqueLinkName(String initialName) {

    int counter = 0;
    String currentName = initialName;

    while (!QueryOperations.isEmpty(QueryOperations.query(null, "IssueLinkPrototype", new Or(new PropertyEqual("sourceToTarget", currentName), new PropertyEqual("targetToSource", currentName))))) {
      currentName = initialName + counter;
      counter++;
    }

    return currentName;
  }

  /**
   * Returns an existing prototype with this name as found, leaving its fields untouched. Only a
   * newly created prototype gets the given values, and its two direction labels are made unique
   * first.
   */
  public static Entity getIssueLinkPrototype(String name, String outwardName, String inwardName, boolean directed, boolean aggregation) {
    Entity result = IssueLinkPrototypeImpl.find(name);
    if (EntityOperations.equals(result, null)) {
      outwardName = getUniqueLinkName(outwardName);
      inwardName = getUniqueLinkName(inwardName);

      result = IssueLinkPrototypeImpl.constructor();
      PrimitiveAssociationSemantics.set(result, "name", name, String.class);
      PrimitiveAssociationSemantics.set(result, "sourceToTarget", outwardName, String.class);
      PrimitiveAssociationSemantics.set(result, "targetToSource", inwardName, String.class);
      PrimitiveAssociationSemantics.set(result, "directed", directed, Boolean.class);
      PrimitiveAssociationSemantics.set(result, "aggregation", aggregation, Boolean.class);
    }
    return result;
  }
}
