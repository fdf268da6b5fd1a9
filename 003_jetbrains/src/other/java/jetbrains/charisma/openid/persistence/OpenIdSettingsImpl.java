/*
 * Gives process-wide access to the single OpenIdSettings entity and to a configured openid4java
 * ConsumerManager, both cached in static fields after first use. getGlobal returns the first
 * stored settings entity, or creates one if none is stored. getConsumerManager wires the manager
 * to DNQ-backed association and nonce stores. getUserDataCreator returns a factory for
 * OpenIdUserData records.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;

public class OpenIdSettingsImpl extends BasePersistentClass {

  /**
   * Cached for the life of the JVM once set; nothing here clears it.
   */
  private static Entity GLOBAL;
  private static ConsumerManager CONSUMER_MANAGER;
  private static Object SYNC_OBJECT = new Object();
  protected static Log log = LogFactory.getLog(OpenIdSettingsImpl.class);

  public OpenIdSettingsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("OpenIdSettings", this);
  }

  public static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("OpenIdSettings");
    } else {
      entity = _entity;
    }
    return entity;
  }

  public static Entity getGlobal() {
    if (EntityOperations.equals(GLOBAL, null)) {
      synchronized (SYNC_OBJECT) {
        if (EntityOperations.equals(GLOBAL, null)) {
          // An existing settings entity is reused; if several are stored, the first one the query
          // returns is used.
          GLOBAL = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdSettings", new QueryTree.GetAll()));
          if (EntityOperations.equals(GLOBAL, null)) {
            GLOBAL = constructor(null);
            // Commits the new entity through the current session at once, rather than waiting for
            // that session to end.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
          }
        }
      }
    }
    return GLOBAL;
  }

  /**
   * Built on the first call with a non-private and a private DNQConsumerAssociationStore and a
   * DNQNonceVerifier. A ConsumerException is logged when error logging is enabled and rethrown
   * wrapped in a RuntimeException.
   */
  public static ConsumerManager getConsumerManager() {
    if (CONSUMER_MANAGER == null) {
      try {
        CONSUMER_MANAGER = new ConsumerManager();
        CONSUMER_MANAGER.setAssociations(new DNQConsumerAssociationStore(false));
        CONSUMER_MANAGER.setNonceVerifier(new DNQNonceVerifier(5000));
        CONSUMER_MANAGER.setPrivateAssociationStore(new DNQConsumerAssociationStore(true));
        CONSUMER_MANAGER.setSocketTimeout(30000);
      } catch (ConsumerException ce) {
        if (log.isErrorEnabled()) {
          log.error("Can't create consumer manager", ce);
        }
        throw new RuntimeException(ce);
      }
    }
    return CONSUMER_MANAGER;
  }

  /**
   * The returned function creates the record only when it is invoked, in the session current at
   * that moment, combining its login and user arguments with the captured openId and opUrl.
   */
  public static _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> getUserDataCreator(final String openId, final Entity opUrl) {
    return new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {

      public Entity invoke(String login, Entity user) {
        return OpenIdUserDataImpl.constructor(login, user, openId, opUrl, null);
      }
    };
  }
}
