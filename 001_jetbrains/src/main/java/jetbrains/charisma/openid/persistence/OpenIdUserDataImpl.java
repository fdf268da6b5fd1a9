/*
 * Extends the base user data entity with an OpenID identifier and a link to the provider endpoint
 * entity. The static constructor uses the instance registered by run, which passes login and user
 * to the base constructor before setting the two OpenID fields. reassign moves a data entity to
 * another user under the rule noted inside it.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdUserDataImpl extends BaseUserDataImpl {

  private static String __ENTITY_TYPE__ = "OpenIdUserData";

  public OpenIdUserDataImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String login, final Entity user, final String openId, final Entity opUrl, final String _entityType_) {
    final Entity instance = super._constructor(login, user, _entityType_);
    PrimitiveAssociationSemantics.set(instance, "openId", openId, String.class);
    DirectedAssociationSemantics.setToOne(instance, "opUrl", opUrl);
    return instance;
  }

  /**
   * When the target already has OpenID data, the call does nothing. The entity stays linked to its
   * current user, and the caller gets no signal.
   */
  public void reassign(final Entity to, final Entity entity) {

          // Reassign only if the target user has no OpenID data yet
          if (QueryOperations.isEmpty(
                    QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", to))
          )) {
              DirectedAssociationSemantics.setToOne(entity, "user", to);
          }
  }

  public static Entity constructor(final String login, final Entity user, final String openId, final Entity opUrl) {
    return (Entity)((OpenIdUserDataImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, user, openId, opUrl, __ENTITY_TYPE__);
  }

}
