/*
 * Stores an OpenID login record: base user data plus the OpenID string and the OP URL entity it
 * was issued through.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdUserDataImpl extends BaseUserDataImpl {

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("OpenIdUserData", this);
  }

  @Override
  public void reassign(Entity to, Entity entity) {
    if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(entity, "user", to);
    }
  }

  /**
   * Fills the base fields through BaseUserDataImpl.constructor first, then the OpenID fields, on a
   * new entity or on _entity when one is given.
   */
  public static Entity constructor(final String login, final Entity user, final String openId, final Entity opUrl, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("OpenIdUserData");
    } else {
      entity = _entity;
    }
    BaseUserDataImpl.constructor(login, user, entity);
    PrimitiveAssociationSemantics.set(entity, "openId", openId, String.class);
    DirectedAssociationSemantics.setToOne(entity, "opUrl", opUrl);
    return entity;
  }
}
