/*
 * Implements role entities of type "BaseRole". Each method takes the role entity as an argument
 * and reads its "permissions" to-many link. run() registers this instance with DnqUtils, and the
 * static constructor later looks that instance up to create new entities, so run() must be called
 * first. Adding and removing permissions is left to a subtype's class.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.GenericSort;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseRoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseRole";
  private static final String PRINCIPAL_TAKE_MESSAGE = "Can't remove permission, that you haven't: ";
  private static final String PRINCIPAL_DELETE_MESSAGE = "Can't delete role with more permissions, than you have: ";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Returns every IPermission entity that is not already linked to the role, so a role with no
   * permissions gets all of them.
   */
  public Iterable<Entity> getPossiblePermissionsToAdd(Entity entity) {
    return QueryOperations.exclude(QueryOperations.queryGetAll("IPermission"), AssociationSemantics.getToMany(entity, "permissions"));
  }

  public boolean hasPermission(Entity p, Entity entity) {
    return QueryOperations.contains(AssociationSemantics.getToMany(entity, "permissions"), p);
  }

  /**
   * Works as an abstract method. A null role throws NullPointerException, and any other role
   * throws UnsupportedOperationException, so a subtype class has to override it.
   */
  public void addPermission(Entity permission, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Follows the same abstract contract as addPermission.
   */
  public void removePermission(Entity permission, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Puts one line per permission entity type, separates lines with "<br/>" and joins the names on
   * a line with ", ". For example, types A, A, B with humanized names x, y, z give "x, y<br/>z".
   * No permissions give "".
   */
  public String getPermissionsAsString(Entity entity) {
    StringBuilder builder = new StringBuilder();
    // lpc holds the type of the current output line and stays null until the first permission is
    // read.
    String lpc = null;
    boolean firstPermissionInLine = true;
    Iterable<Entity> permissions = AssociationSemantics.getToMany(entity, "permissions");
    // The inner query sorts by the operation's display name, and the outer query then sorts by
    // entity type, so each type's permissions come together, as the line breaking below needs.
    for (Entity permission : (Iterable<Entity>) Sequence.fromIterable(QueryOperations.query(QueryOperations.query(permissions, "IPermission", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(((IPermissionIFace) DnqUtils.getPersistentClassInstance(it, "IPermission")).getOperation(it), "IOperation").getDisplayName(((IPermissionIFace) DnqUtils.getPersistentClassInstance(it, "IPermission")).getOperation(it));
      }
    }), true)), "IPermission", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return it.getType();
      }
    }), true)))) {
      // A change of type closes the current line. The first permission skips this branch because
      // lpc is still null.
      if ((lpc != null && lpc.length() > 0 && !(lpc.equals(permission.getType())))) {
        builder.append("<br/>");
        lpc = permission.getType();
        firstPermissionInLine = true;
      }
      if (lpc == null || lpc.length() == 0) {
        lpc = permission.getType();
      }
      if (!(firstPermissionInLine)) {
        builder.append(", ");
      } else {
        firstPermissionInLine = false;
      }
      builder.append(((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission));
    }
    return builder.toString();
  }

  public static Entity constructor() {
    return ((BaseRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
