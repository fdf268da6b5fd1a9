/*
 * Supplies the persistent-class behaviour of WatchFolder entities: instance methods take the
 * entity as their last argument and reach the folder's behaviour through
 * DnqUtils.getPersistentClassInstance(entity, "WatchFolder") instead of calling this directly.
 * Names are checked before each flush. Access is decided by ownership plus two optional aggregated
 * sharing settings, one for reading and one for updating, where a setting with no userGroup stands
 * for the all-users group. Per-user watch rules are looked up or created here, and the static
 * helpers narrow folder queries by visibility to a user and by project.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

public class WatchFolderImpl extends BasePersistentClass {

  /**
   * Registers this instance under "WatchFolder" so that the getPersistentClassInstance lookups
   * used throughout this class resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("WatchFolder", this);
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    // A null or empty name passes because isValidName accepts it; a name like "a<b" fails and
    // aborts the flush.
    String name = (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
    if (!WatchFolderImpl.isValidName(name)) {
      // The constraint exception carries the entity, cast to TransientEntity, only when the entity
      // is not null.
      throw EntityOperations.equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Restricted characters ('<', '>', '&') in the name")) : new ConstraintsValidationException(new UserConstraintValidationException("Restricted characters ('<', '>', '&') in the name", (TransientEntity) entity));
    }
  }

  /**
   * Same check as the three-argument form, with the current resident as the user.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).isAccessible(operation, CurrentUserResidence.getResident(), entity);
  }

  public boolean isAccessible(Entity operation, Entity user, Entity entity) {
    boolean isOwner = EntityOperations.equals(user, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).getOwner(entity));
    // READ is settled here alone: owners always read, and others need a sharingSetting whose
    // userGroup contains them, so owners skip the hasPermission check for reading.
    if (EntityOperations.equals(operation, OperationImpl.READ)) {
      return isOwner || !EntityOperations.equals(AssociationSemantics.getToOne(entity, "sharingSetting"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup"), user);
    } else if (!isOwner) {
      if (EntityOperations.equals(operation, OperationImpl.UPDATE)) {
        return !EntityOperations.equals(AssociationSemantics.getToOne(entity, "updateShareSetting"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup"), user);
      } else if (EntityOperations.equals(operation, OperationImpl.SHARE)) {
        return false;
      }
    }
    // Owners need the "WatchFolder" permission for every operation except READ; a non-owner
    // reaching this line always gets false.
    return isOwner && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("WatchFolder", operation, user);
  }

  /**
   * This base version and the others below that throw UnsupportedOperationException reject a null
   * entity first; getUrl, isOwner and isAccessible depend on the resolved instance supplying real
   * results.
   */
  public String getQuery(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getUrl(Entity currentContextProject, Entity entity) {
    // Builds the "Issues" page URI with projectKey taken from the project's shortName and q from
    // the folder's query, both converted through the typeConvertManager bean.
    return UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(currentContextProject, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).getQuery(entity), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  public String getTitle(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getNotificationTitle(Entity user, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getCssClass(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity getOwner(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getIssues(Entity user, Entity contextProject, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isOwner(Entity user, Entity entity) {
    // Compares the resolved owner with the given user.
    return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).getOwner(entity), user);
  }

  public boolean isOwner(Entity entity) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).isOwner(CurrentUserResidence.getResident(), entity);
  }

  public Entity getWatchRule(Entity user, Entity entity) {
    // Passes createIfNotExist as true, so a rule is created when the user has none.
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).getWatchRule(user, true, entity);
  }

  public boolean isWatched(Entity byUser, RuleType ruleType, Entity entity) {
    // Looks up without creating, so a user with no rule is reported as not watching.
    Entity watchRule = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).getWatchRule(byUser, false, entity);
    return !EntityOperations.equals(watchRule, null) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(ruleType, watchRule);
  }

  /**
   * For an unsaved entity only the first rule in watchRules is inspected, and it counts only if
   * its owner is the user; saved entities are queried with a LinkEqual on owner.
   */
  private Entity getWatchRule(Entity user, boolean createIfNotExist, Entity entity) {
    Entity watchRule = null;
    if (((TransientEntity) entity).isNew()) {
      Entity firstWatchRule = QueryOperations.getFirst(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(entity, "watchRules")));
      if (EntityOperations.equals(AssociationSemantics.getToOne(firstWatchRule, "owner"), user)) {
        watchRule = firstWatchRule;
      }
    } else {
      watchRule = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(entity, "watchRules")), "WatchRule", new QueryTree.LinkEqual("owner", user)));
    }
    // Creation is left to WatchRuleImpl.getOrCreate and happens only when the lookup found
    // nothing.
    if (createIfNotExist && EntityOperations.equals(watchRule, null)) {
      watchRule = WatchRuleImpl.getOrCreate(user, entity);
    }
    return watchRule;
  }

  /**
   * Returns null when the folder has no sharingSetting, meaning it is not shared; a setting whose
   * userGroup is null is reported as the all-users group.
   */
  public Entity getShareGroup(Entity entity) {
    Entity group = null;
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "sharingSetting"), null)) {
      group = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup");
      if (EntityOperations.equals(group, null)) {
        group = UserGroupImpl.getAllUsersGroup();
      }
    }
    return group;
  }

  /**
   * Null removes the sharing setting; otherwise one is created when missing and the group is
   * stored, with the all-users group stored as a null userGroup to match getShareGroup.
   */
  public void setShareGroup(Entity userGroup, Entity entity) {
    if (EntityOperations.equals(userGroup, null)) {
      if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "sharingSetting"), null)) {
        EntityOperations.remove(AssociationSemantics.getToOne(entity, "sharingSetting"));
      }
    } else {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "sharingSetting"), null)) {
        AggregationAssociationSemantics.setOneToOne(entity, "sharingSetting", "watchFolder", SharingSettingImpl.constructor(null));
      }
      // Choosing the all-users group takes the else branch, which clears the group and removes no
      // watch rules.
      if (!EntityOperations.equals(userGroup, UserGroupImpl.getAllUsersGroup())) {
        Entity previousGroup = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup");
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup", userGroup);
        // The previous group is captured before the overwrite so that setting the same group again
        // skips the pruning below.
        if (!EntityOperations.equals(userGroup, previousGroup)) {
          // deleting all rules from users which are not from userGroup
          final Entity wfOwner = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).getOwner(entity);
          Sequence.fromIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(entity, "watchRules"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity watchRule) {
              // A rule is removed only if its owner is not the folder owner and is not in the new
              // group, so the owner keeps their rule.
              if (!EntityOperations.equals(AssociationSemantics.getToOne(watchRule, "owner"), wfOwner) && !((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(watchRule, "owner"), "User")).isInGroup(userGroup, AssociationSemantics.getToOne(watchRule, "owner"))) {
                EntityOperations.remove(watchRule);
              }
            }
          });
        }
      } else {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup", null);
      }
    }
  }

  /**
   * Same mapping as getShareGroup, read from updateShareSetting: null means no update sharing, and
   * a null userGroup means all users.
   */
  public Entity getUpdateShareGroup(Entity entity) {
    Entity group = null;
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "updateShareSetting"), null)) {
      group = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup");
      if (EntityOperations.equals(group, null)) {
        group = UserGroupImpl.getAllUsersGroup();
      }
    }
    return group;
  }

  /**
   * Uses the same storage scheme as setShareGroup under the "watchFolder_update" back link, but
   * changing the group here removes no watch rules.
   */
  public void setUpdateShareGroup(Entity userGroup, Entity entity) {
    if (EntityOperations.equals(userGroup, null)) {
      if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "updateShareSetting"), null)) {
        EntityOperations.remove(AssociationSemantics.getToOne(entity, "updateShareSetting"));
      }
    } else {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "updateShareSetting"), null)) {
        AggregationAssociationSemantics.setOneToOne(entity, "updateShareSetting", "watchFolder_update", SharingSettingImpl.constructor(null));
      }
      if (!EntityOperations.equals(userGroup, UserGroupImpl.getAllUsersGroup())) {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup", userGroup);
      } else {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup", null);
      }
    }
  }

  public boolean isExplicit(Entity entity) {
    // The base folder is always explicit.
    return true;
  }

  public void fixName(Entity entity) {
    // Only invalid names are rewritten, which also keeps a null name away from toValueName; for
    // example "a<b&c" becomes "a(b-c".
    if (!WatchFolderImpl.isValidName((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))) {
      PrimitiveAssociationSemantics.set(entity, "name", WatchFolderImpl.toValueName((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), String.class);
    }
  }

  /**
   * A null _entity makes a new WatchFolder in the current transient session, otherwise the given
   * entity is reused; the name is stored unchecked and validated later by the flush trigger.
   */
  public static Entity constructor(String name, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("WatchFolder");
    } else {
      entity = _entity;
    }
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * Keeps folders that have a sharingSetting, takes their distinct settings, and keeps those with
   * no userGroup plus those matching each of the user's groups other than all users; for a user in
   * groups A and B, settings with group null, A or B survive and are mapped back to distinct
   * folders. Unshared folders are never returned, even to their owner.
   */
  public static Iterable<Entity> whereSharedIsVisible(Entity user, Iterable<Entity> watchFolders) {
    Iterable<Entity> sharedWatchFolders = new TreeKeepingEntityIterable(watchFolders, "WatchFolder", new QueryTree.UnaryNot(new QueryTree.LinkEqual("sharingSetting", null)));
    Iterable<Entity> settings = QueryOperations.selectDistinct(sharedWatchFolders, "sharingSetting");
    Iterable<Entity> userSettings = new TreeKeepingEntityIterable(settings, "SharingSetting", new QueryTree.LinkEqual("userGroup", null));
    for (Entity userGroup : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroupsExcludingAllUsersGroup(user))) {
      userSettings = QueryOperations.union(userSettings, new TreeKeepingEntityIterable(settings, "SharingSetting", new QueryTree.LinkEqual("userGroup", userGroup)));
    }
    return QueryOperations.selectDistinct(userSettings, "watchFolder");
  }

  public static Iterable<Entity> whereMatchesProject(Entity project, Iterable<Entity> watchFolders) {
    Iterable<Entity> result;
    if (!EntityOperations.equals(project, null)) {
      // With a project, a folder matches when associatedProjects equals that project or equals
      // null under LinkEqual; without one, only the null match is kept.
      result = new TreeKeepingEntityIterable(watchFolders, "WatchFolder", new QueryTree.Or(new QueryTree.LinkEqual("associatedProjects", project), new QueryTree.LinkEqual("associatedProjects", null)));
    } else {
      result = new TreeKeepingEntityIterable(watchFolders, "WatchFolder", new QueryTree.LinkEqual("associatedProjects", null));
    }
    return result;
  }

  public static boolean isValidName(String name) {
    // Null and empty names are valid; any other name is valid only without '<', '>' and '&'.
    return StringUtils.isEmpty(name) || name.indexOf('<') < 0 && name.indexOf('>') < 0 && name.indexOf('&') < 0;
  }

  public static String toValueName(String name) {
    // Each restricted character is swapped for a fixed harmless one, so the result always passes
    // isValidName.
    name = name.replace('<', '(');
    name = name.replace('>', ')');
    name = name.replace('&', '-');
    return name;
  }
}
