/*
 * Brings the application up at startup through one static entry point, init, which runs a fixed
 * sequence of database checks, license setup, refactorings, bean warm-up, configuration parsing
 * and background-service starts. Most steps run in their own _Txn.run transaction, while the early
 * checks open a transient session by hand and commit or abort it themselves. Text indexing is
 * paused at the start and resumed only after the Quartz scheduler has started. A failed check
 * throws a RuntimeException that stops init. The helpers read and write the shared
 * applicationMetaData entity, whose setupComplete, touchedByBuild, username and license properties
 * steer later steps.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.server.wadl.generators.WadlGeneratorJAXBGrammarGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.event.EventImportUtil;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.customfields.ProcessDefaultValuesChangeListener;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.UserPermissionsCacheInvalidationListener;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.RestSettings;
import jetbrains.charisma.plugins.AppLifecycleListeners;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.filter.SideBarUpdaterGlobal;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.report.ReportJobProcessor;
import jetbrains.charisma.smartui.shortcuts.CustomShortcutsFeatureFlag;
import jetbrains.charisma.smartui.shortcuts.ShortcutsUtil;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteralContainer;
import jetbrains.mps.businessRules.runtime.impl.RulesSelectorImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;
import jetbrains.youtrack.notifications.analyzer.EventMergingJobProcessor;
import jetbrains.youtrack.notifications.analyzer.EventWatchUtil;
import jetbrains.youtrack.notifications.controller.ProjectTemplatesUtil;
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag;
import jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;
import jetbrains.youtrack.ring.sync.RingUserSyncService;
import jetbrains.youtrack.workflow.ext.StatelessOnScheduleRulesListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.quartz.Scheduler;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ServletListenerAdapter;

public class YouTrackInit {
  /**
   * Chosen once at class load from the hosted test; FAQ_URL below is built on this base with the
   * same test, so a hosted install gets the hosted FAQ page under the hosted help base.
   */
  public static final String helpBaseUrl = ConfigurationUtil.isYoutrackHosted() ? "http://help.example/display/YTHB/" : "http://help.example/display/YTD6/";
  public static final String JETBRAINS_YOUTRACK_URL = "http://tracker.example/";
  public static final String FAQ_URL = helpBaseUrl + (ConfigurationUtil.isYoutrackHosted() ? "YouTrack+InCloud+FAQ" : "FAQ");
  public static final String JETBRAINS_TV_URL = "http://tv.example/";
  public static final String JETBRAINS_TV_CONTENT_URL = "http://tv.example/videocontent/";
  /**
   * A database whose stored touchedByBuild is non-zero and below this value is refused by
   * checkMigrationIsPossible.
   */
  public static final int MIN_BUILD_NUMBER_TO_UPGRAGE = 7220;
  protected static Log log = LogFactory.getLog(YouTrackInit.class);

  static {
    //suppressing jersey warning messages
    Logger.getLogger(WadlGeneratorJAXBGrammarGenerator.class.getName()).setLevel(Level.OFF);
  }

  /**
   * The order of steps matters: the database checks and license update run before any refactoring,
   * so an old-format store, a too-old database or a newer-build database stops startup before
   * anything is changed; checkMigrationIsPossible also runs before checkTouchedByBuild overwrites
   * the stored build number it reads.
   */
  public static void init() {
    if (log.isInfoEnabled()) {
      log.info("YouTrack init...");
    }

    // Indexing stays paused while the refactorings, event recreation and index settings below are
    // applied; the matching resumeIndexing call comes after startQuartz near the end.
    TextIndexOperations.getTextIndexManager().suspendIndexing();

    checkBerkeleyDb();
    checkMigrationIsPossible();
    // True only when system properties supplied a license that passed validation; it later forces
    // userService.init even on a database whose setup is already complete.
    boolean explicitLicense = updateLicense();
    checkTouchedByBuild();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        LocalizationController localizationController = (LocalizationController) ServiceLocator.getBean("localizationController");
        localizationController.init();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (log.isInfoEnabled()) {
          log.info("Ring integration enabled: " + RingSettingsImpl.isIntegrationEnabled());
        }
      }
    });

    if (ConfigurationUtil.isYoutrackHosted()) {
      // ping hub until it responds, at most 50 attempts
      int counter = 0;
      // startHostedHub returns false only on a read timeout, so only timeouts are retried; success
      // or any other error ends the loop at once. With 50 attempts and a 30 second read timeout,
      // retries on timeouts alone can take about 25 minutes.
      while (counter < 50 && !startHostedHub()) {
        counter++;
      }
    }

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity applicationMetaData = (Entity) ServiceLocator.getBean("applicationMetaData");
        boolean setupComplete = (Boolean) PrimitiveAssociationSemantics.get(applicationMetaData, "setupComplete", Boolean.class, null);
        // User setup runs on a database whose setup is not complete, or when a valid license was
        // just supplied through system properties.
        if (!setupComplete || explicitLicense) {
          UserService userService = (UserService) ServiceLocator.getBean("userService");
          userService.init();
        }
      }
    });

    // Refactorings run with unique indexes postponed; the flag is switched back before
    // initUniqueProperties, so that step runs with normal index handling.
    TransientStoreUtil.setPostponeUniqueIndexes(true);
    Refactoring.applyAll();
    TransientStoreUtil.setPostponeUniqueIndexes(false);

    DnqUtils.initUniqueProperties();

    UserPermissionsCacheInvalidationListener permissionsCacheInvalidateListener = (UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener");
    // Started only after the refactorings above, so their data changes happen before the listener
    // is running.
    permissionsCacheInvalidateListener.start();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CharismaLicenseChecker.applyLicenseRestrictions();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both parts are independent: the root restore follows a JVM system property, while the
        // credential update runs when either configured value is non-empty, for example a set
        // email with an empty jabber value still calls updateRootCredentials.
        if (Boolean.getBoolean("jetbrains.charisma.restoreRootPassword")) {
          UserService userService = (UserService) ServiceLocator.getBean("userService");
          userService.restoreRoot("root");
        }
        String rootEmail = ConfigurationParameter.getParameter("root.email");
        String rootJabber = ConfigurationParameter.getParameter("root.jabber");
        if ((rootEmail != null && rootEmail.length() > 0)
          || (rootJabber != null && rootJabber.length() > 0)) {
          UserService userService = (UserService) ServiceLocator.getBean("userService");
          userService.updateRootCredentials(rootEmail, rootJabber);
        }
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity databaseBackupConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        // In this and the following blocks the hashCode result is discarded; the call only fetches
        // the bean inside a transaction so it is created and set up now, as the existing comments
        // further down note.
        databaseBackupConfig.hashCode();
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity entity = (Entity) ServiceLocator.getBean("textIndexSettings");
        entity.hashCode();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SideBarUpdaterGlobal sideBarUpdaterGlobal = (SideBarUpdaterGlobal) ServiceLocator.getBean("sideBarUpdaterGlobal");
        sideBarUpdaterGlobal.hashCode();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        FeatureFlagProvider featureFlagProvider = (FeatureFlagProvider) ServiceLocator.getBean("featureFlagProvider");
        featureFlagProvider.hashCode();
      }
    });

    // Both processors read their wait times here, before startQuartz starts the scheduler further
    // down.
    EventMergingJobProcessor.initTimeToWait();
    NotificationJobProcessor.initTimeToWait();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          Map<String, String> servletInitParameters = ConfigurationParameter.getServletInitParams();
          // In hosted mode the jabber and SMTP enable flags are passed through
          // updateBooleanParameter, which drops a true value once setup is complete.
          if (ConfigurationUtil.isYoutrackHosted()) {
            updateBooleanParameter(servletInitParameters, ConfigurationParameter.ENABLE_JABBER.getKey()[0]);
            updateBooleanParameter(servletInitParameters, ConfigurationParameter.ENABLE_SMTP.getKey()[0]);
          }
          // A parse failure is only logged; initConfiguration below still runs in the same
          // transaction.
          ConfigurationUtil.parseConfiguration(servletInitParameters, false);
        } catch (Exception ex) {
          if (log.isWarnEnabled()) {
            log.warn("Unable to parse configuration from servlet init params (or system properties)", ex);
          }
        }
        ConfigurationUtil.initConfiguration();
      }
    });
    ((RulesSelectorImpl) ServiceLocator.getBean("ruleSelector")).hashCode();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Creating the listener starts the stored on-schedule workflow rules; it then follows rule
        // additions and removals.
        ((StatelessOnScheduleRulesListener) ServiceLocator.getBean("statelessOnScheduleRulesListener")).hashCode();
      }
    });
    ((Security) ServiceLocator.getBean("security")).hashCode();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ProjectTemplatesUtil projectTemplatesUtil = (ProjectTemplatesUtil) ServiceLocator.getBean("projectTemplatesUtil");
        // Adds the template projects inside its own transaction, after security and the rule
        // selector have been fetched.
        projectTemplatesUtil.addProjects();
      }
    });

    ((EventWatchUtil) ServiceLocator.getBean("eventWatchUtil")).hashCode();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        RingHeaderConfig ringConfig = (RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig");
        ringConfig.init();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CaptchaConfigAux captchaConfigAux = (CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux");
        captchaConfigAux.hashCode(); //triggers config initialization
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinkTypeAux issueLinkTypeAux = (IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux");
        issueLinkTypeAux.createIssueLinkTypeIfNotExists();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        RestSettings restSettings = (RestSettings) ServiceLocator.getBean("restSettings");
        restSettings.hashCode();
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity workTimeSettings = (Entity) ServiceLocator.getBean("workTimeSettings");
        workTimeSettings.hashCode(); // touches the singleton to initialize it
      }
    });

    // Read once here and reused in the durability block below, where it also forces a durability
    // reset.
    final boolean recreateEvents = Boolean.getBoolean("jetbrains.youtrack.recreateEvents");
    if (recreateEvents) {
      EventImportUtil.recreateAllPersistentEvents("Recreate events on init", true);
    }

    TextIndexMetaData textIndexMetaData = (TextIndexMetaData) ServiceLocator.getBean("textIndexMetaData");
    // The text index strips wiki markup from indexed text through the wiki processor's
    // remove-markup processor.
    textIndexMetaData.setRemoveWikiFunction(new TextIndexMetaData.RemoveWikiFunction() {
      public String removeWiki(String s) {
        return CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(s).processSafe();
      }
    });

    TextIndexManager textIndexManager = (TextIndexManager) ServiceLocator.getBean("textIndexManager");
    // These three issue fields are excluded from similarity matching.
    textIndexManager.setSimilarityIgnoredField("Issue", "issue id");
    textIndexManager.setSimilarityIgnoredField("Issue", "attachments");
    textIndexManager.setSimilarityIgnoredField("Issue", "comments");

    // initializing uptime
    MaintenanceUtil.getUptime();

    AppLifecycleListeners appLifecycleListeners = (AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners");
    appLifecycleListeners.start();

    // Fetched only so the bean is created; the bean name is spelled as registered.
    ProcessDefaultValuesChangeListener defaultValuesChangeListener = (ProcessDefaultValuesChangeListener) ServiceLocator.getBean("defaultValuesChangeLisetener");
    defaultValuesChangeListener.hashCode();
    // Installs the per-request logging context once the servlet-level setup above is done.
    installLoggingListener();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The reset reason names the property that triggered it, with recreateEvents winning when
        // both are set. Afterwards durability is restarted if its feature flag is on, or reset
        // again with a different reason if it is off.
        if (recreateEvents || Boolean.getBoolean("jetbrains.youtrack.durability.forceReset")) {
          String forceResetDurabilityKey = recreateEvents ? "jetbrains.youtrack.recreateEvents" : "jetbrains.youtrack.durability.forceReset";
          ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).reset("applying key " + forceResetDurabilityKey + " on init", (Entity) ServiceLocator.getBean("notificationDurability"));
        }
        if (((NotificationDurabilityFeatureFlag) ServiceLocator.getBean("notificationDurabilityFeatureFlag")).isEnabled()) {
          ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).restart((Entity) ServiceLocator.getBean("notificationDurability"));
        } else {
          ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).reset("disabling of feature flag on init", (Entity) ServiceLocator.getBean("notificationDurability"));
        }
      }
    });

    RingUserSyncService ringUserSyncService = (RingUserSyncService) ServiceLocator.getOptionalBean("ringSyncService");

    // startQuartz refreshes every custom schedule literal before starting the scheduler; any
    // failure is rethrown as a RuntimeException, which ends init before indexing resumes.
    startQuartz();

    TextIndexOperations.getTextIndexManager().resumeIndexing();

    // report job processor is started after text indexing is resumed
    ReportJobProcessor reportJobProcessor = (ReportJobProcessor) ServiceLocator.getBean("reportJobProcessor");
    reportJobProcessor.start();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Shortcuts are applied only with the feature flag on; on failure the stored
        // serverShortcuts value is cleared to null so the failed set is not kept, and startup
        // continues.
        if (((CustomShortcutsFeatureFlag) ServiceLocator.getBean("customShortcutsFeatureFlag")).isEnabled()) {
          try {
            ShortcutsUtil.applyCurrent();
          } catch (Exception ex) {
            if (log.isWarnEnabled()) {
              log.warn("Failed to apply custom shortcuts", ex);
            }
            PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", null, String.class);
          }
        }
      }
    });
    if (log.isInfoEnabled()) {
      log.info("YouTrack init complete");
    }
  }

  /**
   * Checked exceptions from the literal update or the scheduler start are wrapped in a
   * RuntimeException.
   */
  private static void startQuartz() throws RuntimeException {
    try {
      ((CustomScheduleLiteralContainer) ServiceLocator.getBean("customScheduleLiteralContainer")).updateAllLiterals();
      Scheduler scheduler = (Scheduler) ServiceLocator.getBean("quartzScheduler");
      scheduler.start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Works in two phases. A transaction first stores a license given by system properties if it
   * validates. A hand-managed session then fills in the free license on an unfinished setup whose
   * stored license or username is empty.
   */
  private static boolean updateLicense() {
    final Wrappers._boolean result = new Wrappers._boolean(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
        String userName = System.getProperty("jetbrains.youtrack.licenseName");
        String licenseKey = System.getProperty("jetbrains.youtrack.licenseKey");
        // Both properties must be non-empty; if either is missing, nothing is read or stored in
        // this phase.
        if (userName != null && userName.length() > 0 && licenseKey != null && licenseKey.length() > 0) {
          String error = CharismaLicenseChecker.getLicenseError(userName, licenseKey);
          if (error == null || error.length() == 0) {
            PrimitiveAssociationSemantics.setBlob(amd, "username", userName);
            PrimitiveAssociationSemantics.setBlob(amd, "license", licenseKey);
            // A valid explicit license also marks setup complete, which makes the free-license
            // fallback below skip.
            PrimitiveAssociationSemantics.set(amd, "setupComplete", true, Boolean.class);
            result.value = true;
          } else {
            if (log.isErrorEnabled()) {
              log.error("Invalid license data provided, falling back. Error: " + error);
            }
          }
        }
      }
    });

    // The session is committed or aborted here only if no session was open on entry, so a caller's
    // session is left to the caller; hadException stays true when the body throws, leading to
    // abort.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession();
    boolean hadException = true;
    try {
      Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
      boolean setupComplete = (Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null);
      if (!setupComplete) {
        // Either part being empty replaces both: with a username stored but an empty license, both
        // are overwritten with the free pair.
        if (isEmptyString4(PrimitiveAssociationSemantics.getBlobAsString(amd, "license"))
          || isEmptyString3(PrimitiveAssociationSemantics.getBlobAsString(amd, "username"))) {
          Tuples._2<String, String> license = CharismaLicenseChecker.getFreeLicense();
          // A free license with an empty name or key stops startup; the owned session is aborted
          // since hadException is still true.
          if (isEmptyString2(license._0()) || isEmptyString1(license._1())) {
            throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YouTrackInit.Free_pack_license_is_invalid"));
          }
          PrimitiveAssociationSemantics.setBlob(amd, "username", license._0());
          PrimitiveAssociationSemantics.setBlob(amd, "license", license._1());
        }
      }
      hadException = false;
    } finally {
      if (ownsSession && session.isOpened()) {
        if (hadException) {
          session.abort();
        } else {
          session.commit();
        }
      }
    }
    // Only the first phase sets this flag; storing the free license never makes it true.
    return result.value;
  }

  /**
   * Refuses to start a database whose setup is not complete while its store directory still holds
   * files ending in .jdb.
   */
  private static void checkBerkeleyDb() {
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession();
    boolean hadException = true;
    try {
      Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
      boolean setupComplete = (Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null);
      if (!setupComplete) {
        PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
        // listFiles returns null when the location is not a readable directory; the null test then
        // lets the check pass.
        File[] jeFiles = new File(store.getLocation()).listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.endsWith(".jdb");
          }
        });
        if (jeFiles != null && jeFiles.length > 0) {
          throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YouTrackInit.Old_format_database_exists_and_should_be_converted_Look_at_http_//confluence_jetbrains_net/display/YTD3/Converting_Database_for_YouTrack_Upgrade_for_details"));
        }
      }
      hadException = false;
    } finally {
      if (ownsSession && session.isOpened()) {
        if (hadException) {
          session.abort();
        } else {
          session.commit();
        }
      }
    }
  }

  public static void checkMigrationIsPossible() {
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession();
    boolean hadException = true;
    try {
      Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
      int touchedByBuild = (Integer) PrimitiveAssociationSemantics.get(amd, "touchedByBuild", Integer.class, null);
      // Zero skips the check. For example, 7000 is refused, while 7220 or above passes.
      if (touchedByBuild != 0 && touchedByBuild < MIN_BUILD_NUMBER_TO_UPGRAGE) {
        String currentVersion = ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion();
        String oldVersion;
        String oldVersions;
        try {
          // The major number before the first dot, minus one, names the required intermediate
          // release. For example "6.2" gives "6", then 5, so "5.0" and "5.x". A version with no
          // dot makes substring throw, and the catch falls back to the fixed values.
          final String prevVersionStr = trim(currentVersion.substring(0, currentVersion.indexOf(".")));
          int prevVersion = Integer.parseInt(prevVersionStr) - 1;
          oldVersion = prevVersion + ".0";
          oldVersions = prevVersion + ".x";
        } catch (Throwable ignore) {
          /*invalid version format, fall back to 5.0 here */
          oldVersion = "5.0";
          oldVersions = "5.x";
        }
        // Reaching this point always throws, so an owned session is aborted.
        throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YouTrackInit.Warning_You_are_using_YouTrack_version_older_than_{0}_YouTrack_upgrade_cannot_be_started_because_it_might_corrupt_the_database_You_must_upgrade_to_YouTrack_{1}_first_and_then_to_YouTrack_{2}_Please_refer_to_upgrade_manual_for_more_details", oldVersion, oldVersions, currentVersion));
      }
      hadException = false;
    } finally {
      if (ownsSession && session.isOpened()) {
        if (hadException) {
          session.abort();
        } else {
          session.commit();
        }
      }
    }
  }

  /**
   * Refuses a database last written by a newer build unless the system property read below is
   * true, then records the running build number in applicationMetaData.
   */
  public static void checkTouchedByBuild() {
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession();
    boolean hadException = true;
    try {
      // Boolean.getBoolean is true only when this system property is set to "true"; then the
      // downgrade refusal is skipped.
      boolean ignoreDowngrade = Boolean.getBoolean("jetbrains.charisma.suckTheTractorDriversDick");
      Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
      int touchedByBuild = (Integer) PrimitiveAssociationSemantics.get(amd, "touchedByBuild", Integer.class, null);
      try {
        CentralManager centralManager = (CentralManager) ServiceLocator.getBean("centralManager");
        // Only the first space-separated token of the build string is parsed; for example "7300 x"
        // gives 7300. A non-numeric token throws NumberFormatException, caught below, which skips
        // both the check and the write.
        Integer currentBuild = Integer.valueOf(centralManager.getAppicationBuild().split(" ")[0]);
        if ((currentBuild != null)) {
          // For example, stored 7400 with running 7300 is refused, while running 7500 passes and
          // stores 7500.
          if (currentBuild < touchedByBuild && !ignoreDowngrade) {
            throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YouTrackInit.Your_database_was_touched_by_YouTrack_build_{0}_Downgrade_is_denied_please_restore_your_database_from_backup", touchedByBuild));
          }
          // The running build is written even when it is lower and the downgrade was allowed, so
          // touchedByBuild can go down.
          PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "touchedByBuild", currentBuild, Integer.class);
        }
      } catch (NumberFormatException ignore) {/*noop*/}
      hadException = false;
    } finally {
      if (ownsSession && session.isOpened()) {
        if (hadException) {
          session.abort();
        } else {
          session.commit();
        }
      }
    }
  }

  /**
   * For example, a value of "true" on a database whose setup is complete is replaced with null in
   * the map; "false", a missing key or an incomplete setup leave the map as it is.
   */
  private static void updateBooleanParameter(Map<String, String> servletInitParameters, String key) {
    boolean paramValue = Boolean.parseBoolean(MapSequence.fromMap(servletInitParameters).get(key));
    if (paramValue && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) {
      MapSequence.fromMap(servletInitParameters).put(key, null);
    }
  }

  /**
   * Sends one blocking GET to the hub to wake it and logs the first line of the reply. The return
   * value tells the retry loop in init whether to stop: false means retry.
   */
  private static boolean startHostedHub() {
    try {
      String ringUrl = ConfigurationParameter.getParameter("jetbrains.youtrack.ring.url");
      ringUrl = ringUrl.toLowerCase() + "/api/rest/users/me";
      if (ringUrl.startsWith("https")) {
        ringUrl = ringUrl.replace("https", "http");
      }
      if (log.isInfoEnabled()) {
        log.info("Sending blind http request to ring server to make it starting in parallel");
      }

      URL url = new URL(ringUrl);
      URLConnection connection = url.openConnection();
      // Only the read timeout is set; when it expires, SocketTimeoutException leads to a false
      // return.
      connection.setReadTimeout(30 * 1000);
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      try {
        if (log.isInfoEnabled()) {
          log.info("Line returned from HUB " + reader.readLine());
        }
      } finally {
        reader.close();
      }
      return true;
    } catch (SocketTimeoutException timoutException) {
      if (log.isErrorEnabled()) {
        log.error("Timout on wiating for hub", timoutException);
      }
      return false;
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Cannot open connection to hub", e);
      }
      // Any other failure, including a bad or missing URL setting, counts as done, so init stops
      // retrying.
      return true;
    }
  }


  /**
   * Registers a servlet listener that puts a "user@address" value under the log4j MDC key username
   * for each request and removes it when the request ends.
   */
  private static void installLoggingListener() {
    BaseApplication.getServlet().addListener(new ServletListenerAdapter() {
      @Override
      public void startRequestProcessing(final HttpServletRequest request, HttpServletResponse response, MainServlet servlet) {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Entity who = CurrentUserResidence.getResident();
            StringBuilder sb = new StringBuilder(20);
            if (!EntityOperations.equals(who, null)) {
              sb.append((String) PrimitiveAssociationSemantics.get(who, "login", String.class, "<no user>"));
            } else {
              sb.append("internal");
            }
            if (request != null) {
              sb.append('@').append(request.getRemoteAddr());
            }
            MDC.put("username", sb.toString());
          }
        });
      }

      @Override
      public void finishRequestProcessing() {
        // Clears the thread-local MDC value set at request start, so later log lines on the same
        // thread do not show this request's user.
        MDC.remove("username");
      }
    });
  }

  /**
   * The four isEmptyString helpers are identical: true for null or a zero-length string, false
   * otherwise, including for blank strings.
   */
  public static boolean isEmptyString1(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyString2(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyString3(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyString4(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null-safe: returns null for null input, otherwise String.trim.
   */
  public static String trim(String str) {
    return str == null ? null : str.trim();
  }
}
