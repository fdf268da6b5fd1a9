/*
 * Tests the notification analysis directly: the class setup starts the program, creates three
 * users (two with a READ_ISSUE role, one taken out of every group) and the project NO while the
 * rule engine ignores the thread. Each test has withWatchedIssues build two issues, a shared saved
 * search with watch rules and a watched tag inside a session that is aborted afterwards, so no
 * test sees another's data. analyze folds the RuleTypes into a mask and fills an empty
 * NotificationTasks through the analyzer bean, and recipients turns its user keys into a sorted
 * list of logins.
 */
package jetbrains.youtrack.notifications.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The notification job's analysis of an issue change: which watchers of saved searches and
 * tags get a notification, through the program's "notificationIssueAnalyzer" bean and
 * its tag analyzer job. No user holds a seat without a licence: the watchers are imported (banned)
 * users, whom the job drops before any message is built, so the test stops at the recipients the
 * analysis decides. Issues and folders are made in aborted sessions (committing an issue runs the
 * workflow listeners the start behind the licence check leaves uninitialised).
 */
public class NotificationAnalyzerTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // The current thread is registered as ignored with the rule engine before this transaction and
    // removed after it, so the roles, group changes and project are written with that thread
    // ignored.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String login : new String[]{"searcher", "tagger", "blind"}) {
          Entity user = UserImpl.constructor(login, true);
          // The blind user gets no role, and the loops below take away the group access that would
          // otherwise let him read issues.
          if (!login.equals("blind")) {
            Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
            DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
            Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
            DirectedAssociationSemantics.setToOne(userRole, "role", role);
            // The UserRole joins the user through an aggregation, pointing to a role that holds
            // only the issue-reading permission.
            AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
          }
        }
        // the prepared installation lets all users read issues: the blind user may read none
        for (Entity groupRole : Sequence.fromIterable(AssociationSemantics.getToMany(UserGroupImpl.getAllUsersGroup(), "groupRoles")).toListSequence()) {
          // The association is copied into a list first, because the loop removes from the same
          // association it walks.
          EntityOperations.remove(groupRole);
        }
        for (Entity group : Sequence.fromIterable(AssociationSemantics.getToMany(UserImpl.findUser("blind"), "groups")).toListSequence()) {
          // The same copy-then-remove order is used, leaving the blind user in no group at all.
          UndirectedAssociationSemantics.removeManyToMany(UserImpl.findUser("blind"), "groups", "users", group);
        }
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Notified", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "NO", String.class);
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  private static Entity user(String login) {
    return UserImpl.findUser(login);
  }

  /**
   * Runs the check with issues created in January 2020 and January 2021: the searcher watches
   * updates of the issues of his saved search for January 2020, the tagger watches comments and
   * tagging of the issues of his tag, which the 2020 issue has, and updates of the searcher's
   * saved search, shared with all users; so does the blind user, who may not read issues.
   */
  private static void withWatchedIssues(_FunctionTypes._void_P3_E0<Entity, Entity, Entity> check) {
    // getCurrentTransientSession inside the check returns this session; it is aborted in the
    // finally even when the check fails, so issues, rules and tags never commit.
    TransientStoreSession session = DnqUtils.beginTransientSession("notifications");
    try {
      // The two fixed creation times put only the first issue inside the saved query's "created:
      // 2020-01" range.
      Entity of2020 = issue(session, 1, 1579046400000L);
      Entity of2021 = issue(session, 2, 1610668800000L);
      Entity search = SavedQueryImpl.findOrCreate("Old ones", "created: 2020-01", SearchRequestImpl.getSearchRequest(user("searcher")), false, new String[]{"name", "searchRequest"});
      WatchRuleImpl.getOrCreate(user("searcher"), search, RuleType.NOTIFY_ON_ISSUE_UPDATE.set(0, true));
      WatchRuleImpl.getOrCreate(user("blind"), search, RuleType.NOTIFY_ON_ISSUE_UPDATE.set(0, true));
      // The tagger's and the blind user's rules are on the searcher's search, so they count only
      // while the search is shared with them.
      WatchRuleImpl.getOrCreate(user("tagger"), search, RuleType.NOTIFY_ON_ISSUE_UPDATE.set(0, true));
      ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(search, "SavedQuery")).setShareGroup(jetbrains.charisma.persistence.security.UserGroupImpl.getAllUsersGroup(), search);
      Entity tag = IssueTagImpl.findOrCreate(user("tagger"), "Mine", new String[]{"owner", "name"});
      // The inner set marks tagging and the outer one adds comments, both starting from 0; with no
      // update flag, the tagger hears of updates only through the shared search.
      WatchRuleImpl.getOrCreate(user("tagger"), tag, RuleType.NOTIFY_ON_COMMENT_POST.set(RuleType.NOTIFY_ON_TAG.set(0, true), true));
      // Only of2020 carries the tag, so of2021 is held by neither the tag nor the search.
      IssueTagImpl.addTag(of2020, user("tagger"), "Mine");
      check.invoke(of2020, of2021, tag);
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static Entity issue(TransientStoreSession session, long number, long created) {
    Entity issue = session.newEntity("Issue");
    DirectedAssociationSemantics.setToOne(issue, "project", ProjectImpl.findProject("NO"));
    PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
    PrimitiveAssociationSemantics.set(issue, "created", created, Long.class);
    return issue;
  }

  private static NotificationTasks analyze(Entity issue, RuleType... changes) {
    int mask = 0;
    for (RuleType change : changes) {
      mask = change.set(mask, true);
    }
    // A fresh NotificationTasks for each call, so one call's results never mix with another's.
    NotificationTasks tasks = new NotificationTasks();
    ((NotificationIssueAnalyzer) ServiceLocator.getBean("notificationIssueAnalyzer")).analyze(issue, mask, tasks);
    return tasks;
  }

  private static List<String> recipients(NotificationTasks tasks) {
    List<String> logins = new ArrayList<String>();
    // A null or empty result gives an empty list; sorting makes the comparison with Arrays.asList
    // independent of the map's key order.
    if (tasks != null && tasks.isNotEmpty()) {
      for (Entity user : tasks.getTasks().keySet()) {
        logins.add(PrimitiveAssociationSemantics.get(user, "login", String.class, null));
      }
    }
    Collections.sort(logins);
    return logins;
  }

  /**
   * An update of the 2020 issue goes to the watchers of the saved search that holds it (not to
   * the user who may not read it), while it is shared with them; a comment
   * goes to the tag's watcher, with the tag as the reason; a change of an issue no watched folder
   * holds goes to nobody.
   */
  @Test
  public void issueChangeGoesToTheWatchersOfItsFolders() {
    withWatchedIssues(new _FunctionTypes._void_P3_E0<Entity, Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021, Entity tag) {
        NotificationTasks updated = analyze(of2020, RuleType.NOTIFY_ON_ISSUE_UPDATE);
        Assert.assertEquals(Arrays.asList("searcher", "tagger"), recipients(updated));
        // Each recipient's CompositeReason records what made him a recipient: for the searcher,
        // one saved search and an update subreason.
        CompositeReason reason = updated.getTasks().get(user("searcher"));
        Assert.assertEquals(1, Sequence.fromIterable(reason.getSavedSearches()).count());
        Assert.assertNotNull(reason.subreason(RuleType.NOTIFY_ON_ISSUE_UPDATE));

        NotificationTasks commented = analyze(of2020, RuleType.NOTIFY_ON_COMMENT_POST);
        Assert.assertEquals(Arrays.asList("tagger"), recipients(commented));
        Assert.assertEquals(Arrays.asList(tag), Sequence.fromIterable(commented.getTasks().get(user("tagger")).getTags()).toListSequence());

        // With both flags set, each watcher appears once, since tasks are keyed by user.
        Assert.assertEquals(Arrays.asList("searcher", "tagger"), recipients(analyze(of2020, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_COMMENT_POST)));
        Assert.assertFalse(analyze(of2021, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_COMMENT_POST).isNotEmpty());
        // No rule here carries the vote flag, so a vote reaches nobody.
        Assert.assertFalse(analyze(of2020, RuleType.NOTIFY_ON_VOTE).isNotEmpty());

        // the search is no longer shared: its owner's rule alone is kept
        Entity search = SavedQueryImpl.findSavedQuery(SearchRequestImpl.getSearchRequest(user("searcher")), "Old ones", "created: 2020-01");
        ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(search, "SavedQuery")).setShareGroup(null, search);
        // Once the search is unshared, the tagger's and the blind user's rules on it no longer
        // count.
        Assert.assertEquals(Arrays.asList("searcher"), recipients(analyze(of2020, RuleType.NOTIFY_ON_ISSUE_UPDATE)));
      }
    });
  }

  /**
   * A saved search whose query no longer parses notifies nobody (the analysis logs it and goes on).
   */
  @Test
  public void savedSearchWithABrokenQueryNotifiesNobody() {
    withWatchedIssues(new _FunctionTypes._void_P3_E0<Entity, Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021, Entity tag) {
        Entity search = SavedQueryImpl.findSavedQuery(SearchRequestImpl.getSearchRequest(user("searcher")), "Old ones", "created: 2020-01");
        ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(search, "SavedQuery")).setQuery("#Nonexistent", System.currentTimeMillis(), search);
        // The query is replaced with one naming an unknown tag; the analysis returns empty tasks
        // without throwing.
        Assert.assertFalse(analyze(of2020, RuleType.NOTIFY_ON_ISSUE_UPDATE).isNotEmpty());
      }
    });
  }

  /**
   * Tagging an issue: the tag job finds the watchers of the tag who watch tagging (untagging is
   * watched by nobody here); as the watcher is a banned user, the job makes no send job for him.
   */
  @Test
  public void taggingNotifiesTheTagsWatchersButNoBannedUser() {
    withWatchedIssues(new _FunctionTypes._void_P3_E0<Entity, Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021, Entity tag) {
        // The event is a new entity in the session that withWatchedIssues opened, passed to each
        // job as the change being analysed.
        Entity event = DnqUtils.getCurrentTransientSession().newEntity("PersistentEvent");
        // The same job with the flag false finds the tagger, and with it true finds nobody, as no
        // rule here watches untagging.
        Assert.assertEquals(Arrays.asList("tagger"), recipients(new TagAnalyzerJob(of2020, event, tag, user("searcher"), 0L, false).analyze()));
        Assert.assertEquals(Collections.<String>emptyList(), recipients(new TagAnalyzerJob(of2020, event, tag, user("searcher"), 0L, true).analyze()));

        final List<Entity> sentTo = new ArrayList<Entity>();
        // The override records each user the job would make send jobs for, instead of building the
        // jobs; execute runs the whole job, and the list stays empty because the tagger is banned.
        TagAnalyzerJob job = new TagAnalyzerJob(of2020, event, tag, user("searcher"), 0L, false) {
          @Override
          protected void appendSendJobs(Entity to, CompositeReason reason, List<SendNotificationJob> parcel) {
            sentTo.add(to);
          }
        };
        try {
          // execute may throw any Throwable, which is wrapped so it can leave invoke, whose
          // signature declares no exceptions.
          job.execute();
        } catch (Throwable e) {
          throw new RuntimeException(e);
        }
        Assert.assertEquals(Collections.emptyList(), sentTo);
      }
    });
  }
}
