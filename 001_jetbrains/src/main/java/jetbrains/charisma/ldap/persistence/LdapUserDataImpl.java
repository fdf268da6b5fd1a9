/*
 * Defines how LdapUserData entities, which tie a login to a user, are created and reassigned.
 * Creation goes through the base user-data class after run() has registered this object.
 */
package jetbrains.charisma.ldap.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LdapUserDataImpl extends BaseUserDataImpl {
  private static String __ENTITY_TYPE__ = "LdapUserData";

  public LdapUserDataImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String login, Entity user, String _entityType_) {
    Entity entity = super._constructor(login, user, _entityType_);
    return entity;
  }

  public void reassign(Entity to, Entity entity) {
    // only move the data if the target user has no LDAP data yet
    if (QueryOperations.isEmpty(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(entity, "user", to);
    }
  }

  public static Entity constructor(String login, Entity user) {
    // Uses the instance that run() registered, so run must be called before this.
    return ((LdapUserDataImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, user, __ENTITY_TYPE__);
  }

}
