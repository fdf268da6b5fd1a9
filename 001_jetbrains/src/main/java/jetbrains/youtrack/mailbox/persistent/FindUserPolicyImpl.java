/*
 * Resolves a sender to a user by exact email match and falls back to resolveUnknownUser when no
 * user has that address. The fallback here only throws, so subclasses supply the real behaviour:
 * one creates an account and another returns a preset user. A match returns the user with a null
 * password, because nothing new was created.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FindUserPolicyImpl extends FromPolicyImpl {

  private static String __ENTITY_TYPE__ = "FindUserPolicy";

  public FindUserPolicyImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _e = super._constructor(_entityType_);
    return _e;
  }

  @Override
  public Tuples._2<Entity, String> resolveUser(String from, String email, Entity entity) {
    // Matches the email property exactly; if several users match, only the first is used.
    final Iterable<Entity> filteredUser = QueryOperations.query(null, "User", new PropertyEqual("email", email));
    final Entity user = QueryOperations.getFirst(filteredUser);
    return EntityOperations.equals(user, null) ? resolveUnknownUser(from, email, entity) : MultiTuple.from(user, (String) null);
  }

  /**
   * Called if User is not found
   */
  public Tuples._2<Entity, String> resolveUnknownUser(String from, String email, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      // A null policy entity gets a clearer error than the unsupported-operation one below.
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public static Entity constructor() {
    return ((FindUserPolicyImpl) DnqUtils.<FindUserPolicyImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
