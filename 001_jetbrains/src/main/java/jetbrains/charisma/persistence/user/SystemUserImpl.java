/*
 * Creates short-lived system users. Each is a super user whose login and full name are the prefix
 * plus ten random alphanumeric characters, and whose hashed password uses a separate random part.
 * asSystem builds one and installs it as the temporary server principal while a callback runs,
 * then unsets it and deletes the entity. find locates an existing one by its login prefix.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.security.SecureRandom;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.RandomStringUtils;

public class SystemUserImpl extends SuperUserImpl {

  private static String __ENTITY_TYPE__ = "SystemUser";

  private static final String SYSTEM_USER_NAME_PREFIX = "system_user_";

  public SystemUserImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // These ten alphanumeric characters are reused for both the login and the full name, giving
    // system_user_ followed by the same ten characters in each.
    String random = RandomStringUtils.randomAlphanumeric(10);
    // the password must not be derivable from the login, so it gets its own secure random part
    String passwordRandom = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    PrimitiveAssociationSemantics.set(entity, "login", SYSTEM_USER_NAME_PREFIX + random, String.class);
    PrimitiveAssociationSemantics.setHashed(entity, "password", SYSTEM_USER_NAME_PREFIX + passwordRandom);
    PrimitiveAssociationSemantics.set(entity, "fullName", SYSTEM_USER_NAME_PREFIX + random, String.class);
    return entity;
  }

  @Override
  public boolean isSystem(Entity _this) {
    return true;
  }

  public static Entity constructor() {
    return ((SystemUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity find() {
    // Returns the first User whose login begins with the prefix; when several match, the query
    // decides which one comes first.
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyStartsWith("login", SYSTEM_USER_NAME_PREFIX)));
  }

  /**
   * Creates a new temporary (at runtime) system user and sets it as the current
   * user. Deletes it when done.
   */
  public static void asSystem(_FunctionTypes._void_P0_E1<? extends Exception> delegate) throws Exception {
    // The entity is created before either try block, so if creation fails there is nothing to
    // delete.
    Entity tmp = SystemUserImpl.constructor();
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(tmp);
        delegate.invoke();
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } finally {
      // The outer finally removes the entity even when setting the principal, running the callback
      // or unsetting the principal throws, and it does so only after the principal has been unset.
      EntityOperations.remove(tmp);
    }
  }
}
