/*
 * Gives static access to the OpenID settings entity type and to shared objects held in the service
 * locator: the global settings entity under "openIdSettings" and the ConsumerManager under
 * "dnqConsumerManager". getUserDataCreator returns a two-argument function that captures an OpenID
 * identifier and an endpoint entity. When invoked with a login and a user, that function creates
 * an OpenIdUserData entity through OpenIdUserDataImpl.constructor.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.openid4java.consumer.ConsumerManager;

public class OpenIdSettingsImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "OpenIdSettings";

  public OpenIdSettingsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    final Entity instance = super._constructor(_entityType_);
    return instance;
  }

  public static Entity constructor() {
    return (Entity)((OpenIdSettingsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getGlobal() {
    return ((Entity)ServiceLocator.getBean("openIdSettings"));
  }

  public static ConsumerManager getConsumerManager() {
    return ((ConsumerManager)ServiceLocator.getBean("dnqConsumerManager"));
  }

  public static _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> getUserDataCreator(final String openId, final Entity opUrl) {
    return new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {

      // Each invocation creates a new entity and does not look for an existing one first.
      public Entity invoke(String login, Entity user) {
        return OpenIdUserDataImpl.constructor(login, user, openId, opUrl);
      }

    };
  }

}
