/*
 * Sets up JBA sign-in at startup, and acts only in hosted mode. initListener registers a
 * User-entity listener so that no new user can take a login already held by a JbaUserData record.
 * start writes the server URL and the enabled flag into the global settings, then binds the root
 * user to the configured JBA login, rebuilding that binding when the login differs. Outside hosted
 * mode, start disables JBA and clears those settings.
 */
package jetbrains.youtrack.jba.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;
import jetbrains.youtrack.jba.persistent.JbaUserDataImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JbaAppLifecycleListenerImpl implements AppLifecycleListener {
  /**
   * System property holding the accounts server URL; an unset or empty value leaves the stored URL
   * as it was.
   */
  public static String JBA_SERVER_PATH = "jba.server.path";
  /**
   * Configuration parameter naming the JBA login that the root user is bound to.
   */
  public static String JBA_USER_NAME = "root.jbaUserName";
  protected static Log log = LogFactory.getLog(JbaAppLifecycleListenerImpl.class);

  public void initListener() {
    if (ConfigurationUtil.isYoutrackHosted()) {
      // Registration goes through _Txn.run; outside hosted mode no listener is added, so new
      // logins are never checked against JbaUserData.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          EventsMultiplexer.getInstance().addListener("User", createListener());
        }
      });
    }
  }

  public void start() {
    if (ConfigurationUtil.isYoutrackHosted()) {
      String jbaServer = System.getProperty(JBA_SERVER_PATH);
      String jbaUserName = getJBAUserName();
      if (log.isInfoEnabled()) {
        log.info("Setup root authentication using jba");
      }
      if (log.isInfoEnabled()) {
        log.info("JBA Server: " + jbaServer);
      }
      if (log.isInfoEnabled()) {
        log.info("JBA User Name: " + jbaUserName);
      }
      // A non-empty URL is stored and self-registration is switched off, which makes
      // getRegistrationUrl return null.
      if (jbaServer != null && jbaServer.length() != 0) {
        PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "url", jbaServer, String.class);
        PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "newRegistrationEnabled", false, Boolean.class);
      } else if (log.isErrorEnabled()) {
        log.error("JBA Server is empty. Skip.");
      }



      // The enabled flag depends on the user name alone, not on whether a server URL was supplied
      // above.
      if (jbaUserName != null && jbaUserName.length() != 0) {
        PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "enabled", true, Boolean.class);
        // The login check below ignores case: a stored 'Admin' with a configured 'admin' keeps the
        // binding, while 'bob' replaces it.
        Entity root = ((UserService) ServiceLocator.getBean("userService")).getRoot();
        Entity rootJbaUserData = JbaUserDataImpl.find(root);
        // drop the root's JBA binding if it points to another account
        if (!EntityOperations.equals(rootJbaUserData, null) && !((String) PrimitiveAssociationSemantics.get(rootJbaUserData, "login", String.class, null)).equalsIgnoreCase(jbaUserName)) {
          EntityOperations.remove(rootJbaUserData);
          rootJbaUserData = null;
        }
        // Reached both when root had no binding and when a mismatched one was just removed; root's
        // full name becomes the JBA login and a fresh binding is created.
        if (EntityOperations.equals(rootJbaUserData, null)) {
          PrimitiveAssociationSemantics.set(root, "fullName", jbaUserName, String.class);
          JbaUserDataImpl.createForUser(jbaUserName, root);
        }
        // Flushes the current session so the settings and the root binding are persisted before
        // start returns.
        DnqUtils.getCurrentTransientSession().flush();
      } else {
        if (log.isErrorEnabled()) {
          log.error("JBA user name is empty. Skip.");
        }
        PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "enabled", false, Boolean.class);
      }
      return;
    }

    // Outside hosted mode, disabling JBA and clearing its URLs makes authenticate and
    // getRegistrationUrl return null.
    PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "enabled", false, Boolean.class);
    PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "url", null, String.class);
    PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "newRegistrationUrl", null, String.class);
    PrimitiveAssociationSemantics.set(JbaServerSettingsImpl.GLOBAL.get(), "newRegistrationEnabled", false, Boolean.class);
  }

  public void stop() {

  }

  public static String getJBAUserName() {
    return ConfigurationParameter.getParameter(JBA_USER_NAME);
  }

  // rejects new users whose login is already taken by a JBA account
  private static EntityAdapter<Entity> createListener() {
    return new EntityAdapter<Entity>() {
      public void addedSyncBeforeConstraints(Entity added) {
        // Runs before constraints for each added User; if any JbaUserData already has that login,
        // the addition is aborted. An unset login is looked up as "<no user>".
        if (!QueryOperations.isEmpty(QueryOperations.query(null, "JbaUserData", new PropertyEqual("login", (String) PrimitiveAssociationSemantics.get(added, "login", String.class, "<no user>"))))) {
          throw new ConstraintsValidationException(new UserConstraintValidationException("You can't create user with same login as JBA"));
        }
      }
    };
  }
}
