/*
 * Stores and registers the server settings for the JBA entity type, which behaves like an enum
 * with a single constant, GLOBAL. Calling run registers this class instance and the constant
 * container under the same type key. The settings flags decide which properties are required, so
 * url is required once enabled is set, and newRegistrationUrl additionally needs
 * newRegistrationEnabled. getUserDataCreator hands out a function that reads GLOBAL each time it
 * runs and refuses to create user data while new registration is disabled.
 */
package jetbrains.youtrack.jba.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.authentication.NoUserRegistrationAllowedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JbaServerSettingsImpl extends BasePersistentClassImpl {

  /**
   * Type key used by both registrations in run, so the instance and the container are found under
   * the same name.
   */
  private static String __ENTITY_TYPE__ = "JbaServerSettings";
  /**
   * Lists the constants of this enum-like entity: getAll yields only GLOBAL, there are no
   * referenced enums, and initStaticVariables does nothing.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

    public final EnumConst[] getAll() {
      return new EnumConst[]{JbaServerSettingsImpl.GLOBAL};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };

  /**
   * The single settings constant; its update hook applies the default timeouts through
   * updateConstructor.
   */
  public static final EnumConst GLOBAL = new EnumConst("GLOBAL", "JbaServerSettings", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor(e);
    }

  };

  private static final String __CLASS_SIMPLE_NAME__udupvb_ = "JbaServerSettings";

  protected static Log log = LogFactory.getLog(JbaServerSettingsImpl.class);

  public JbaServerSettingsImpl() {
  }

  public void run() {
    //registering JbaServerSettingsImpl for its type
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Calls equals on propertyName, so it must not be null; the casts unbox the flags, so both must
   * hold a value. Example: enabled true and newRegistrationEnabled false makes url required but
   * not newRegistrationUrl.
   */
  public boolean isPropertyRequired(String propertyName, Entity __entity__) {
    if (propertyName.equals("newRegistrationUrl")) {
      //noinspection ConstantConditions
      return (boolean)PrimitiveAssociationSemantics.get(__entity__, "enabled", Boolean.class, null) && (boolean)PrimitiveAssociationSemantics.get(__entity__, "newRegistrationEnabled", Boolean.class, null);
    }
    if (propertyName.equals("url")) {
      //noinspection ConstantConditions
      return (boolean)PrimitiveAssociationSemantics.get(__entity__, "enabled", Boolean.class, null);
    }
    // Every other property is optional, whatever the flags say.
    return false;
  }

  @Override
  public String getDisplayName(Entity __entity__) {
    // The superclass result is discarded; the name shown is the stored constant-name property.
    super.getDisplayName(__entity__);
    return (String)PrimitiveAssociationSemantics.get(__entity__, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Writes 50 into both socketTimeout and readTimeout.
   */
  private static void updateConstructor(Entity __entity__) {
    PrimitiveAssociationSemantics.set(__entity__, "socketTimeout", 50, Integer.class);
    PrimitiveAssociationSemantics.set(__entity__, "readTimeout", 50, Integer.class);
  }

  /**
   * The returned function reads the flag from GLOBAL on every call, so a changed setting affects
   * later calls without a new creator.
   */
  public static _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> getUserDataCreator() {
    return new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {
      public Entity invoke(final String login, Entity user) {
        if (!(boolean)PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(), "newRegistrationEnabled", Boolean.class, null)) {
          // The exception carries the login; it is logged at info level only if that level is
          // enabled, then thrown, and no user data is created.
          NoUserRegistrationAllowedException e = new NoUserRegistrationAllowedException("New user registration is disabled. Please contact your system administrator.", login);
          if (log.isInfoEnabled()) {
            log.info("User is logged in via JetBrains Account [" + login + "], but it's not allowed to create new JBA users.");
          }
          throw e;
        }
        // Registration is allowed, so creation is delegated with the same login and user.
        return JbaUserDataImpl.constructor(login, user);
      }
    };
  }

}
