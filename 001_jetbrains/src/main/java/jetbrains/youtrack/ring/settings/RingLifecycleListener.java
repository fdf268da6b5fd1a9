/*
 * Wires the Ring integration into application startup. start runs one transaction that first
 * overlays configuration parameters onto the stored ringSettings and ringBundleSettings entities
 * and flushes them. If the integration is then enabled, it tests the connection and registers the
 * service when Ring does not know it yet. On a usable connection it exports local data, fills the
 * Ring id cache, installs event listeners and starts the background sync job, in that order. Every
 * step after the flush sits in one try block, so a failure there is logged, leaves the later steps
 * undone and still lets start return normally.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.HubPermissionManagementFeatureFlag;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.ConnectionTestResult;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;
import jetbrains.youtrack.ring.sync.CaptchaConfigRingSyncAdapter;
import jetbrains.youtrack.ring.sync.GroupRingSyncAdapter;
import jetbrains.youtrack.ring.sync.HubSecurityImpl;
import jetbrains.youtrack.ring.sync.KeyStoreRingSyncAdapter;
import jetbrains.youtrack.ring.sync.MetaDataRingSyncAdapter;
import jetbrains.youtrack.ring.sync.NotificationsConfigRingSyncAdater;
import jetbrains.youtrack.ring.sync.PermissionRingSyncAdapter;
import jetbrains.youtrack.ring.sync.ProjectRingSyncAdapter;
import jetbrains.youtrack.ring.sync.RingBaseUrlSync;
import jetbrains.youtrack.ring.sync.RingGroupsSync;
import jetbrains.youtrack.ring.sync.RingProjectsSync;
import jetbrains.youtrack.ring.sync.RingRemoteApiSyncService;
import jetbrains.youtrack.ring.sync.RingRolesSync;
import jetbrains.youtrack.ring.sync.RingServiceManager;
import jetbrains.youtrack.ring.sync.RingUserRolesSync;
import jetbrains.youtrack.ring.sync.RingUsersSync;
import jetbrains.youtrack.ring.sync.RingUuidCache;
import jetbrains.youtrack.ring.sync.RoleRingSyncAdapter;
import jetbrains.youtrack.ring.sync.ServiceRingEventListener;
import jetbrains.youtrack.ring.sync.TrustedCertificateRingSyncAdapter;
import jetbrains.youtrack.ring.sync.UserDetailsConverter;
import jetbrains.youtrack.ring.sync.UserRingSyncAdapter;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RingLifecycleListener extends AppLifecycleListenerAdapter {
  protected static Log log = LogFactory.getLog(RingLifecycleListener.class);

  public RingLifecycleListener() {
    super();
  }

  @Override
  public void start() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The menu becomes visible when the menu.visible parameter is true, or when the stored
        // enabled flag is set and the hub is not embedded. This reads enabled before
        // applyRingSettings runs, so a configuration override of enabled reaches the menu only on
        // the next start.
        final Entity settings = (Entity) ServiceLocator.getBean("ringSettings");
        ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "RingSettings")).touch(settings);
        ((RingIntegrationMenuItem) ServiceLocator.getBean("ringMenuItem")).setVisible(BooleanUtils.toBoolean(ConfigurationParameter.getParameter("jetbrains.youtrack.ring.menu.visible")) || ((Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) && !(RingSettingsImpl.isEmbeddedHub())));

        // Configuration parameters override stored values, but only those that are present and
        // non-empty; absent ones leave the stored setting as it is.
        applyRingSettings(settings);
        applyRingBundleSettings((Entity) ServiceLocator.getBean("ringBundleSettings"));

        // The flush writes the overlaid settings. If they break a data constraint, the changes are
        // reverted, the previously stored settings stay in force, the error is logged and startup
        // goes on with the old settings.
        try {
          DnqUtils.getCurrentTransientSession().flush();
        } catch (DataIntegrityViolationException ex) {
          DnqUtils.getCurrentTransientSession().revert();
          if (log.isErrorEnabled()) {
            log.error("Ring integration settings are not valid", ex);
          }
        }
        // Read again after the flush or revert, so it reflects the settings that actually took
        // effect.
        if ((Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) {
          if (log.isInfoEnabled()) {
            log.info("Ring integration is enabled");
          }
          try {
            ConnectionTestResult ctr = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).testConnection();
            // A missing registration is repaired only when both a service id and a secret are
            // present. The connection is then tested again, so the export decision below uses the
            // new result.
            if (ctr == ConnectionTestResult.SERVICE_NOT_REGISTERED && isNotEmptyServiceId((String) PrimitiveAssociationSemantics.get(settings, "serviceId", String.class, null)) && isNotEmptySecret((String) PrimitiveAssociationSemantics.get(settings, "secret", String.class, null))) {
              if (log.isInfoEnabled()) {
                log.info("YouTrack is not registered in Ring yet");
              }
              ((RingServiceManager) ServiceLocator.getBean("ringServiceManager")).registerService(false);
              ctr = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).testConnection();
            }

            // Any other connection result skips the export, cache, listeners and sync job for this
            // run.
            if (shouldPerformExport(ctr)) {
              if (log.isWarnEnabled()) {
                log.warn("Tested connection to Ring: " + ctr.getMessage());
              }

              migrateDataToRing();

              if (log.isDebugEnabled()) {
                log.debug("Ring data sync check completed");
              }

              ((RingUuidCache) ServiceLocator.getBean("ringUuidCache")).initCaches();
              if (log.isDebugEnabled()) {
                log.debug("Ring id cache populated");
              }

              setupRingEventListeners();

              if (log.isDebugEnabled()) {
                log.debug("Ring event listeners up and running");
              }

              // Permission and security caches are initialized only when hub permission management
              // is enabled; the sync job below starts in either case.
              if (((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).isEnabled()) {
                ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getPermissionCache().init();
                ((HubSecurityImpl) ServiceLocator.getBean("hubSecurityInternal")).initCache();
              }

              ((RingRemoteApiSyncService) ServiceLocator.getBean("ringRemoteApiSyncService")).startSyncJob();

            }
          } catch (Exception ex) {
            // Exceptions from testing, registering, exporting or listener setup all end here, so
            // start returns normally after logging them.
            if (log.isErrorEnabled()) {
              log.error("Can't initialize Ring integration", ex);
            }
          }
        }
      }
    });
  }

  /**
   * Overlays each Ring configuration parameter onto the settings entity through applyIfDefined:
   * enabled, batch size, URL, service id, secret, root user id and naryaServiceId.
   */
  private void applyRingSettings(final Entity settings) {
    applyIfDefined("jetbrains.youtrack.ring.enabled", new _FunctionTypes._return_P1_E0<Boolean, String>() {
      public Boolean invoke(String booleanString) {
        // Enabling from configuration counts only with a compatible license; a true parameter with
        // an incompatible license stores false.
        PrimitiveAssociationSemantics.set(settings, "enabled", BooleanUtils.toBoolean(booleanString) && isLicenseTypeCompatibleWithRing(), Boolean.class);
        return (Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null);
      }
    });

    applyIfDefined("jetbrains.youtrack.ring.exportBatchSize", new _FunctionTypes._return_P1_E0<Integer, String>() {
      public Integer invoke(String value) {
        // A non-numeric value makes Integer.parseInt throw NumberFormatException. That exception
        // propagates out of start, because this runs before start's try blocks.
        PrimitiveAssociationSemantics.set(settings, "batchSize", Integer.parseInt(value), Integer.class);
        return (Integer) PrimitiveAssociationSemantics.get(settings, "batchSize", Integer.class, null);
      }
    });

    // A batch size of 0, whether stored or configured, is replaced by the default of 250; any
    // other value, negative ones included, is kept.
    if (((Integer) PrimitiveAssociationSemantics.get(settings, "batchSize", Integer.class, null)) == 0) {
      PrimitiveAssociationSemantics.set(settings, "batchSize", 250, Integer.class);
    }

    applyIfDefined("jetbrains.youtrack.ring.url", new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String value) {
        PrimitiveAssociationSemantics.set(settings, "url", value, String.class);
        return value;
      }
    });

    applyIfDefined("jetbrains.youtrack.ring.service.id", new _FunctionTypes._return_P1_E0<Comparable, String>() {
      public Comparable invoke(String value) {
        return PrimitiveAssociationSemantics.set(settings, "serviceId", value, String.class);
      }
    });

    applyIfDefined("jetbrains.youtrack.ring.service.secret", new _FunctionTypes._return_P1_E0<Comparable, String>() {
      public Comparable invoke(String value) {
        return PrimitiveAssociationSemantics.set(settings, "secret", value, String.class);
      }
    });

    applyIfDefined("jetbrains.youtrack.ring.root.id", new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String rootUserId) {
        // Unlike the other parameters, this one writes the id into the root user's Ring data
        // instead of into the settings entity.
        RingUserDataImpl.setId(((UserService) ServiceLocator.getBean("userService")).getRoot(), rootUserId);
        return rootUserId;
      }
    });

    applyIfDefined("jetbrains.narya.ring.service.id", new _FunctionTypes._return_P1_E0<Comparable, String>() {
      public Comparable invoke(String value) {
        return PrimitiveAssociationSemantics.set(settings, "naryaServiceId", value, String.class);
      }
    });
  }

  /**
   * Applies the same overlay to the bundle settings: listen port, installation directory and
   * installation type, each stored as a string.
   */
  private void applyRingBundleSettings(final Entity settings) {
    applyIfDefined(RingBundleSettingsImpl.BUNDLE_LISTERN_PORT, new _FunctionTypes._return_P1_E0<String, String>() {
      @Override
      public String invoke(String value) {
        PrimitiveAssociationSemantics.set(settings, "bundleListenPort", value, String.class);
        return (String) PrimitiveAssociationSemantics.get(settings, "bundleListenPort", String.class, null);
      }
    });
    applyIfDefined(RingBundleSettingsImpl.BUNDLE_INSTALLATION_DIR, new _FunctionTypes._return_P1_E0<String, String>() {
      @Override
      public String invoke(String value) {
        PrimitiveAssociationSemantics.set(settings, "bundleInstallationDir", value, String.class);
        return (String) PrimitiveAssociationSemantics.get(settings, "bundleInstallationDir", String.class, null);
      }
    });
    applyIfDefined(RingBundleSettingsImpl.BUNDLE_INSTALLATION_TYPE, new _FunctionTypes._return_P1_E0<String, String>() {
      @Override
      public String invoke(String value) {
        PrimitiveAssociationSemantics.set(settings, "bundleInstallationType", value, String.class);
        return (String) PrimitiveAssociationSemantics.get(settings, "bundleInstallationType", String.class, null);
      }
    });

    // When neither the stored entity nor the configuration supplies an installation type, WAR is
    // used.
    if (PrimitiveAssociationSemantics.get(settings, "bundleInstallationType", String.class, null) == null) {
      PrimitiveAssociationSemantics.set(settings, "bundleInstallationType", "WAR", String.class);
    }
  }

  private boolean shouldPerformExport(ConnectionTestResult ctr) {
    // export needs a successful connection (or a root not exported yet)
    return ctr.isSuccessful() || ctr == ConnectionTestResult.ROOT_NOT_EXPORTED;
  }

  /**
   * True for null or a zero-length string; a string of spaces counts as not empty.
   */
  public static boolean isEmpty(String value) {
    return (value == null || value.length() == 0);
  }

  /**
   * Passes the named configuration parameter to apply only when it is non-null and non-empty, and
   * returns apply's result. It returns null otherwise, and the callers in this class ignore the
   * returned value.
   */
  private <T> T applyIfDefined(String parameterName, _FunctionTypes._return_P1_E0<? extends T, ? super String> apply) {
    final String value = ConfigurationParameter.getParameter(parameterName);
    if (value != null && value.length() > 0) {
      return apply.invoke(value);
    }
    return null;
  }

  /**
   * Exports local data to Ring in five separately guarded groups: captcha settings, license
   * metadata, keystore entries with the notification config, trusted certificates, and finally
   * projects, permissions, roles, groups, users and group auto-join flags. A failure in one group
   * is logged as a warning and the next group still runs, but within a group the first failure
   * skips the rest of it.
   */
  private void migrateDataToRing() {
    if (log.isDebugEnabled()) {
      log.debug("Ring data sync check started");
    }

    try {
      //export captcha settings
      if (log.isDebugEnabled()) {
        log.debug("Syncing Captcha settings...");
      }
      CaptchaConfigRingSyncAdapter.get().export(((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getConfig());
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Got error while exporting data into Ring", e);
      }
    }

    try {
      // export licence info
      if (log.isDebugEnabled()) {
        log.debug("Syncing license info...");
      }
      MetaDataRingSyncAdapter.get().export((Entity) ServiceLocator.getBean("applicationMetaData"));
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Got error while exporting data into Ring", e);
      }
    }

    try {
      // keystore info
      if (log.isDebugEnabled()) {
        log.debug("Syncing notification config...");
      }
      // Exports the entries of the first KeyStorage entity only. If this throws, the notifications
      // config on the next lines is not exported in this run.
      KeyStoreRingSyncAdapter.get().bulkExport(AssociationSemantics.getToMany(QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")), "entries"));

      // notifications config
      NotificationsConfigRingSyncAdater.get().export((Entity) ServiceLocator.getBean("notificationsConfig"));
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Got error while exporting data into Ring", e);
      }
    }

    try {
      if (log.isDebugEnabled()) {
        log.debug("Syncing trusted certificates...");
      }
      TrustedCertificateRingSyncAdapter.get().bulkExport(QueryOperations.queryGetAll("StorageEntry"));
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Got error while exporting data into Ring", e);
      }
    }

    // The user details converter is initialized before any export in this block. After it come
    // projects, permissions, roles, groups and users, and the auto-join flags are exported only
    // once users are done.
    try {
      ((UserDetailsConverter) ServiceLocator.getBean("userDetailsConverter")).init();

      // projects
      if (log.isDebugEnabled()) {
        log.debug("Syncing projects...");
      }
      ProjectRingSyncAdapter.get().bulkExport(QueryOperations.queryGetAll("Project"));

      // permissions
      if (log.isDebugEnabled()) {
        log.debug("Syncing permissions...");
      }
      // Permissions come from the Permission enum rather than from stored entities, so every
      // defined constant is exported.
      PermissionRingSyncAdapter.get().bulkExport(Sequence.fromArray(Permission.values()));

      // roles
      if (log.isDebugEnabled()) {
        log.debug("Syncing roles...");
      }
      RoleRingSyncAdapter.get().bulkExport(QueryOperations.queryGetAll("Role"));

      // groups
      if (log.isDebugEnabled()) {
        log.debug("Syncing user groups...");
      }
      GroupRingSyncAdapter.get().bulkExport(QueryOperations.queryGetAll("UserGroup"));

      //users
      if (log.isDebugEnabled()) {
        log.debug("Syncing user accounts...");
      }
      UserRingSyncAdapter.get().bulkExport(UserImpl.all());

      //set auto join
      GroupRingSyncAdapter.get().exportAutoJoinFlag(QueryOperations.queryGetAll("UserGroup"));

      // Writes the session's pending changes. It is skipped when any export earlier in this block
      // throws.
      DnqUtils.getCurrentTransientSession().flush();
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Got error while exporting data into Ring", e);
      }
    }
  }

  /**
   * First runs a full resync through the remote API, then registers hub event listeners on the
   * sync adapters, then starts the listening sync beans. Everything sits in one try block, so an
   * exception at any step leaves every later listener unregistered and is only logged as a
   * warning.
   */
  private void setupRingEventListeners() {
    try {
      if (log.isDebugEnabled()) {
        log.debug("Resyncing Ring events...");
      }
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).resyncAll();
      if (log.isDebugEnabled()) {
        log.debug("Startup Ring event sync completed");
      }

      ProjectRingSyncAdapter.get().registerHubEventListeners();
      RoleRingSyncAdapter.get().registerHubEventListeners();
      GroupRingSyncAdapter.get().registerHubEventListeners();
      UserRingSyncAdapter.get().registerHubEventListeners();
      MetaDataRingSyncAdapter.get().registerHubEventListeners();
      TrustedCertificateRingSyncAdapter.get().registerHubEventListeners();
      KeyStoreRingSyncAdapter.get().registerHubEventListeners();

      new ServiceRingEventListener().startListening();

      ((RingBaseUrlSync) ServiceLocator.getBean("ringBaseUrlSync")).startListening();
      ((RingGroupsSync) ServiceLocator.getBean("ringGroupsSync")).startListening();
      ((RingProjectsSync) ServiceLocator.getBean("ringProjectsSync")).startListening();
      ((RingUsersSync) ServiceLocator.getBean("ringUsersSync")).startListening();
      ((RingRolesSync) ServiceLocator.getBean("ringRolesSync")).startListening();
      ((RingUserRolesSync) ServiceLocator.getBean("ringUserRolesSync")).startListening();

    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Got error while installing Ring event listeners", e);
      }
    }
  }

  public boolean isLicenseTypeCompatibleWithRing() {
    // a license not matching the hosting mode is accepted only when every user already has a Ring id
    return (CharismaLicenseChecker.checkFlag(LicenseFlags.HOSTED_SOLUTION) == ConfigurationUtil.isYoutrackHosted() ||
      QueryOperations.getSize(Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
        // Counts users whose Ring data has a null or empty ringUserId; the second condition holds
        // only when that count is 0.
        public boolean accept(Entity it) {
          return isEmpty((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "ringData"), "ringUserId", String.class, null));
        }
      })) == 0);
  }

  /**
   * True for a non-null, non-empty id. Together with isNotEmptySecret, start uses it to decide
   * whether to register the service.
   */
  public static boolean isNotEmptyServiceId(final String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySecret(final String str) {
    return str != null && str.length() > 0;
  }
}
