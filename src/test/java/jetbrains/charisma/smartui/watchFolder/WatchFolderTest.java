/*
 * Exercises saved searches, tags and their watch rules directly through the persistent classes,
 * without HTTP. The class setup commits three users with roles of their own, the group Team and
 * the project FO once. Each test runs inside withIssues, which opens a fresh session, makes two FO
 * issues, runs the check with the owner as principal and aborts. Nothing a test makes outlives it,
 * so the tests do not see each other's folders. Persistent-class instances from
 * DnqUtils.getPersistentClassInstance take the folder entity as their last argument, which is why
 * most calls pass the folder twice.
 */
package jetbrains.charisma.smartui.watchFolder;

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
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved searches and tags as issue folders and the watch rules on them, through the
 * program's persistent classes. No user can hold a seat without a licence, so the owner and the
 * other user are imported (banned) ones with a global role; issues, folders and rules are made in
 * sessions that are aborted, as committing an issue runs the workflow listeners the start behind
 * the licence check leaves uninitialised.
 */
public class WatchFolderTest {
  /**
   * Runs once: starts the server and initialises the prefix trees bean before anything is stored.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
    // users are stored as an import does (rules off for this thread)
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // owner may create and share folders; other and outsider may both update folders, but only
    // other joins the group Team, which the sharing test uses to tell a member from an outsider.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        user("owner", Permission.READ_ISSUE, Permission.CREATE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER);
        user("other", Permission.READ_ISSUE, Permission.UPDATE_WATCH_FOLDER);
        user("outsider", Permission.READ_ISSUE, Permission.UPDATE_WATCH_FOLDER);
        UndirectedAssociationSemantics.createManyToMany(UserGroupImpl.constructor("Team"), "users", "groups", other());
        // The project gets only a name and shortName; issue() finds it again by FO.
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Folders", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "FO", String.class);
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /**
   * Creates a user with the given login (the constructor's second argument is true) and a fresh
   * Role holding exactly the listed permissions, converted through RoleImpl.toDeprecated. The role
   * reaches the user through a UserRole aggregated under the user's userRoles, with no project
   * set, so the permissions are not tied to one project.
   */
  private static void user(String login, Permission... permissions) {
    Entity user = UserImpl.constructor(login, true);
    Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
    for (Permission permission : permissions) {
      DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(permission));
    }
    Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
    DirectedAssociationSemantics.setToOne(userRole, "role", role);
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
  }

  /**
   * Runs the check with issues created in January 2020 and January 2021, the owner resident.
   */
  private static void withIssues(_FunctionTypes._void_P2_E0<Entity, Entity> check) {
    // A session of its own, so the abort in finally drops every issue, folder and rule the check
    // made.
    TransientStoreSession session = DnqUtils.beginTransientSession("folders");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      // The owner is the server principal during the check; calls such as findHidden act for that
      // principal.
      principals.setTemporaryServerPrincipal(owner());
      // Numbers 1 and 2 in FO. The creation times fall in the months the queries created: 2020-01
      // and created: 2021-01 select, as the tests' expected lists show.
      Entity of2020 = issue(session, 1, 1579046400000L);
      Entity of2021 = issue(session, 2, 1610668800000L);
      check.invoke(of2020, of2021);
    } finally {
      // Both steps run even when an assertion fails, so the next test starts with no principal and
      // none of this test's entities.
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * Stores a bare Issue with only project, number and creation time set, which is all the queries
   * and tags below look at.
   */
  private static Entity issue(TransientStoreSession session, long number, long created) {
    Entity issue = session.newEntity("Issue");
    DirectedAssociationSemantics.setToOne(issue, "project", ProjectImpl.findProject("FO"));
    PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
    PrimitiveAssociationSemantics.set(issue, "created", created, Long.class);
    return issue;
  }

  private static Entity owner() {
    return UserImpl.findUser("owner");
  }

  private static Entity other() {
    return UserImpl.findUser("other");
  }

  /**
   * Views any folder entity, tag or saved search, through the WatchFolder persistent class for the
   * watch-rule calls common to both.
   */
  private static WatchFolderImpl folders(Entity folder) {
    return (WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder");
  }

  /**
   * The user's saved searches, without root's default ones, which the prepared installation shares
   * with all users.
   */
  private static List<Entity> savedQueries(Entity user) {
    // removeAll drops every element equal to one of root's own saved searches, leaving the user's
    // own and those shared with him.
    List<Entity> result = list(SavedQueryImpl.getSavedQueries(user));
    result.removeAll(list(SavedQueryImpl.getOwn(UserImpl.findUser("root"))));
    return result;
  }

  /**
   * Materialises an iterable into a list, so that equals compares it with Arrays.asList element by
   * element in order.
   */
  private static List<Entity> list(Iterable<Entity> entities) {
    return Sequence.fromIterable(entities).toListSequence();
  }

  /**
   * A saved search of the owner, found again by the id its address holds, opens as the
   * issues its query selects; it is among the owner's saved searches and not among the other
   * user's until it is shared with all users.
   */
  @Test
  public void savedSearchOpensAsItsQuerysIssues() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        // The last array names name and searchRequest as the properties the search is matched on,
        // and false is passed as the fourth argument.
        Entity search = SavedQueryImpl.findOrCreate("Old-ones", "created: 2020-01", SearchRequestImpl.getSearchRequest(owner()), false, new String[]{"name", "searchRequest"});
        // the address holds the name and the local id, split at the last dash
        Assert.assertEquals(search, SavedQueryImpl.findById(SpecialFolders.getFolderId(search)));
        // The right local id under another name, and a name with no id part, both find nothing:
        // the two parts must match.
        Assert.assertNull(SavedQueryImpl.findById("New-ones-" + search.getId().getLocalId()));
        Assert.assertNull(SavedQueryImpl.findById("Old-ones"));
        SavedQueryImpl searches = (SavedQueryImpl) DnqUtils.getPersistentClassInstance(search, "SavedQuery");
        // Only the 2020 issue matches the query; the owner is passed as the user the issues are
        // listed for.
        Assert.assertEquals(Arrays.asList(of2020), list(searches.getIssues(owner(), null, true, search)));
        Assert.assertEquals(owner(), searches.getOwner(search));
        Entity first = SavedQueryImpl.findOrCreate("A first", "created: 2021-01", SearchRequestImpl.getSearchRequest(owner()), false, new String[]{"name", "searchRequest"});
        // The expected order puts A first before Old-ones even though it was made later.
        Assert.assertEquals(Arrays.asList(first, search), savedQueries(owner()));
        // Before sharing, the other user has it neither in his list nor with READ access.
        Assert.assertEquals(Collections.emptyList(), savedQueries(other()));
        Assert.assertFalse(searches.isFolderAccessible(Operation.READ, other(), search));

        // Sharing with the all-users group puts it in the other user's list and gives him READ.
        searches.setShareGroup(UserGroupImpl.getAllUsersGroup(), search);
        Assert.assertEquals(Arrays.asList(search), savedQueries(other()));
        Assert.assertTrue(searches.isFolderAccessible(Operation.READ, other(), search));
        // the query is changed: the folder holds the other issues
        searches.setQuery("created: 2021-01", System.currentTimeMillis(), search);
        Assert.assertEquals(Arrays.asList(of2021), list(searches.getIssues(owner(), null, true, search)));
      }
    });
  }

  /**
   * A query typed in the search box is kept as the resident's hidden search, one per query
   * text (surrounding spaces aside), which is not among his saved searches; a user who may not
   * create folders gets none made.
   */
  @Test
  public void adHocQueryIsKeptAsAHiddenSearch() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        // Surrounding spaces are trimmed before storing and matching, so padded and unpadded texts
        // give one hidden search. With true findHidden may make it; with false it only finds an
        // existing one, and a query never searched gives null.
        Entity hidden = SavedQueryImpl.findHidden(" created: 2020-01 ", true);
        Assert.assertEquals("created: 2020-01", PrimitiveAssociationSemantics.get(hidden, "query", String.class, null));
        Assert.assertEquals(hidden, SavedQueryImpl.findHidden("created: 2020-01", true));
        Assert.assertEquals(hidden, SavedQueryImpl.findHidden("created: 2020-01", false));
        // Not explicit, which is why it is left out of savedQueries below even though the owner
        // made it.
        Assert.assertFalse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(hidden, "SavedQuery")).isExplicit(hidden));
        Assert.assertEquals(Collections.emptyList(), savedQueries(owner()));
        Assert.assertEquals(Arrays.asList(of2020), list(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(hidden, "SavedQuery")).getIssues(owner(), null, false, hidden)));
        Assert.assertNull(SavedQueryImpl.findHidden("created: 2021-01", false));

        PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
        // other lacks CREATE_WATCH_FOLDER: even the creating call gives him null, and he is not
        // handed the owner's hidden search.
        principals.setTemporaryServerPrincipal(other());
        try {
          Assert.assertNull(SavedQueryImpl.findHidden("created: 2020-01", true));
        } finally {
          principals.unsetTemporaryServerPrincipal();
        }
      }
    });
  }

  /**
   * The owner tags an issue (the tag is made with a pinned rule), the tag's folder holds it,
   * and untagging takes it out; a user who may neither update nor read the tag cannot tag with it.
   */
  @Test
  public void taggingPutsTheIssueInTheTagsFolder() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        // addTag makes the owner's tag Later on first use and tags the issue with it.
        Entity tag = IssueTagImpl.addTag(of2020, owner(), "Later");
        IssueTagImpl tags = (IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag");
        Assert.assertEquals(Arrays.asList(of2020), list(tags.getIssues(null, null, false, tag)));
        Assert.assertEquals(tag, IssueTagImpl.getTag(of2020, "Later"));
        Assert.assertEquals(tag, IssueTagImpl.findById(SpecialFolders.getFolderId(tag)));
        // The new tag's rule starts pinned.
        Assert.assertTrue(tags.isNotUnpinned(owner(), tag));
        // the same name gives the same tag
        Assert.assertEquals(tag, IssueTagImpl.addTag(of2021, owner(), "Later"));
        // Both issues are now in the one tag's folder.
        Assert.assertEquals(2, list(tags.getIssues(null, null, false, tag)).size());

        IssueTagImpl.removeTag(of2020, "Later");
        Assert.assertEquals(Arrays.asList(of2021), list(tags.getIssues(null, null, false, tag)));
        // Removing a tag the issue does not carry returns null.
        Assert.assertNull(IssueTagImpl.removeTag(of2020, "Unknown"));

        // The tag is not shared and other holds only READ_ISSUE and UPDATE_WATCH_FOLDER, so he may
        // not tag with it.
        Assert.assertFalse(IssueTagImpl.canTagUntagIssue(of2020, tag, other()));
        // a tag of the other user's name is none of the owner's: getTag finds visible tags only
        Assert.assertEquals(Collections.emptyList(), list(IssueTagImpl.getTags(other())));
      }
    });
  }

  /**
   * Share rules: a tag shared with a group is visible to its members; update sharing lets a
   * member with the update permission edit it; sharing with a group drops the watch rules of users
   * outside it; only explicit folders can be shared, and a folder name with a restricted character
   * is refused when flushed.
   */
  @Test
  public void sharingDecidesWhoSeesAndEditsAFolder() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        // With true, getTag makes the owner's tag Team when it is missing.
        Entity tag = IssueTagImpl.getTag(owner(), "Team", true);
        IssueTagImpl tags = (IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag");
        // Rules for other and outsider exist before sharing, so what setShareGroup does to each
        // can be seen.
        Entity otherRule = WatchRuleImpl.getOrCreate(other(), tag, RuleType.getTagsRuleMask());
        Entity outsiderRule = WatchRuleImpl.getOrCreate(UserImpl.findUser("outsider"), tag, RuleType.getTagsRuleMask());
        Entity group = UserGroupImpl.findUserGroup("Team");
        Assert.assertTrue(tags.isFolderAccessible(Operation.SHARE, owner(), tag));
        Assert.assertFalse(tags.isFolderAccessible(Operation.SHARE, other(), tag));
        Assert.assertFalse(tags.isVisibleFor(other(), tag));

        // Team holds only other, from the class setup.
        tags.setShareGroup(group, tag);
        Assert.assertEquals(group, tags.getShareGroup(tag));
        // the outsider is not in the group: his rule is dropped and the tag hidden from him
        Assert.assertTrue(EntityOperations.isRemoved(outsiderRule));
        Assert.assertFalse(EntityOperations.isRemoved(otherRule));
        Assert.assertFalse(tags.isVisibleFor(UserImpl.findUser("outsider"), tag));
        Assert.assertTrue(tags.isVisibleFor(other(), tag));
        Assert.assertEquals(Arrays.asList(tag), list(IssueTagImpl.getTags(other())));
        // Sharing for visibility does not give UPDATE; setUpdateShareGroup does, for group
        // members. outsider holds UPDATE_WATCH_FOLDER too but is outside the group, so he is still
        // refused.
        Assert.assertFalse(tags.isFolderAccessible(Operation.UPDATE, other(), tag));
        tags.setUpdateShareGroup(group, tag);
        Assert.assertTrue(tags.isFolderAccessible(Operation.UPDATE, other(), tag));
        Assert.assertFalse(tags.isFolderAccessible(Operation.UPDATE, UserImpl.findUser("outsider"), tag));
        // Update access is what now lets other tag issues with it.
        Assert.assertTrue(IssueTagImpl.canTagUntagIssue(of2020, tag, other()));

        // the star is not explicit: it cannot be shared
        Entity star = IssueTagImpl.getTag(owner(), IssueTagImpl.getStar(), true);
        Assert.assertFalse(tags.isFolderAccessible(Operation.SHARE, owner(), star));
      }
    });
    // A separate session, because the name check runs at flush. Flushing a name with angle
    // brackets throws ConstraintsValidationException, so Assert.fail is reached only if the flush
    // passes; abort in finally drops the tag either way.
    TransientStoreSession session = DnqUtils.beginTransientSession("names");
    try {
      IssueTagImpl.findOrCreate(owner(), "Team <A>", new String[]{"owner", "name"});
      session.flush();
      Assert.fail();
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("name"));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A user's watch rule on a folder holds the rule types he picks; a new tag's rule is only
   * pinned, the star's watches every tag event, unpinning clears the pin, and asking again for the
   * rule keeps its mask.
   */
  @Test
  public void watchRulesHoldTheChosenNotifications() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        // A fresh tag has no NOTIFY_ON_TAG for the owner yet; getWatchRule gives the owner's rule
        // on it.
        Entity tag = IssueTagImpl.getTag(owner(), "Watched", true);
        WatchFolderImpl tags = folders(tag);
        Assert.assertFalse(tags.isWatched(owner(), RuleType.NOTIFY_ON_TAG, tag));
        Entity rule = tags.getWatchRule(owner(), tag);
        WatchRuleImpl rules = (WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule");
        // set turns one rule type on or off in the rule's mask and leaves the other types as they
        // were.
        rules.set(RuleType.NOTIFY_ON_TAG, true, rule);
        rules.set(RuleType.NOTIFY_ON_COMMENT_POST, true, rule);
        Assert.assertTrue(tags.isWatched(owner(), RuleType.NOTIFY_ON_TAG, tag));
        Assert.assertTrue(tags.isWatched(owner(), RuleType.NOTIFY_ON_COMMENT_POST, tag));
        Assert.assertFalse(tags.isWatched(owner(), RuleType.NOTIFY_ON_UNTAG, tag));
        // toggle flips a single type, here back off.
        rules.toggle(RuleType.NOTIFY_ON_COMMENT_POST, rule);
        Assert.assertFalse(tags.isWatched(owner(), RuleType.NOTIFY_ON_COMMENT_POST, tag));
        // getOrCreate returns the existing rule and does not reset its mask to the mask passed.
        Assert.assertEquals(rule, WatchRuleImpl.getOrCreate(owner(), tag, RuleType.getTagsRuleMask()));
        Assert.assertTrue(tags.isNotUnpinned(owner(), tag));
        // Unpinning sets UNPINNED in the same mask and keeps the notification types already
        // chosen.
        tags.setPinned(owner(), false, tag);
        Assert.assertFalse(tags.isNotUnpinned(owner(), tag));
        Assert.assertTrue(rules.is(RuleType.UNPINNED, rule));
        Assert.assertTrue(rules.is(RuleType.NOTIFY_ON_TAG, rule));

        // The star's rule is on for every tag rule type but not for saved-search types such as
        // NOTIFY_ON_NEW_ISSUE, and it belongs to the owner.
        Entity star = IssueTagImpl.getTag(owner(), IssueTagImpl.getStar(), true);
        Entity starRule = folders(star).getWatchRule(owner(), star);
        for (RuleType type : RuleType.getTagsRuleTypes()) {
          Assert.assertTrue(type.name(), folders(star).isWatched(owner(), type, star));
        }
        Assert.assertFalse(folders(star).isWatched(owner(), RuleType.NOTIFY_ON_NEW_ISSUE, star));
        Assert.assertEquals(owner(), AssociationSemantics.getToOne(starRule, "owner"));
        // a saved search's rule types have no tag events
        Assert.assertFalse(Sequence.fromIterable(RuleType.getSavedSearchesRuleTypes()).contains(RuleType.NOTIFY_ON_TAG));
        Assert.assertTrue(Sequence.fromIterable(RuleType.getSavedSearchesRuleTypes()).contains(RuleType.NOTIFY_ON_NEW_ISSUE));
      }
    });
  }
}
