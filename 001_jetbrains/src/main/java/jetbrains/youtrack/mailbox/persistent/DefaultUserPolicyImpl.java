/*
 * Resolves an unknown sender to one fixed user, stored under the "user" link when the policy is
 * created. Only resolveUnknownUser is overridden, so the inherited email lookup still wins
 * whenever a user with the sender's address exists.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultUserPolicyImpl extends FindUserPolicyImpl {

  private static String __ENTITY_TYPE__ = "DefaultUserPolicy";

  public DefaultUserPolicyImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String _entityType_) {
    Entity _e = super._constructor(_entityType_);

    // Links the new policy to its fallback user.
    DirectedAssociationSemantics.setToOne(_e, "user", user);

    return _e;
  }

  @Override
  public Tuples._2<Entity, String> resolveUnknownUser(String from, String email, Entity entity) {
    // No account is created, so there is no password and the second element is null.
    return MultiTuple.from(AssociationSemantics.getToOne(entity, "user"), (String) null);
  }

  public static Entity constructor(Entity user) {
    return ((DefaultUserPolicyImpl) DnqUtils.<DefaultUserPolicyImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }
}
