/*
 * Persistent-class logic for RingUserData entities, which tie a user to an id in Ring, a login and
 * an avatar URL. run registers this instance under the entity type so that the static constructor
 * can fetch it. Lookups return the first record that matches a ringUserId or a linked user. setId
 * either updates the found record's id or creates a new record.
 */
package jetbrains.youtrack.ring.profile;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RingUserDataImpl extends BaseUserDataImpl {

  private static String __ENTITY_TYPE__ = "RingUserData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the base record through the superclass, stores the Ring id, then sets the user's
   * ringData link to the new entity so the user can reach it.
   */
  protected Entity _constructor(String ringUserId, String login, Entity toUser, String _type) {
    Entity entity = super._constructor(login, toUser, _type);
    PrimitiveAssociationSemantics.set(entity, "ringUserId", ringUserId, String.class);
    DirectedAssociationSemantics.setToOne(toUser, "ringData", entity);
    return entity;
  }

  /**
   * Points the user link of 'with' at 'what' only when 'what' has no Ring data yet, so 'what' is
   * not given a second record.
   */
  public void reassign(Entity what, Entity with) {
    if (EntityOperations.equals(get(what), null)) {
      DirectedAssociationSemantics.setToOne(with, "user", what);
    }
  }

  public String getAvatarUrl(Integer size, Entity userData) {
    String url = (String) PrimitiveAssociationSemantics.get(userData, "avatarUrl", String.class, null);
    if (url == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(url);
    result.append(url.contains("?") ? "&" : "?").append("s=").append(size);
    return result.toString();
  }


  public static Entity constructor(String ringUserId, String login, Entity toUser) {
    return ((RingUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ringUserId, login, toUser, __ENTITY_TYPE__);
  }

  public static Entity get(String ringUserId) {
    return QueryOperations.getFirst(QueryOperations.query(null, "RingUserData", new PropertyEqual("ringUserId", ringUserId)));
  }

  public static Entity get(Entity user) {
    return QueryOperations.getFirst(QueryOperations.query(null, "RingUserData", new LinkEqual("user", user)));
  }

  public static void setId(Entity user, String hubId) {
    Entity ringData = get(user);
    if (!EntityOperations.equals(ringData, null)) {
      PrimitiveAssociationSemantics.set(ringData, "ringUserId", hubId, String.class);
    } else {
      // No record yet, so one is created with '<no user>' as the login when the user has no login
      // value.
      constructor(hubId, (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), user);
    }
  }

}
