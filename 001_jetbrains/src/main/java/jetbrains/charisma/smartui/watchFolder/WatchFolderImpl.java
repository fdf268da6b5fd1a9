/*
 * Implements the persistent behaviour of watch folders: saved issue folders that users can pin,
 * share with one user group for viewing, and share with a second group for editing. Most instance
 * methods take the entity as a trailing self argument and reach the behaviour object through
 * DnqUtils, which run registers. Sharing is held in two aggregated SharingSetting entities,
 * sharingSetting and updateShareSetting, where a null userGroup means all users; the access
 * checks, the visibility filters and the query in whereSharedIsVisible all read them. Per-user pin
 * state lives in WatchRule entities linked from the folder. Static helpers resolve a folder from a
 * search query or from a name-dash-id string.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BadCharsException;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ASTUtil;
import jetbrains.charisma.smartui.parser.search.CategoryParser;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.charisma.smartui.parser.search.SearchedValuesAnalyzer;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.NullPropertyException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WatchFolderImpl extends IssueFolderImpl {
  /**
   * Entity type name used both to register this behaviour object and to create new entities in
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "WatchFolder";

  /**
   * Characters that isValidName rejects; the string is also handed to BadCharsException, and
   * toValidName maps each of these to a substitute.
   */
  public static final String RESTRICTED_CHARS = "<>&,";

  public static final int MAX_LENGHT = 150;


  protected static Log log = LogFactory.getLog(WatchFolderImpl.class);
  //<editor-fold desc="Constructors">
  @Override
  public void run() {
    // Registers this object as the behaviour for the WatchFolder type, so constructor and the
    // getPersistentClassInstance lookups in this class can find it; constructor depends on this
    // having run first.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    // The name is stored as given here; trimming and character validation are deferred to the
    // before-flush trigger.
    Entity result = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(result, "name", name, String.class);

    return result;
  }

  public static Entity constructor(String name) {
    // Looks up the registered behaviour object and creates an entity of type WatchFolder with the
    // given name.
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
  //</editor-fold>

  //<editor-fold desc="Triggers">
  @Override
  public void executeBeforeFlushTrigger(Entity self) {
    super.executeBeforeFlushTrigger(self);

    // Reads the name with the folder null-name default from IssueFolderImpl.
    String name = (String) PrimitiveAssociationSemantics.get(self, "name", String.class, IssueFolderImpl.getNullName());
    // A null, empty or whitespace-only name such as "   " fails the flush with a null-property
    // error before the character check runs.
    if (StringUtils.isBlank(name)) {
      throw new ConstraintsValidationException(new NullPropertyException((TransientEntity) self, ("name")));
    }

    // For example "Bugs, open" contains a comma and fails the flush; callers can run fixName first
    // to avoid this.
    if (!isValidName(name)) {
      throw new ConstraintsValidationException(new BadCharsException((TransientEntity) self, ("name"), ("name"), RESTRICTED_CHARS));
    }

    // Trimming only happens once both checks pass, so after a successful flush the stored name has
    // no leading or trailing whitespace.
    PrimitiveAssociationSemantics.set(self, "name", name == null ? null : name.trim(), String.class);

  }
  //</editor-fold>

  @Override
  public boolean isFolderAccessible(Operation o, Entity user, Entity self) {
    // A removed folder denies every operation, including read.
    if (EntityOperations.isRemoved(self)) {
      return false;
    }

    boolean isOwner = EntityOperations.equals(user, getOwner(self));
    // Each branch compares against one Operation constant; an operation that matches none of the
    // five ends in IllegalArgumentException.
    if (isSameReadOperation(o, Operation.READ)) {
      // Read access needs no permission: it is exactly the visibility rule in isVisibleFor.
      return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(self, "WatchFolder")).isVisibleFor(user, self);
    } else if (isSameUpdateOperation(o, Operation.UPDATE)) {
      // The owner may always update; anyone else needs a live updateShareSetting, membership in
      // its group and the UPDATE_WATCH_FOLDER permission, all at once.
      return isOwner || (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), null) && !EntityOperations.isRemoved(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting")) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), "userGroup"), user) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_WATCH_FOLDER, user));
    } else if (isSameShareOperation(o, Operation.SHARE)) {
      // Folders that are not explicit can never be shared, whatever the user's permissions.
      if (!isExplicit(self)) {
        return false;
      }
      // Sharing needs SHARE_WATCH_FOLDER plus either ownership or UPDATE_NOT_OWN_PROFILE.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.SHARE_WATCH_FOLDER, user) && (isOwner || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_NOT_OWN_PROFILE, user));
    } else if (isSameCreateOperation(o, Operation.CREATE)) {
      // Creation depends only on the user's permission; the folder itself is not examined.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, user);
    } else if (isSameDeleteOperation(o, Operation.DELETE)) {
      // Deletion follows the same rule as sharing: explicit folders only, then the permission plus
      // ownership or UPDATE_NOT_OWN_PROFILE.
      if (!isExplicit(self)) {
        return false;
      }
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.DELETE_WATCH_FOLDER, user) && (isOwner || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_NOT_OWN_PROFILE, user));
    } else {
      throw new IllegalArgumentException("Unsupported operation. Ordinal " + o.getOrdinal());
    }
  }

  /**
   * Grants visibility to the owner, to everyone when a live sharingSetting has no group, to
   * members of the sharing group, and to members of the update group. Group membership is read
   * directly from the user's groups link. Example: a folder shared for viewing with group G and
   * for update with group H is visible to a user who is only in H.
   */
  public boolean isVisibleFor(Entity user, Entity self) {
    final boolean isOwner = EntityOperations.equals(user, getOwner(self));
    final boolean canView = !EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), null) && !EntityOperations.isRemoved(AssociationSemantics.<Entity>getToOne(self, "sharingSetting")) && (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup"), null) || Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(user, "groups")).contains(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup")));
    final boolean canUpdate = !EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), null) && !EntityOperations.isRemoved(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting")) && Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(user, "groups")).contains(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), "userGroup"));
    return isOwner || canView || canUpdate;
  }

  /**
   * Narrows a set of watch rules by the folder's sharing. With a live sharing setting and no
   * group, all rules pass; with a group, a rule passes when its owner belongs to the sharing group
   * or the update group.
   */
  public Iterable<Entity> filterVisible(Iterable<Entity> rules, Entity self) {
    final Entity owner = this.getOwner(self);
    if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), null) && !EntityOperations.isRemoved(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"))) {
      final Entity sharingGroup = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup");
      return (EntityOperations.equals(sharingGroup, null) ? rules : Sequence.fromIterable(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Rule owner is in the sharing group OR in the update group
          return QueryOperations.contains(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(it, "owner"), "groups"), sharingGroup) ||
            QueryOperations.contains(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(it, "owner"), "groups"), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), "userGroup"));

        }
      }));
    }

    // Without a live sharing setting only rules owned by the folder owner are kept.
    return QueryOperations.query(rules, "WatchRule", new LinkEqual("owner", owner));

  }

  /**
   * This body never returns a title: a null self raises NullPointerException and any other self
   * raises UnsupportedOperationException.
   */
  public String getNotificationTitle(Entity user, Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * This body never returns an owner; isFolderAccessible, isVisibleFor, filterVisible, isOwner and
   * setShareGroup all call it and need a real owner to work.
   */
  public Entity getOwner(Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public boolean isOwner(Entity user, Entity self) {
    return EntityOperations.equals(getOwner(self), user);
  }

  public boolean isOwner(Entity self) {
    // Checks ownership against the user resident in the current request.
    return isOwner(CurrentUserResidence.getResident(), self);
  }

  public Entity getWatchRule(Entity user, Entity self) {
    // This overload always creates a rule when the user has none.
    return getWatchRule(user, true, self);
  }

  public boolean isWatched(Entity byUser, RuleType ruleType, Entity self) {
    // Looks the rule up without creating one, so a user with no rule gets false for every rule
    // type.
    Entity watchRule = getWatchRule(byUser, false, self);
    return !EntityOperations.equals(watchRule, null) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(ruleType, watchRule);
  }

  @Override
  public boolean isNotUnpinned(Entity user, Entity self) {
    // Same lookup as isWatched, fixed to the PINNED type; no rule means not pinned.
    Entity watchRule = getWatchRule(user, false, self);
    return !EntityOperations.equals(watchRule, null) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(RuleType.PINNED, watchRule);
  }

  @Override
  public void setPinned(Entity user, Boolean value, Entity self) {
    // A rule is only created when value is non-null. Resulting flags: true gives PINNED true and
    // UNPINNED false, false gives PINNED false and UNPINNED true, and null clears both on an
    // existing rule.
    Entity watchRule = getWatchRule(user, value != null, self);
    if (EntityOperations.equals(watchRule, null)) {
      return;
    }
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.PINNED, value != null && value, watchRule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.UNPINNED, value != null && !value, watchRule);
  }


  /**
   * Finds the user's rule by one of three paths. A new folder is searched in its in-memory
   * watchRules link. For the current resident user with a request data holder, a per-request cache
   * keyed by folder is used. Otherwise the folder's watchRules are queried by owner. The rule is
   * created only when createIfNotExist is set and nothing was found.
   */
  protected Entity getWatchRule(Entity user, boolean createIfNotExist, Entity self) {
    Entity watchRule = null;
    if (EntityOperations.isNew(self)) {
      // A new folder: search among its linked watch rules
      for (Entity rule : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(self, "watchRules"))) {
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(rule, "owner"), user)) {
          return rule;
        }
      }
    } else {
      IssueRequestDataHolder dto;
      // The cache serves only the current resident user, and only when a request data holder
      // exists for this request.
      if (EntityOperations.equals(user, CurrentUserResidence.getResident()) && (dto = IssueRequestDataHolder.get()) != null) {
        if (!dto.watchRulesInited()) {
          // cache all watch rules of the user in the request data holder
          dto.initWatchRules();
          // Loads every WatchRule owned by the user once per request and indexes them by folder,
          // so later folders in the same request skip the database.
          for (Entity rule : QueryOperations.query(null, "WatchRule", new LinkEqual("owner", user))) {
            dto.setWatchRuleByWatchFolder(rule);
          }
        }
        // even if watch rule is not found for this user, we don't hit the database
        watchRule = dto.getWatchRuleByWatchFolder(self);
      } else {
        // getFirst yields null when the user owns no rule on this folder.
        watchRule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(self, "watchRules"), "WatchRule", new LinkEqual("owner", user)));
      }
    }
    if (createIfNotExist && EntityOperations.equals(watchRule, null)) {
      watchRule = WatchRuleImpl.getOrCreate(user, self);
    }
    return watchRule;
  }

  /**
   * Returns null when the folder has no sharing setting; a setting whose group is null is reported
   * as the all-users group, which reverses how setShareGroup stores it.
   */
  public Entity getShareGroup(Entity self) {
    Entity group = null;
    if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), null)) {
      group = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup");
      if (EntityOperations.equals(group, null)) {
        group = UserGroupImpl.getAllUsersGroup();
      }
    }
    return group;
  }

  /**
   * A null group unshares by removing the sharing setting. Any other group ensures a setting
   * exists, and the all-users group is stored as a null link. Example: choosing the all-users
   * group leaves userGroup null and skips rule pruning, since every user can then see the folder.
   */
  public void setShareGroup(Entity userGroup, Entity self) {
    if (EntityOperations.equals(userGroup, null)) {
      if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), null)) {
        EntityOperations.remove(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"));
      }
    } else {
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), null)) {
        // The new setting is aggregated into the folder, with watchFolder as its back link.
        AggregationAssociationSemantics.setOneToOne(self, "sharingSetting", "watchFolder", SharingSettingImpl.constructor());
      }
      if (!EntityOperations.equals(userGroup, UserGroupImpl.getAllUsersGroup())) {
        Entity previousGroup = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup");
        DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup", userGroup);
        // Pruning runs only when the group actually changes; watch rules of users outside the new
        // group are removed, while the folder owner's rule is kept.
        if (!EntityOperations.equals(userGroup, previousGroup)) {
          // remove watch rules of users outside the new 'userGroup'
          final Entity wfOwner = getOwner(self);
          Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(self, "watchRules")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity watchRule) {
              // If wf's owner changes userGroup, his watchRule won't be removed
              if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(watchRule, "owner"), wfOwner)
                && !((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(watchRule, "owner"), "User")).isInGroup(userGroup, AssociationSemantics.<Entity>getToOne(watchRule, "owner"))) {
                EntityOperations.remove(watchRule);
              }
            }
          });
        }
      } else {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(self, "sharingSetting"), "userGroup", null);
      }
    }
  }

  /**
   * Mirrors getShareGroup for the update setting: null when absent, all-users group when its link
   * is null.
   */
  public Entity getUpdateShareGroup(Entity self) {
    Entity group = null;
    if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), null)) {
      group = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), "userGroup");
      if (EntityOperations.equals(group, null)) {
        group = UserGroupImpl.getAllUsersGroup();
      }
    }
    return group;
  }

  /**
   * Same storage rules as setShareGroup, using back link watchFolder_update; changing the update
   * group never removes watch rules.
   */
  public void setUpdateShareGroup(Entity userGroup, Entity self) {
    if (EntityOperations.equals(userGroup, null)) {
      if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), null)) {
        EntityOperations.remove(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"));
      }
    } else {
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), null)) {
        AggregationAssociationSemantics.setOneToOne(self, "updateShareSetting", "watchFolder_update", SharingSettingImpl.constructor());
      }
      if (!EntityOperations.equals(userGroup, UserGroupImpl.getAllUsersGroup())) {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), "userGroup", userGroup);
      } else {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(self, "updateShareSetting"), "userGroup", null);
      }
    }
  }

  /**
   * Rewrites an invalid name in place. Example: "A<b>&c,d" becomes "A(b)_c_d". Null and empty
   * names count as valid, so toValidName is never reached with them here.
   */
  public void fixName(Entity self) {
    if (!isValidName((String) PrimitiveAssociationSemantics.get(self, "name", String.class, IssueFolderImpl.getNullName()))) {
      PrimitiveAssociationSemantics.set(self, "name", toValidName((String) PrimitiveAssociationSemantics.get(self, "name", String.class, IssueFolderImpl.getNullName())), String.class);
    }
  }

  @Override
  public Iterable<Entity> getQueryProjects(Entity self) {
    // Parses the folder's saved query and collects every value given for the project field, then
    // casts each one to a Project entity.
    Context context = new Context();
    Parser p = (Parser) ServiceLocator.getBean("parser");
    ParseResult pr = p.parse(null, ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(self, "IssueFolder")).getQuery(self), context);
    // The LinkedHashSet drops duplicate values and keeps them in the order the analyzer finds
    // them.
    Set<IFieldValue> projectFilters = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());
    SearchedValuesAnalyzer.collectSearchedValues(pr.getAST(), PredefinedField.PROJECT, projectFilters);
    return SetSequence.fromSet(projectFilters).select(new ISelector<IFieldValue, Entity>() {
      public Entity select(IFieldValue it) {
        return DnqUtils.cast(it.getFieldValue(), "Project");
      }
    });
  }

  protected static Iterable<Entity> getOrdered(Entity user, Iterable<Entity> own, Iterable<Entity> notOwn) {
    // Own folders come first, sorted by name; shared folders visible to the user follow, also
    // sorted by name, and concat keeps the two blocks apart.
    own = QueryOperations.query(own, "WatchFolder", new SortByProperty(null, "name", true));
    Iterable<Entity> shared = QueryOperations.query(whereSharedIsVisible(user, notOwn), "WatchFolder", new SortByProperty(null, "name", true));
    return QueryOperations.concat(own, shared);
  }

  public static Iterable<Entity> whereSharedIsVisible(Entity user, Iterable<Entity> watchFolders) {
    // Folders without a sharing setting are never returned, even if they have an update setting.
    watchFolders = QueryOperations.query(watchFolders, "WatchFolder", new UnaryNot(new LinkEqual("sharingSetting", null)));
    // shared with all users
    Iterable<Entity> result = QueryOperations.query(watchFolders, "WatchFolder", new LinksEqualDecorator("sharingSetting", new LinkEqual("userGroup", null), "SharingSetting"));
    // shared with groups that user belongs to
    for (Entity userGroup : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroupsExcludingAllUsersGroup(user))) {
      // Adds the folders whose sharing group is this group.
      result = QueryOperations.union(result, QueryOperations.query(watchFolders, "WatchFolder", new LinksEqualDecorator("sharingSetting", new LinkEqual("userGroup", userGroup), "SharingSetting")));
      // Also adds folders whose update group is this group, matching the canUpdate rule in
      // isVisibleFor.
      result = QueryOperations.union(result, QueryOperations.query(watchFolders, "WatchFolder", new And(new UnaryNot(new LinkEqual("updateShareSetting", null)), new LinksEqualDecorator("updateShareSetting", new LinkEqual("userGroup", userGroup), "SharingSetting"))));
    }
    return result;
  }

  private static boolean isValidName(String name) {
    // Null and empty count as valid so that blank names are left to the trigger's blank check.
    // Example: "a,b" is invalid because of the comma.
    return name == null || name.length() == 0 || (name.indexOf('<') < 0 && name.indexOf('>') < 0 && name.indexOf('&') < 0 && name.indexOf(',') < 0);
  }

  /**
   * Maps '<' to '(', '>' to ')', and '&' and ',' to '_'; the result always passes isValidName. A
   * null name throws NullPointerException from String.replace.
   */
  public static String toValidName(String name) {
    name = name.replace('<', '(');
    name = name.replace('>', ')');
    name = name.replace('&', '_');
    name = name.replace(',', '_');
    return name;
  }

  /**
   * Returns a watch folder only when the trimmed query is a single term that names one, either as
   * the first value of a single category field or as a single positive standalone value; otherwise
   * null.
   */
  public static Entity getExistingWatchFolder(String query) {
    query = query == null ? null : query.trim();
    Context context = new Context();
    Parser p = (Parser) ServiceLocator.getBean("parser");
    ParseResult pr = p.parse(null, query, context);
    ASTNode ast = pr.getAST();
    // Exactly one non-space term item
    Iterable<ASTNode> nonSpaceTermItems = Sequence.fromIterable(ASTUtil.getTermItems(ast)).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "space")).isEmpty();
      }
    });
    // Zero terms or more than one term never match a folder.
    if (Sequence.fromIterable(nonSpaceTermItems).count() == 1) {
      IFieldValue fieldValue = null;
      Iterable<CategoryParser.CategoryFieldASTNode> categoryFields = ast.descendants(new ASTType[]{CategoryParser.CATEGORY_FIELD});
      // Only a single category field counts, and only the first of its values is used.
      if (Sequence.fromIterable(categoryFields).count() == 1) {
        fieldValue = (IFieldValue) ListSequence.fromList(((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(categoryFields).first()).fieldValues).first();
      }
      if (fieldValue == null) {
        // Fallback when no category value was found: exactly one positive standalone value, from
        // whose first value node the first filter value is taken.
        Iterable<ASTNode> positiveAloneValues = ast.descendants(new ASTType[]{SearchRequestParser.POSITIVE_ALONE_VALUE});
        if (Sequence.fromIterable(positiveAloneValues).count() == 1) {
          fieldValue = (IFieldValue) Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren((ASTNode) Sequence.fromIterable(positiveAloneValues).first(), "value")).first()).filterValues).first();
        }
      }
      // A value of any other entity type, such as a project, gives null.
      if (fieldValue != null && DnqUtils._instanceOf(fieldValue.getFieldValue(), "WatchFolder")) {
        return DnqUtils.cast(fieldValue.getFieldValue(), "WatchFolder");
      }
    }
    return null;
  }

  /**
   * Parses ids of the form name-dash-localId. Example: "My bugs-12" gives name "My bugs" and id
   * 12; because the last dash is used, "a-b-7" gives name "a-b" and id 7. Returns null for an
   * empty id, unknown type, no dash, a non-numeric id, a name mismatch or no read access.
   */
  public static Entity fromId(String type, String folderId) {
    if ((folderId == null) || (folderId.length() == 0)) {
      return null;
    }
    PersistentEntityStore persistentStore = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
    final int typeId = persistentStore.getEntityTypeId(type, false);
    final int dashIndex = folderId.lastIndexOf("-");

    // A type id of -1 marks an unknown entity type name.
    if (typeId == -1 || dashIndex == -1) {
      // Unknown type or no dash in the id
      return null;
    }

    // Example: "x-" leaves an empty id string, which fails to parse, logs a warning and returns
    // null.
    final String idStr = StringUtils.substring(folderId, dashIndex + 1);
    int localId;
    try {
      localId = Integer.parseInt(idStr);
    } catch (NumberFormatException e) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to parse WatchFolder id: " + idStr);
      }
      return null;
    }
    // The type id and local id together identify the entity in the store.
    final PersistentEntityId id = new PersistentEntityId(typeId, localId);
    final Entity folder = DnqUtils.fromPersistentId(id);

    // A dash at index 0 leaves an empty name and therefore returns null.
    final String name = StringUtils.substring(folderId, 0, dashIndex);
    // The name in the id must equal the stored name ignoring case, so "my BUGS-12" still matches a
    // folder named "My bugs".
    if (name == null || name.length() <= 0 || !name.equalsIgnoreCase(((String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName())))) {
      return null;
    }

    // Even a correctly named folder is returned only when read access is granted.
    if (!((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, folder)) {
      return null;
    }

    return folder;
  }

  /**
   * The five equality helpers below behave identically: null-tolerant equals that is true when
   * both arguments are null.
   */
  private static boolean isSameReadOperation(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameUpdateOperation(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameShareOperation(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameCreateOperation(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameDeleteOperation(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

}
