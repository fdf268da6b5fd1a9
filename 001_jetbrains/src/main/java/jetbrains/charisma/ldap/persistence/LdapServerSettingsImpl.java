/*
 * Defines how LdapServerSettings entities behave: their enabled and advanced-settings queries, how
 * they are created, and the error text for links that point at them. run() registers this object
 * under the entity type, and the static constructor() looks that registration up to create new
 * entities, so run must come first. The enabled state depends on both a license flag and a stored
 * property. USER_DATA_CREATOR exposes creation of LdapUserData entities as a function value.
 */
package jetbrains.charisma.ldap.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LdapServerSettingsImpl extends BasePersistentClassImpl {
  /**
   * Registration key shared by run() and constructor(); both must use the same string.
   */
  private static String __ENTITY_TYPE__ = "LdapServerSettings";
  /**
   * Function value that builds an LdapUserData entity for a login and a user by delegating to
   * LdapUserDataImpl.constructor.
   */
  public static final _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> USER_DATA_CREATOR = new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {
    public Entity invoke(String login, Entity user) {
      return LdapUserDataImpl.constructor(login, user);
    }
  };

  public LdapServerSettingsImpl() {
    super();
  }

  /**
   * Registers this object for its entity type; constructor() looks this registration up.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Only the "sslKey" link gets a localized description; any other link name gets a plain
   * violation carrying just the name.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    String linkName = name;
    if ("sslKey".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              // The builder ignores linkedEntities, entity and hasMore, so every linked instance
              // produces the same message.
              return (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("LdapServerSettings.SSL_key_for_LDAP_server_configuration", new Object[]{});
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  public boolean enabled(Entity entity) {
    // The license check runs first, and && short-circuits, so the stored flag is read only when
    // the license allows LDAP.
    return available(entity) && ((boolean)(PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null)));
  }

  /**
   * Stores the flag without any license check, so enabled() can still return false after
   * setEnabled(true).
   */
  public void setEnabled(boolean value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "enabled", value, Boolean.class);
  }

  public boolean showAdvanced(Entity entity) {
    // True when formatDN or loginQuery is non-empty; for example, formatDN null and loginQuery
    // "abc" gives true, while null and "" gives false.
    return isNotEmpty_i78w6u_a0a0a6_0(((String)PrimitiveAssociationSemantics.get(entity, "formatDN", String.class, null))) || isNotEmpty_i78w6u_a0a0a6(((String)PrimitiveAssociationSemantics.get(entity, "loginQuery", String.class, null)));
  }

  public boolean available(Entity entity) {
    // Depends only on the license flag; the entity argument is not read.
    return CharismaLicenseChecker.checkFlag(LicenseFlags.LDAP_INTEGRATION);
  }

  public static Entity constructor() {
    return ((LdapServerSettingsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Null and zero-length strings both count as empty.
   */
  public static boolean isNotEmpty_i78w6u_a0a0a6_0(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmpty_i78w6u_a0a0a6(String s) {
    return s != null && s.length() > 0;
  }
}
