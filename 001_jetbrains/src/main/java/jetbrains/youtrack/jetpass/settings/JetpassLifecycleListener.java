/*
 * Sets up the integration when the application starts, in one transaction. It touches the settings
 * entity, sets the menu item's visibility, then overwrites settings fields and the root user's id
 * from each configuration parameter that is set and not empty. These changes are committed early;
 * on an integrity violation they are rolled back and logged. If the integration is then enabled,
 * it registers the service when it is not registered yet and runs a connection test. Any exception
 * from that phase is logged and kept inside start, so startup carries on. stop does nothing.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;
import jetbrains.youtrack.jetpass.profile.JetpassUserDataImpl;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JetpassLifecycleListener implements AppLifecycleListener {

  protected static Log log = LogFactory.getLog(JetpassLifecycleListener.class);

  public void start() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // One settings entity is shared by all the callbacks below.
        final Entity settings = (Entity) ServiceLocator.getBean("jetpassSettings");
        ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "JetpassSettings")).touch(settings);
        ((JetpassIntegrationMenuItem) ServiceLocator.getBean("jetpassMenuItem")).setVisible(BooleanUtils.toBoolean(ConfigurationParameter.getParameter("jetbrains.youtrack.jetpass.menu.visible")) || (PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null).booleanValue()));
        // A missing or empty parameter keeps the stored value. The callbacks' return values are
        // ignored here.
        applyIfDefined("jetbrains.youtrack.jetpass.enabled", new _FunctionTypes._return_P1_E0<Boolean, String>() {
          public Boolean invoke(String enabled) {
            PrimitiveAssociationSemantics.set(settings, "enabled", BooleanUtils.toBoolean(enabled), Boolean.class);
            return PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null);
          }
        });
        applyIfDefined("jetbrains.youtrack.jetpass.url", new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String url) {
            PrimitiveAssociationSemantics.set(settings, "jetpassURL", url, String.class);
            return url;
          }
        });
        applyIfDefined("jetbrains.youtrack.jetpass.service.id", new _FunctionTypes._return_P1_E0<Comparable, String>() {
          public Comparable invoke(String id) {
            return PrimitiveAssociationSemantics.set(settings, "serviceId", id, String.class);
          }
        });
        applyIfDefined("jetbrains.youtrack.jetpass.service.secret", new _FunctionTypes._return_P1_E0<Comparable, String>() {
          public Comparable invoke(String secret) {
            return PrimitiveAssociationSemantics.set(settings, "secret", secret, String.class);
          }
        });
        applyIfDefined("jetbrains.youtrack.jetpass.root.id", new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String rootID) {
            // The root user's id is written through JetpassUserDataImpl, not on the settings
            // entity.
            JetpassUserDataImpl.setId(((UserService) ServiceLocator.getBean("userService")).getRoot(), rootID);
            return rootID;
          }
        });
        // The parameter changes are flushed here, before the remote calls. If the commit throws
        // DataIntegrityViolationException, intermediateAbort discards the pending changes and
        // startup goes on.
        try {
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        } catch (DataIntegrityViolationException e) {
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          if (log.isErrorEnabled()) {
            log.error("JetPass integration settings are not valid", e);
          }
        }
        // Read after the commit or abort, so this reflects whichever of those took effect.
        if (PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null).booleanValue()) {
          if (log.isInfoEnabled()) {
            log.info("JetPass integration is enabled");
          }
          try {
            ServiceCredentialsValidationResult result = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getAccountsClient().checkServiceCredentials();
            // Registration is attempted only when the credentials check reports the service as
            // unregistered.
            if (!result.getRegistered()) {
              if (log.isInfoEnabled()) {
                log.info("YouTrack is not registered in JetPass yet");
              }
              ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).registerService();
            }
            String error = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).testConnection(true);
            // Null or an empty string means the test passed; only a non-empty error is logged as a
            // warning.
            if (error != null && error.length() > 0) {
              if (log.isWarnEnabled()) {
                log.warn("Tested connection to JetPass: " + error);
              }
            }
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Can't initialize JetPass integration", e);
            }
          }
        }
      }
    });
  }

  public void stop() {
  }

  // Applies the configuration parameter only when it is set and not empty
  private <T> T applyIfDefined(String key, _FunctionTypes._return_P1_E0<? extends T, ? super String> applyAndReturn) {
    String param = ConfigurationParameter.getParameter(key);
    if (param != null && param.length() > 0) {
      return applyAndReturn.invoke(param);
    }
    return null;
  }
}
