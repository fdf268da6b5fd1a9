/*
 * Behaviour for issue tags: named, owned folders of issues. Two reserved names, Favorites and
 * Watched Issues, count as implicit: they cannot be shared, and creating them also turns on
 * notification rules. Static helpers find or create a user's tag, add or remove issues when UPDATE
 * access is granted, and build a user's tag list. Instance methods keep no state and take the tag
 * entity as a parameter. run registers this object under "IssueTag" so that
 * DnqUtils.getPersistentClassInstance can return it for tag entities.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

public class IssueTagImpl extends WatchFolderImpl {
  public static final String FAVORITES = "Favorites";
  public static final String WATCHED = "Watched Issues";

  /**
   * Not final, so any change affects every class name built later; getCssClass(int) appends the
   * number to it.
   */
  public static String CSS_CLASS_PREFIX = "tag";

  public void run() {
    // Registers this object as the behaviour for "IssueTag" entities; the casts in this class rely
    // on that lookup.
    DnqUtils.setPersistentClassInstance("IssueTag", this);
  }

  public void executeBeforeFlushTrigger(Entity __entity) {
    // The loop runs only when issues were added in this transaction and the tag already has at
    // least one associated project. In that case each added issue's project is linked to the tag,
    // so a tag with no associated projects gains none here.
    if (!(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity)__entity, "issues"))) && !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(__entity, "associatedProjects"))))) {
      for (Entity addedIssue : Sequence.fromIterable(AssociationSemantics.<Entity>getAddedLinks((TransientEntity)__entity, "issues"))) {
        DirectedAssociationSemantics.<Entity>createToMany(__entity, "associatedProjects", AssociationSemantics.getToOne(addedIssue, "project"));
      }
    }
  }

  public String getQuery(Entity __entity) {
    return new QueryBuilder().appendTag(__entity).toQuery();
  }

  public Entity getOwner(Entity __entity) {
    return AssociationSemantics.getToOne(__entity, "owner");
  }

  public String getTitle(Entity tag) {
    // The resident is compared with the owner, so the current user sees "Tag created by you" and
    // anyone else sees the owner's fullName.
    return "Tag created by " + (EntityOperations.equals(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(tag, "owner")) ? "you" : ((String)PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(tag, "owner"), "fullName", String.class, null)));
  }

  public String getNotificationTitle(Entity user, Entity tag) {
    return "\"" + PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, null) + "\" tag";
  }

  public String getCssClass(Entity tag) {
    // The stored integer goes through the static overload, so a cssClass of 3 gives "tag3".
    return getCssClass(((Integer)PrimitiveAssociationSemantics.<Integer>get(tag, "cssClass", Integer.class, null)).intValue());
  }

  public Iterable<Entity> getIssues(Entity user, Entity contextProject, Entity __entity) {
    Iterable<Entity> issues;
    // With a context project, the permissions are applied against a one-element list holding that
    // project. Without one, the overload that takes only the user is used.
    if (!(EntityOperations.equals(contextProject, null))) {
      issues = ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(__entity, "issues")), ListSequence.<Entity>fromListAndArray(new ArrayList<Entity>(), contextProject), user);
    } else {
      issues = ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(__entity, "issues")), user);
    }
    return issues;
  }

  public boolean isAccessible(Entity operation, Entity user, Entity tag) {
    // Sharing is refused outright for Favorites and Watched Issues. Every other operation, and
    // sharing of explicit tags, falls through to the WatchFolderImpl check.
    if (EntityOperations.equals(operation, OperationImpl.SHARE) && !(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).isExplicit(tag))) {
      return false;
    }
    return super.isAccessible(operation, user, tag);
  }

  public boolean isExplicit(Entity __entity) {
    // ObjectUtils.equals is null-safe, so a tag whose name is null counts as explicit.
    return !(ObjectUtils.equals(FAVORITES, PrimitiveAssociationSemantics.<String>get(__entity, "name", String.class, null))) && !(ObjectUtils.equals(WATCHED, PrimitiveAssociationSemantics.<String>get(__entity, "name", String.class, null)));
  }

  /**
   * Reuses the given entity or creates a new one in the current transient session.
   * WatchFolderImpl.constructor then sets the name, and the owner is linked through both
   * owner.tags and the tag's owner.
   */
  private static Entity constructor(Entity owner, String name, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().<Entity>newEntity("IssueTag");
    } else {
      entity = _entity;
    }
    WatchFolderImpl.constructor(name, entity);
    UndirectedAssociationSemantics.<Entity>setManyToOne(owner, "tags", "owner", entity);
    return entity;
  }

  public static Iterable<Entity> applyPermissions(Entity user, Iterable<Entity> issueTags) {
    // A visible tag is either owned by the user or made visible by its sharing settings; the union
    // merges the two queries.
    Iterable<Entity> own = new TreeKeepingEntityIterable(issueTags, "IssueTag", new QueryTree.LinkEqual("owner", user));
    return QueryOperations.<Entity>union(own, WatchFolderImpl.whereSharedIsVisible(user, (Iterable<Entity>)issueTags));
  }

  public static Iterable<Entity> whereExplicit(Iterable<Entity> watchFolders) {
    return new TreeKeepingEntityIterable(watchFolders, "IssueTag", new QueryTree.And(new QueryTree.UnaryNot(new QueryTree.PropertyEqual("name", FAVORITES)), new QueryTree.UnaryNot(new QueryTree.PropertyEqual("name", WATCHED))));
  }

  public static Entity getTag(final Entity owner, String tagName, boolean create) {
    // Searches only the owner's own tags, by exact name, and takes the first match.
    Entity t = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(owner, "tags")), "IssueTag", new QueryTree.PropertyEqual("name", tagName)));
    // A tag is created only when none exists, create is true and the owner holds
    // CREATE_WATCH_FOLDER; otherwise the search result, possibly null, is returned.
    if (EntityOperations.equals(t, null) && create && ((UserImpl)DnqUtils.getPersistentClassInstance(owner, "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER, owner)) {
      t = IssueTagImpl.constructor(owner, tagName, null);
      // A newly created reserved tag gets a watch rule with all five flags set to true: notify on
      // update, resolve, comment and vote, plus untag on resolve.
      if (WATCHED.equals(tagName) || FAVORITES.equals(tagName)) {
        Entity rule = WatchRuleImpl.getOrCreate(owner, t);
        ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, rule);
        ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true, rule);
        ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, rule);
        ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_VOTE, true, rule);
        ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, true, rule);
      }
    }
    return t;
  }

  public static Iterable<Entity> getTags(Entity user) {
    return getTags(user, false, null);
  }

  public static Iterable<Entity> getTagsByProject(Entity user, Entity filterProject) {
    return getTags(user, true, filterProject);
  }

  private static Iterable<Entity> getTags(final Entity user, boolean filterByProject, Entity filterProject) {
    // create is false, so building the list never creates the reserved tags; they stay null if
    // absent.
    final Entity favorites = getTag(user, FAVORITES, false);
    final Entity watch = getTag(user, WATCHED, false);
    // Starts from every IssueTag, minus the two reserved names; ownership and visibility are
    // applied below.
    Iterable<Entity> explicit = whereExplicit(new TreeKeepingEntityIterable(null, "IssueTag", new QueryTree.GetAll()));
    if (filterByProject) {
      // Only the project-filtered overload narrows the explicit tags to filterProject.
      explicit = whereMatchesProject(filterProject, explicit);
    }
    // The user's own explicit tags, ordered by name.
    Iterable<Entity> ownTags = SortOperations.<Entity>sort("IssueTag", "name", new TreeKeepingEntityIterable(explicit, "IssueTag", new QueryTree.LinkEqual("owner", user)), SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, null);
      }
    }), true);
    // Tags owned by others; only those that whereSharedIsVisible admits are kept in the next step.
    Iterable<Entity> notOwnTags = new TreeKeepingEntityIterable(explicit, "IssueTag", new QueryTree.UnaryNot(new QueryTree.LinkEqual("owner", user)));
    Iterable<Entity> sharedTags = SortOperations.<Entity>sort("WatchFolder", "name", WatchFolderImpl.whereSharedIsVisible(user, notOwnTags), SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, null);
      }
    }), true);
    // Own tags come before shared ones.
    Iterable<Entity> result = QueryOperations.<Entity>concat(ownTags, sharedTags);
    if (!(EntityOperations.equals(watch, null))) {
      result = QueryOperations.<Entity>concat(QueryOperations.<Entity>singleton(watch), result);
    }
    if (!(EntityOperations.equals(favorites, null))) {
      // Favorites is prepended after Watched, so the final order is Favorites, Watched Issues, own
      // tags, then shared tags.
      result = QueryOperations.<Entity>concat(QueryOperations.<Entity>singleton(favorites), result);
    }
    return result;
  }

  public static Entity getTag(final Entity issue, String tagName) {
    // Looks among the issue's tags for one owned by the current resident with that name, so
    // another user's tag with the same name is never returned.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags")), "IssueTag", new QueryTree.And(new QueryTree.LinkEqual("owner", CurrentUserResidence.getResident()), new QueryTree.PropertyEqual("name", tagName))));
  }

  public static void addTag(Entity issue, Entity user, String issueTagName) {
    // create is true, so a missing tag is made when the user holds the permission.
    Entity issueTag = getTag(user, issueTagName, true);
    // Nothing happens if no tag could be found or created, or if the user lacks UPDATE access. The
    // link is written on both sides, tag.issues and issue.tags.
    if (!(EntityOperations.equals(issueTag, null)) && ((IssueTagImpl)DnqUtils.getPersistentClassInstance(issueTag, "IssueTag")).isAccessible(OperationImpl.UPDATE, user, issueTag)) {
      UndirectedAssociationSemantics.<Entity>createManyToMany(issueTag, "issues", "tags", issue);
    }
  }

  public static void removeTag(Entity issue, Entity user, Entity issueTag) {
    // The unlink is made only when the user has UPDATE access to the tag; otherwise the call does
    // nothing.
    if (((IssueTagImpl)DnqUtils.getPersistentClassInstance(issueTag, "IssueTag")).isAccessible(OperationImpl.UPDATE, user, issueTag)) {
      UndirectedAssociationSemantics.<Entity>removeManyToMany(issueTag, "issues", "tags", issue);
    }
  }

  public static void removeTag(Entity issue, String issueTagName) {
    // Resolves the current resident's tag of that name on the issue, then applies the same UPDATE
    // check.
    removeTag(issue, CurrentUserResidence.getResident(), getTag(issue, issueTagName));
  }

  public static void addTag(Entity issue, String issueTagName) {
    // Acts for the current resident, creating the tag if needed.
    addTag(issue, CurrentUserResidence.getResident(), issueTagName);
  }

  public static String getCssClass(int num) {
    // For example, a num of 5 gives "tag5" with the default prefix.
    return CSS_CLASS_PREFIX + num;
  }
}
