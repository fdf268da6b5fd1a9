/*
 * Registered as a start listener that waits for every other ServiceLocatorListener bean. On every
 * start it pauses the storage-size job; then, only while setupComplete is not true, it stores
 * setup in two transactions. The first writes the permission scheme, guest and root with their
 * permissions, and root's saved searches and watch rules. The second stores the base URL, applies
 * the configuration, unbans both users and sets setupComplete. The flag is written last, so the
 * early return is taken only once both transactions have run. The base URL comes from
 * ProgramServer.baseUrl, which is set before the program starts.
 */
package jetbrains.charisma.standalone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.security.DefaultPermissionScheme;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.RefactoringFilterContext;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocatorListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Test scope: stores what a setup completed with a licence leaves behind, before the program's own
 * start (YouTrackInit) runs on the data: the roles and groups of UserService.init, root as
 * BaseSecurity.doCreateRoot makes it (administrator permissions, saved searches, watch rules) and
 * guest. Without a licence no user can be made, so root and guest come through the program's import
 * path (banned, no seat) and are unbanned raw; then the base URL (the address the test start serves
 * on) is stored and applied, and setup is marked complete, after the saved-query conversion that a
 * first start records before setup completes (RefactoringFilterContext). Runs after the program's
 * other start listeners, as UserService.init runs inside YouTrackInit. On every start it holds the
 * hourly count of the occupied disk space: until that count the store counts as empty, and once
 * counted, the unlicensed limit (none) refuses every new comment and attachment.
 */
public class SetUpBehindLicenceCheck extends ServiceLocatorAdapter implements BeanFactoryAware {
  /**
   * Names of every other start listener bean; they are returned as this bean's dependees, so this
   * bean runs after them.
   */
  private List<String> others = new ArrayList<String>();

  public void setBeanFactory(BeanFactory factory) {
    // Lists listener beans without creating them (no non-singletons, no eager init), and skips
    // this class's own bean by its type.
    for (String name : ((ListableBeanFactory) factory).getBeanNamesForType(ServiceLocatorListener.class, false, false)) {
      if (!factory.isTypeMatch(name, SetUpBehindLicenceCheck.class)) {
        others.add(name);
      }
    }
  }

  @Override
  public List<String> getDependeeNames() {
    return others;
  }

  @Override
  public void onAfterInit() {
    // A scheduler failure is rethrown unchecked, which stops this listener.
    try {
      ((Scheduler) ServiceLocator.getBean("quartzScheduler")).pauseJob("AdministrativeTasks.InvalidateStorageAndBackupSize", Scheduler.DEFAULT_GROUP);
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
    final Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
    // Once setup is complete, as on a restart on the same data folder, nothing more is stored.
    if (_Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null);
      }
    })) {
      return;
    }
    final UserService users = (UserService) ServiceLocator.getBean("userService");
    final Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    final InternalPermissionManager permissions = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The five permission groups are added from observer up to admin. Then come the new-users
        // group, with reporter permissions and the flag true, and the reporters group, with the
        // flag false; all users fall under observer.
        DefaultPermissionScheme dps = new DefaultPermissionScheme();
        dps.addPermissionGroup(users.getObserverPermissionGroup(), users.getObserverPermissionGroupDescription(), users.getObserverDefaultPermissions());
        dps.addPermissionGroup(users.getReporterPermissionGroup(), users.getReporterPermissionGroupDescription(), users.getReporterDefaultPermissions());
        dps.addPermissionGroup(users.getDeveloperPermissionGroup(), users.getDeveloperPermissionGroupDescription(), users.getDeveloperDefaultPermissions());
        dps.addPermissionGroup(users.getProjectAdminPermissionGroup(), users.getProjectAdminPermissionGroupDescription(), users.getProjectAdminDefaultPermissions());
        dps.addPermissionGroup(users.getAdminPermissionGroup(), users.getAdminPermissionGroupDescription(), users.getAdminDefaultPermissions());
        // The localized name of the new-users group is trimmed of surrounding whitespace.
        dps.addUserGroup(localizer.localizedMsg("youtrack.group.new_users_name").trim(), localizer.localizedMsg("youtrack.group.new_users_description"), users.getReporterPermissionGroup(), true);
        dps.addUserGroup(users.getReporterUserGroup(), localizer.localizedMsg("youtrack.group.reporters_description"), users.getReporterPermissionGroup(), false);
        dps.setAllUsersGroupPermissionGroup(users.getObserverPermissionGroup());
        ((Security) ServiceLocator.getBean("security")).initPermissionScheme(dps);

        // Each user is made through UserImpl.constructor with true, gets its own login as its
        // hashed password, and is granted one group's default permissions over an empty set of
        // projects.
        Entity guest = UserImpl.constructor(UserService.GUEST_LOGIN, true);
        PrimitiveAssociationSemantics.set(guest, "fullName", localizer.localizedMsg("yoturack.uses.guest.name"), String.class);
        PrimitiveAssociationSemantics.setHashed(guest, "password", UserService.GUEST_LOGIN);
        permissions.grantPermissionsToUser(users.getObserverPermissionGroup(), guest, users.getObserverDefaultPermissions(), QueryOperations.<Entity>empty("Project"));

        Entity root = UserImpl.constructor(UserService.ROOT_LOGIN, true);
        PrimitiveAssociationSemantics.set(root, "fullName", UserService.ROOT_LOGIN, String.class);
        PrimitiveAssociationSemantics.setHashed(root, "password", UserService.ROOT_LOGIN);
        permissions.grantPermissionsToUser(users.getAdminPermissionGroup(), root, users.getAdminDefaultPermissions(), QueryOperations.<Entity>empty("Project"));
        // Flushed, so that root is stored before its search request and watch rules are looked up
        // or made.
        DnqUtils.getCurrentTransientSession().flush();
        Entity searchRequest = SearchRequestImpl.getSearchRequest(root);
        // Root gets three watch rules, each with its query in the application's locale: reported
        // by me, assigned to me, and commented by me. Assigned to me also notifies on new issues
        // and becomes the create watch.
        DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(root, DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(searchRequest, "youtrack.savedsearch.reported_by_me.name", DefaultSavedQueriesContainer.getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale()))));
        Entity rule = WatchRuleImpl.getOrCreate(root, DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(searchRequest, "youtrack.savedsearch.assigned_to_me.name", DefaultSavedQueriesContainer.getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale())));
        DefaultSavedQueriesContainer.setWatch(rule);
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, rule);
        DefaultSavedQueriesContainer.setCreateWatch(rule);
        DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(root, DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(searchRequest, "youtrack.savedsearch.commented_by_me.name", DefaultSavedQueriesContainer.getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale()))));
        // the first start ran the conversion of old-language saved queries before setup was
        // complete: it converted nothing and recorded itself as applied
        new RefactoringFilterContext().apply(amd);
      }
    });
    // Runs after the first transaction has finished, so the users and the scheme exist before the
    // configuration is applied.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // setup's System step stores the address the program is served on, unless the start's
        // parameters gave one, and setup then applies the configuration
        Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
        if (PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null) == null) {
          PrimitiveAssociationSemantics.set(config, "baseUrl", ProgramServer.baseUrl, String.class);
        }
        // Flushed first, so the stored base URL is in place when the configuration is applied.
        DnqUtils.getCurrentTransientSession().flush();
        ConfigurationUtil.initConfiguration();
        // Root and guest are unbanned by setting their flag directly.
        for (String login : Arrays.asList(UserService.ROOT_LOGIN, UserService.GUEST_LOGIN)) {
          PrimitiveAssociationSemantics.set(UserImpl.findUser(login), "banned", false, Boolean.class);
        }
        // Written last, so the early return above is taken only once everything else has been
        // stored.
        PrimitiveAssociationSemantics.set(amd, "setupComplete", true, Boolean.class);
      }
    });
  }
}
