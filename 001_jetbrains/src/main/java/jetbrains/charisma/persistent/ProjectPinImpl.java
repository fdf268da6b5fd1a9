/*
 * Records, per user and project, whether the project is pinned, as a persistent "ProjectPin"
 * entity linking a user, a project and a boolean flag. run() registers this object as the class
 * instance for that entity type, and the static constructor looks it up again, so run() must have
 * been called before any pin is created. isPinned and setPinned both find the record by querying
 * for the first ProjectPin whose user and project links equal the arguments. setPinned updates
 * that record's flag in place, or creates a new record when none exists yet.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectPinImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ProjectPin";

  public ProjectPinImpl() {
    super();
  }

  /**
   * Registers this instance under the "ProjectPin" type so that the static constructor and
   * DnqUtils can find it later.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the bare entity of the given type through the base class, then sets the two to-one
   * links and the primitive flag on it.
   */
  protected Entity _constructor(Entity user, Entity project, boolean pinned, String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(_this_, "user", user);
    DirectedAssociationSemantics.setToOne(_this_, "project", project);
    PrimitiveAssociationSemantics.set(_this_, "pinned", pinned, Boolean.class);
    return _this_;
  }

  public static Entity constructor(final Entity user, final Entity project, final boolean pinned) {
    // Fetches the instance registered by run() and delegates to it, always passing "ProjectPin" as
    // the entity type.
    return ((ProjectPinImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, project, pinned, __ENTITY_TYPE__);
  }

  public static boolean isPinned(Entity user, Entity project) {
    // Only the first match is used, so if several records share one user and project, the others
    // are ignored.
    Entity pp = QueryOperations.getFirst(QueryOperations.query(null, "ProjectPin", new And(new LinkEqual("user", user), new LinkEqual("project", project))));
    // a project without a pin record counts as pinned
    return EntityOperations.equals(pp, null) || PrimitiveAssociationSemantics.get(pp, "pinned", Boolean.class, null).booleanValue();
  }

  public static void setPinned(final Entity user, final Entity project, final boolean pinned) {
    final Entity pp = QueryOperations.getFirst(QueryOperations.query(null, "ProjectPin", new And(new LinkEqual("user", user), new LinkEqual("project", project))));
    // With no record yet, the new pin is created inside its own new transaction via _Txn.runNew,
    // not in the caller's context.
    if (EntityOperations.equals(pp, null)) {
      try {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ProjectPinImpl.constructor(user, project, pinned);
          }
        });
      } catch (ConstraintsValidationException cve) {
      }
    } else {
      // An existing record keeps its identity; only its flag is overwritten.
      PrimitiveAssociationSemantics.set(pp, "pinned", pinned, Boolean.class);
    }
  }

}
