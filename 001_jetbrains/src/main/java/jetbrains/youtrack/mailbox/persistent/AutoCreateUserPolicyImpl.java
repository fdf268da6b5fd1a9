/*
 * Resolves a mail sender who matches no existing user by creating a new account for them. The
 * inherited email lookup calls resolveUnknownUser only after its search fails. That method
 * generates a password and derives a free login from the part of the address before '@'. It then
 * creates or finds the user and flushes the current transient session before returning the user
 * together with the plaintext password.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang3.StringUtils;

public class AutoCreateUserPolicyImpl extends FindUserPolicyImpl {

  private static String __ENTITY_TYPE__ = "AutoCreateUserPolicy";

  public AutoCreateUserPolicyImpl() {
  }

  public void run() {
    // Registers this instance under the entity type, where the static constructor later looks it
    // up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _e = super._constructor(_entityType_);
    return _e;
  }

  @Override
  public Tuples._2<Entity, String> resolveUnknownUser(String from, String email, Entity entity) {
    final String password = PasswordGenerator.generate();
    final Entity newUser = UserImpl.createOrFindUser(getUniqueLogin(email, entity), email, password, from);

    DnqUtils.getCurrentTransientSession().flush();
    // The generated password is returned alongside the user, whereas the default policy leaves
    // this slot null.
    return MultiTuple.from(newUser, password);
  }

  private String getUniqueLogin(String email, Entity entity) {
    String base = StringUtils.substring(email, 0, email.indexOf('@'));
    String uniqueLogin = base;
    int loginNumber = 0;
    // Append an increasing number (starting at 1) until the login is free
    while (!EntityOperations.equals(UserImpl.findUser(uniqueLogin), null)) {
      // With base "ann" and both "ann" and "ann1" taken, the pre-increment tries "ann1", then
      // "ann2", and returns "ann2" once no user has it.
      uniqueLogin = base + (++loginNumber);
    }
    return uniqueLogin;
  }

  public static Entity constructor() {
    // Fetches the instance registered by run and uses it to build a new policy entity of this
    // type.
    return ((AutoCreateUserPolicyImpl) DnqUtils.<AutoCreateUserPolicyImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
