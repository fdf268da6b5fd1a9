/*
 * A persistent policy that always reports the one user stored in its "user" link, whoever sent the
 * message. The static constructor fetches the class instance registered by run under
 * "PredefinedUserPolicy" and calls _constructor, which creates the entity through FromPolicyImpl
 * and links the user.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Policy that sets one fixed user as the reporter of every message, whoever sent it.
 */
public class PredefinedUserPolicyImpl extends FromPolicyImpl {

  /**
   * The type name used both to register the class instance and to create entities.
   */
  private static String __ENTITY_TYPE__ = "PredefinedUserPolicy";

  public PredefinedUserPolicyImpl() {
  }

  public void run() {
    // Must run before constructor, which looks up this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String _entityType_) {
    Entity _e = super._constructor(_entityType_);
    // The only state this policy adds: the fixed reporter.
    DirectedAssociationSemantics.setToOne(_e, "user", user);
    return _e;
  }

  /**
   * from and email are ignored; the result depends only on the stored "user" link.
   */
  @Override
  public Tuples._2<Entity, String> resolveUser(String from, String email, Entity entity) {
    // No user is created, so the password part is null.
    return MultiTuple.from(AssociationSemantics.getToOne(entity, "user"), (String) null);
  }

  /**
   * Returns the new entity, not the policy object.
   */
  public static Entity constructor(Entity user) {
    return ((PredefinedUserPolicyImpl) DnqUtils.<PredefinedUserPolicyImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }
}
