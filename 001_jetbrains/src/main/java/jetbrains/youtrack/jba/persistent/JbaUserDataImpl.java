/*
 * Stores a login-to-user binding as a JbaUserData entity and finds it again by user. run registers
 * this instance under the entity type. The static constructor fetches that registered instance and
 * delegates to _constructor, so it expects run to have been called first. find and reassign both
 * query by the user link.
 */
package jetbrains.youtrack.jba.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Links a user to the login of their JetBrains Account.
 */
public class JbaUserDataImpl extends BaseUserDataImpl {
  private static String __ENTITY_TYPE__ = "JbaUserData";

  public JbaUserDataImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String login, Entity user, String _entityType_) {
    Entity entity = super._constructor(login, user, _entityType_);
    return entity;
  }

  /**
   * Moves the data only if the target user has no JetBrains Account data yet.
   */
  public void reassign(Entity to, Entity entity) {
    // If the target user already has such an entity, this entity keeps its old user. This method
    // therefore never gives the target a second one.
    if (QueryOperations.isEmpty(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(entity, "user", to);
    }
  }

  public static Entity constructor(String login, Entity user) {
    return ((JbaUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, user, __ENTITY_TYPE__);
  }

  /**
   * Binds an existing user to the account login.
   */
  public static Entity createForUser(String login, Entity user) {
    return constructor(login, user);
  }

  /**
   * The user's JetBrains Account data, or null.
   */
  public static Entity find(Entity user) {
    // getFirst yields null when the query is empty. If several entities exist for the user, the
    // query's order decides which one is returned.
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("user", user)));
  }
}
