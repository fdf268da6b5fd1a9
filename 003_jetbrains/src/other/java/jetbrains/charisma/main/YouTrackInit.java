/*
 * Runs the startup sequence of the application. Each step runs in its own transient store session:
 * the session is committed when the step succeeds, and aborted and rethrown when it fails, so any
 * failing step stops the rest of the startup. Text indexing is suspended after the first step and
 * resumed in a finally block. That keeps indexing from staying suspended even when a later step
 * throws. In order, the steps load application metadata, apply refactorings, set up unique
 * properties and then create or load the defaults: issue and link types, roots, permissions, the
 * root and guest users, and settings. Listeners and lifecycle hooks are registered last.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

public class YouTrackInit {
  /**
   * Base address for help pages; it is public and non-final, so any code can reassign it at run
   * time.
   */
  public static String helpBaseUrl = "http://wiki.example/display/YTD2/";

  public static void init() {
    // Each step repeats this pattern: the flag is true only when no session was active, and only
    // then are the commit and abort calls made.
    boolean applyTempSession0 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tempSession0 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_0");
    try {
      // Application metadata is loaded before indexing is suspended and before any refactoring
      // runs.
      jetbrains.charisma.persistent.ApplicationMetaDataImpl.getInstance();
    } catch (Throwable t) {
      if (applyTempSession0) {
        TransientStoreUtil.abort(t, tempSession0);
      }
      // Checked throwables are wrapped so that init can throw without declaring them; the wrapped
      // error ends the startup.
      throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
    } finally {
      if (applyTempSession0) {
        TransientStoreUtil.commit(tempSession0);
      }
    }
    // Indexing stays suspended through every step up to the finally block at the end, which
    // resumes it even when a step throws.
    jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations.getTextIndexManager().suspendIndexing();
    try {
      boolean applyTempSession1 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession1 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_1");
      try {
        // Refactorings get their own session, so their changes are committed before unique
        // properties are set up on the next line.
        jetbrains.charisma.refactoring.Refactoring.applyAll();
      } catch (Throwable t) {
        if (applyTempSession1) {
          TransientStoreUtil.abort(t, tempSession1);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession1) {
          TransientStoreUtil.commit(tempSession1);
        }
      }
      // Runs between sessions, after the refactoring session has been committed.
      jetbrains.teamsys.dnq.runtime.util.DnqUtils.initUniqueProperties();
      boolean applyTempSession2 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession2 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_2");
      try {
        // Metadata is fetched again, this time after the refactorings have been applied.
        jetbrains.charisma.persistent.ApplicationMetaDataImpl.getInstance();
      } catch (Throwable t) {
        if (applyTempSession2) {
          TransientStoreUtil.abort(t, tempSession2);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession2) {
          TransientStoreUtil.commit(tempSession2);
        }
      }
      boolean applyTempSession3 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession3 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_3");
      try {
        // Both creations share one session, so a failure while creating link types also aborts the
        // issue types created just before, when the session is owned here.
        jetbrains.charisma.service.IssueTypeService.createIssueTypeIfNotExists();
        jetbrains.charisma.persistent.IssueLinkTypeImpl.createIssueLinkTypeIfNotExists();
      } catch (Throwable t) {
        if (applyTempSession3) {
          TransientStoreUtil.abort(t, tempSession3);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession3) {
          TransientStoreUtil.commit(tempSession3);
        }
      }
      boolean applyTempSession4 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession4 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_4");
      try {
        // Loads or creates the user group root in its own session.
        jetbrains.charisma.persistent.UserGroupRootImpl.getRoot();
      } catch (Throwable t) {
        if (applyTempSession4) {
          TransientStoreUtil.abort(t, tempSession4);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession4) {
          TransientStoreUtil.commit(tempSession4);
        }
      }
      boolean applyTempSession5 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession5 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_5");
      try {
        // The permissions map is built before the user setup below runs.
        jetbrains.charisma.persistent.PermissionImpl.initPermissionsMap();
      } catch (Throwable t) {
        if (applyTempSession5) {
          TransientStoreUtil.abort(t, tempSession5);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession5) {
          TransientStoreUtil.commit(tempSession5);
        }
      }
      boolean applyTempSession6 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession6 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_6");
      try {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case, for example -Djetbrains.charisma.restoreRootPassword=true. In that case the root
        // user is restored with the given argument; otherwise it is created only if it is absent.
        if (Boolean.getBoolean("jetbrains.charisma.restoreRootPassword")) {
          UserService.restoreRoot("root");
        } else {
          UserService.createRootIfNotExists();
        }
        // Runs on both branches, so the guest user is checked on every startup.
        UserService.checkGuest();
      } catch (Throwable t) {
        if (applyTempSession6) {
          TransientStoreUtil.abort(t, tempSession6);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession6) {
          TransientStoreUtil.commit(tempSession6);
        }
      }
      boolean applyTempSession7 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession7 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_7");
      try {
        // Loads or creates the issue view root.
        jetbrains.charisma.persistent.IssueViewRootImpl.getRoot();
      } catch (Throwable t) {
        if (applyTempSession7) {
          TransientStoreUtil.abort(t, tempSession7);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession7) {
          TransientStoreUtil.commit(tempSession7);
        }
      }
      boolean applyTempSession8 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession8 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_8");
      try {
        // Loads or creates the backup configuration.
        jetbrains.charisma.persistent.DatabaseBackupConfigImpl.getInstance();
      } catch (Throwable t) {
        if (applyTempSession8) {
          TransientStoreUtil.abort(t, tempSession8);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession8) {
          TransientStoreUtil.commit(tempSession8);
        }
      }
      boolean applyTempSession9 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession9 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_9");
      try {
        // Loads or creates the text index settings.
        jetbrains.charisma.maintenance.TextIndexSettingsImpl.getInstance();
      } catch (Throwable t) {
        if (applyTempSession9) {
          TransientStoreUtil.abort(t, tempSession9);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession9) {
          TransientStoreUtil.commit(tempSession9);
        }
      }

      boolean applyTempSession10 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession tempSession10 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_10");
      try {
        // Configuration is initialised last among the session-wrapped steps.
        ConfigurationUtil.initConfiguration();
      } catch (Throwable t) {
        if (applyTempSession10) {
          TransientStoreUtil.abort(t, tempSession10);
        }
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        if (applyTempSession10) {
          TransientStoreUtil.commit(tempSession10);
        }
      }


      // Listeners are registered only after all data setup has committed, and outside any session
      // opened here.
      jetbrains.charisma.smartadmin.admin2.ProjectUtil.addListeners();
      jetbrains.charisma.main.PermissionUtil.addListeners();
      ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).init();

      // The result is discarded; only the call's side effect matters here.
      jetbrains.charisma.maintenance.MaintenanceUtil.getUptime();

      ((jetbrains.charisma.plugins.AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners")).start();
    } finally {
      // Always runs, pairing with the suspendIndexing call above, whether startup finished or
      // threw.
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }
}
