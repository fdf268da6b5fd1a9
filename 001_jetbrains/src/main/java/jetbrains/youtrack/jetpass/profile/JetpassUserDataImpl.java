/*
 * Stores and looks up the JetpassUserData entity that ties a local user to a JetPass account id
 * and login. One instance registers itself with DnqUtils under the entity type name in run(), and
 * the static constructor later fetches that registered instance to create entities, so run() must
 * have been called first. Lookups go either by the jetpassId property or by the user link, and
 * each returns the first match.
 */
package jetbrains.youtrack.jetpass.profile;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JetpassUserDataImpl extends BaseUserDataImpl {
  private static String __ENTITY_TYPE__ = "JetpassUserData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String jetpassUserId, String login, Entity user, String _entityType_) {
    Entity entity = super._constructor(login, user, _entityType_);

    // The base constructor stores the login and user; only the JetPass id is added here.
    PrimitiveAssociationSemantics.set(entity, "jetpassId", jetpassUserId, String.class);

    return entity;
  }

  public void reassign(Entity to, Entity entity) {
    // Moves this record to the target user only when that user has no record yet, so reassignment
    // does not give the target a second one.
    if (EntityOperations.equals(get(to), null)) {

      DirectedAssociationSemantics.setToOne(entity, "user", to);
    }
  }

  public static Entity constructor(String jetpassUserId, String login, Entity user) {
    return ((JetpassUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
        _constructor(jetpassUserId, login, user, __ENTITY_TYPE__);
  }

  public static Entity get(String userId) {
    return QueryOperations.getFirst(QueryOperations.query(null, "JetpassUserData", new PropertyEqual("jetpassId", userId)));
  }

  public static Entity get(Entity user) {
    return QueryOperations.getFirst(QueryOperations.query(null, "JetpassUserData", new LinkEqual("user", user)));
  }

  /**
   * Updates the id in place when the user already has a record; otherwise it creates one, using
   * the user's login, or the text <no user> when that login is missing.
   */
  public static void setId(Entity user, String jetpassId) {
    Entity data = get(user);
    if (!EntityOperations.equals(data, null)) {
      PrimitiveAssociationSemantics.set(data, "jetpassId", jetpassId, String.class);
    } else {
      constructor(jetpassId, PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), user);
    }
  }
}
