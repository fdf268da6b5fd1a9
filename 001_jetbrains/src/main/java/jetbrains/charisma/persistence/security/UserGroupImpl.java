/*
 * Manages user-group entities: it creates groups under a shared root, protects the special
 * all-users group, and validates role changes before flush, including a license check on reporter
 * roles. It also resolves role and membership inheritance through parent and child links, and
 * merges, copies or subtracts members between groups. Instance methods take the group entity as
 * their last argument and reach other groups' logic through DnqUtils.getPersistentClassInstance,
 * so one registered instance serves every group. Static constructor overloads look that instance
 * up and chain through the _constructor overloads, which fill in defaults. The visibility helpers
 * combine the assignee groups of projects with the current user's own groups.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupImpl extends BasePersistentClassImpl {

  /**
   * Entity type key under which run registers this instance and from which the static constructors
   * fetch it back.
   */
  private static String __ENTITY_TYPE__ = "UserGroup";
  public static final int ICON_MAX_WIDTH = 16;
  public static final int ICON_MAX_HEIGHT = 16;

  /**
   * Registers this object as the handler for the "UserGroup" type; every static constructor and
   * cross-group call below fetches it by that type name.
   */
  public void run() {

    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the group entity and links it into the "roots" aggregation of the userGroupRoot bean
   * unless doNotCallGetRoot is true. It then sets the name and the all-users flag and logs the
   * creation. In the log line, a null name falls back to the localized all-users group name.
   */
  protected Entity _constructor(final String name, final boolean allUsersGroup, final boolean doNotCallGetRoot, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    if (!doNotCallGetRoot) {
      AggregationAssociationSemantics.setManyToOne(((Entity)ServiceLocator.getBean("userGroupRoot")), "roots", "root", entity);
    }
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "allUsersGroup", allUsersGroup, Boolean.class);

    SecurityLog.info(((allUsersGroup) ? "all users group " : "group ") + PrimitiveAssociationSemantics.get(entity, "name", String.class, getAllUsersGroupNameInLocale()) + " created");

    return entity;
  }

  /**
   * Same as the full form, with the root link always made.
   */
  protected Entity _constructor(final String name, final boolean allUsersGroup, String _entityType_) {
    final Entity entity = _constructor(name, allUsersGroup, false, _entityType_);
    return entity;
  }


  /**
   * Defaults to an ordinary group, not the all-users group, attached to the root.
   */
  protected Entity _constructor(final String name, String _entityType_) {
    final Entity entity = _constructor(name, false, _entityType_);
    return entity;
  }

  /**
   * With no arguments, the group is named "New Users Group" and is ordinary.
   */
  protected Entity _constructor(String _entityType_) {
    final Entity entity = _constructor("New Users Group", false, _entityType_);
    return entity;
  }

  /**
   * Refuses to delete the all-users group by throwing a validation exception, which carries the
   * entity only while it isn't already removed. Otherwise it logs the name, plus the description
   * in parentheses when one is set, before the base destructor runs.
   */
  public void destructor(final Entity entity) {
    if (PrimitiveAssociationSemantics.<Boolean>get(entity, "allUsersGroup", Boolean.class, null)) {
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_delete_All_Users_group")));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_delete_All_Users_group"), (TransientEntity)entity));
      }
    }

    // Example: name "QA" with description "testers" logs "group QA (testers) deleted"; with no
    // description it logs "group QA deleted".
    String description = PrimitiveAssociationSemantics.get(entity, "description", String.class, null);
    SecurityLog.info("group " + PrimitiveAssociationSemantics.get(entity, "name", String.class, getAllUsersGroupNameInLocale()) + ((description == null) ? " deleted" : " (" + description + ") deleted"));

    super.destructor(entity);
  }

  /**
   * Runs before changes are flushed: the group name must not contain forbidden path characters,
   * then license checks follow for groups whose roles can affect licensed users.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    Constraints.assertNoForbiddenPathChars(entity, "name", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.name"));

    // Only existing groups that are the all-users group or have at least one member are checked. A
    // new group, or an existing empty ordinary group, skips both the role license check and the
    // guest check.
    if (!(EntityOperations.isNew(entity)) && (PrimitiveAssociationSemantics.<Boolean>get(entity, "allUsersGroup", Boolean.class, null) || !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "users"))))) {
      // The reporter license check runs only when the groupRoles link changed in this transaction.
      if (EntityOperations.hasChanges((TransientEntity)entity, "groupRoles")) {
        ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(entity, "UserGroup")).checkLicense(entity);
      }
      // The guest user's permissions are rechecked too, since a role change on a group can alter
      // what the guest may do; this is skipped when no guest exists.
      Entity guest = ((UserService)ServiceLocator.getBean("userService")).getGuest();
      if (!(EntityOperations.equals(guest, null))) {
        PermittedGroupUtil.checkLicenseForPermissions(guest);
      }
    }
  }

  /**
   * Decides whether the group was a reporters-only group by evaluating its roles inside a separate
   * transaction started by _Txn.runNew. The result goes through a Wrappers holder because the
   * anonymous block can only write to a final reference.
   */
  public void checkLicense(final Entity entity) {
    final Wrappers._boolean warReportersGroup = new Wrappers._boolean();
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        warReportersGroup.value = IsReporterUtil.isReportersUserRoles(AssociationSemantics.<Entity>getToMany(entity, "groupRoles"));
      }
    });
    // If the group was a reporters group and the roles added now are not reporter roles, its
    // members stop being reporters. Each member has its reporter flag cleared, and the not-banned
    // ones are counted as they turn into full users.
    if (warReportersGroup.value) {
      if (!(IsReporterUtil.isReportersUserRoles(AssociationSemantics.<Entity>getAddedLinks((TransientEntity)entity, "groupRoles")))) {
        int availableUsersCount = UserImpl.getAvailableUsersCount();
        int notBannedFormerReportersCount = 0;
        // Only this first loop counts users, so the count covers the members returned by
        // filterReportersWithoutBanned.
        for (Entity user : Sequence.<Entity>fromIterable(IsReporterUtil.filterReportersWithoutBanned(this.getUsers(entity), true))) {
          notBannedFormerReportersCount++;
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        // Banned reporters among the members also lose the flag, but they don't add to the count.
        for (Entity user : Sequence.<Entity>fromIterable(IsReporterUtil.filterReporters(UserImpl.filterBanned(this.getUsers(entity), true), true))) {
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        // Example: with 3 available user slots and 5 not-banned former reporters, 5 > 3 and the
        // change is rejected. With 3 former reporters, 3 > 3 is false and the change is allowed.
        // The flags have already been changed when the exception is thrown.
        if (notBannedFormerReportersCount > availableUsersCount) {
          if (EntityOperations.isRemoved(entity)) {
            throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_change_group_roles_due_to_license_restrictions")));
          } else {
            throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_change_group_roles_due_to_license_restrictions"), (TransientEntity)entity));
          }
        }
      }
    } else {
      // check if it has become a reporters role group 
      if (IsReporterUtil.isReportersUserRoles(AssociationSemantics.<Entity>getToMany(entity, "groupRoles"))) {
        // Each member picked by filterReporters(..., false) recomputes its own reporter property
        // from its roles.
        for (Entity user : Sequence.<Entity>fromIterable(IsReporterUtil.filterReporters(((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(entity, "UserGroup")).getUsers(entity), false))) {
          ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).recountReporterProperty(user);
        }
      }
    }
  }

  /**
   * Returns the group's own roles joined with everything inherited from its parent chain,
   * recursing until a group with no parent. Example: with A the parent of B and B the parent of C,
   * C gets the roles of C, B and A.
   */
  public Iterable<Entity> getUserRoles(final Entity entity) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "parent"), null) ?
      AssociationSemantics.<Entity>getToMany(entity, "groupRoles") :
      QueryOperations.<Entity>union(AssociationSemantics.<Entity>getToMany(entity, "groupRoles"), ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "UserGroup")).getUserRoles(AssociationSemantics.getToOne(entity, "parent")))
    );
  }

  /**
   * A null or empty query returns the members unfiltered. Otherwise the members are filtered by
   * the "User" text index. For the all-users group, the member set is every user rather than the
   * users link.
   */
  public Iterable<Entity> getUsers(final String searchQuery, final Entity entity) {
    if (searchQuery == null || "".equals(searchQuery)) {
      return (PrimitiveAssociationSemantics.<Boolean>get(entity, "allUsersGroup", Boolean.class, null) ? UserImpl.all() : AssociationSemantics.<Entity>getToMany(entity, "users"));
    }
    return (PrimitiveAssociationSemantics.<Boolean>get(entity, "allUsersGroup", Boolean.class, null) ? TextIndexOperations.search(UserImpl.all(), "User", searchQuery) : TextIndexOperations.search(AssociationSemantics.<Entity>getToMany(entity, "users"), "User", searchQuery));
  }

  /**
   * The all-users flag switches the source from the explicit users link to all users.
   */
  public Iterable<Entity> getUsers(final Entity entity) {
    return (PrimitiveAssociationSemantics.<Boolean>get(entity, "allUsersGroup", Boolean.class, null) ? UserImpl.all() : AssociationSemantics.<Entity>getToMany(entity, "users"));
  }

  /**
   * Users linked to the group in the current transaction and not yet flushed.
   */
  public Iterable<Entity> getAdded(final Entity entity) {
    return AssociationSemantics.<Entity>getAddedLinks((TransientEntity)entity, "users");
  }

  /**
   * Users unlinked from the group in the current transaction.
   */
  public Iterable<Entity> getRemoved(final Entity entity) {
    return AssociationSemantics.<Entity>getRemovedLinks((TransientEntity)entity, "users");
  }

  /**
   * Depth-first recursion: unions this group's members with those of every child, grandchild and
   * so on; a group with no children yields only its own members.
   */
  public Iterable<Entity> getUsersIncludingChildrenGroups(final Entity entity) {
    Iterable<Entity> result = this.getUsers(entity);
    for (Entity child : Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "children"))) {
      result = QueryOperations.<Entity>union(result, ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(child, "UserGroup")).getUsersIncludingChildrenGroups(child));
    }
    return result;
  }

  /**
   * Counts members of this group and its whole subtree, as given by
   * getUsersIncludingChildrenGroups.
   */
  public long getUsersCount(final Entity entity) {
    return QueryOperations.getSize(this.getUsersIncludingChildrenGroups(entity));
  }

  /**
   * Leaving out descendants and the group itself means no group picked from this list can close a
   * cycle in the parent links.
   */
  public Iterable<Entity> getPossibleParents(final Entity entity) {
    // all groups except descendants and this group 
    return QueryOperations.<Entity>exclude(QueryOperations.<Entity>exclude(QueryOperations.queryGetAll("UserGroup"), this.getDescendants(entity)), QueryOperations.<Entity>singleton(entity));
  }

  /**
   * Starts from the direct children and unions in each child's descendants recursively; a leaf
   * group returns its empty children link.
   */
  public Iterable<Entity> getDescendants(final Entity entity) {
    Iterable<Entity> res = AssociationSemantics.<Entity>getToMany(entity, "children");
    for (Entity child : Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "children"))) {
      res = QueryOperations.<Entity>union(res, ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(child, "UserGroup")).getDescendants(child));
    }
    return res;
  }

  /**
   * Walks parent links upward: a group without a parent has no ancestors, otherwise the parent's
   * ancestors are joined with the parent itself.
   */
  public Iterable<Entity> getAncestors(final Entity entity) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "parent"), null) ?
      QueryOperations.<Entity>empty("UserGroup") :
      QueryOperations.<Entity>union(((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "UserGroup")).getAncestors(AssociationSemantics.getToOne(entity, "parent")), QueryOperations.<Entity>singleton(AssociationSemantics.getToOne(entity, "parent")))
    );
  }

  /**
   * Converts the operation entity to an Operation value and delegates to the overload below.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    return isAccessible(OperationImpl.toOperation(operation), entity);
  }

  /**
   * For the all-users group, access depends on the current user: READ is allowed with READ_USER
   * permission and UPDATE with UPDATE_USERGROUP permission. Any other operation returns false.
   * Ordinary groups defer to the user's general permission for the "UserGroup" type and the given
   * operation.
   */
  public boolean isAccessible(final Operation operation, final Entity entity) {
    if (PrimitiveAssociationSemantics.<Boolean>get(entity, "allUsersGroup", Boolean.class, null)) {
      // all users group 
      if ((((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident()) && (operation == Operation.READ)) || (operation == Operation.UPDATE && ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_USERGROUP, CurrentUserResidence.getResident()))
      ) {
        return true;

      } else {
        return false;

      }
    } else {
      // any group 
      return ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("UserGroup", operation, CurrentUserResidence.getResident());
    }
  }

  /**
   * True when the users link was changed in the current transaction.
   */
  public boolean hasUserChanges(final Entity entity) {
    return EntityOperations.hasChanges((TransientEntity)entity, "users");
  }

  /**
   * Scores how closely the group matches the project of i: 100 when the group's roles cover only
   * that project, and 50 when that project is one of several. It returns 0 when the project is not
   * covered or i is null. Example: roles over projects P and Q with i in P give 50.
   */
  public int getRelevance(final Entity i, final Entity entity) {
    if (EntityOperations.equals(i, null)) {
      return 0;
    }
    Entity p = AssociationSemantics.getToOne(i, "project");
    Iterable<Entity> projects = this.getProjects(entity);
    if (QueryOperations.contains(projects, p)) {
      if (QueryOperations.getSize(projects) > 1) {
        return 50;

      } else {
        return 100;

      }
    }
    return 0;
  }

  /**
   * Distinct projects across all the group's roles, including roles inherited from ancestors.
   */
  private Iterable<Entity> getProjects(final Entity entity) {
    return QueryOperations.<Entity>selectManyDistinct(this.getUserRoles(entity), "projects");
  }

  /**
   * Copying a group into itself is rejected. Each user of ug is added through the security bean.
   * When ug is the all-users group, getUsers yields every user, so all users get added.
   */
  public void copyUsersFrom(final Entity ug, final Entity entity) {
    if (EntityOperations.equals(ug, entity)) {
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_copy_users_into_itself")));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_copy_users_into_itself"), (TransientEntity)entity));
      }
    }
    for (Entity u : Sequence.<Entity>fromIterable(((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(ug, "UserGroup")).getUsers(ug))) {
      ((Security)ServiceLocator.getBean("security")).addUserToUserGroup(u, entity);
    }
  }

  /**
   * Subtracting a group from itself is rejected. Each member of ug is removed from this group
   * through the security bean, again using every user when ug is the all-users group.
   */
  public void subtract(final Entity ug, final Entity entity) {
    if (EntityOperations.equals(ug, entity)) {
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_subtract_users_from_itself")));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_subtract_users_from_itself"), (TransientEntity)entity));
      }
    }
    for (Entity u : Sequence.<Entity>fromIterable(((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(ug, "UserGroup")).getUsers(ug))) {
      ((Security)ServiceLocator.getBean("security")).removeUserFromUserGroup(u, entity);
    }
  }

  /**
   * Merges ug into this group. Merging with itself or with the all-users group as the source is
   * rejected. The merge copies members, takes ug's icon only if this group has none, and re-points
   * the roles and every reference to ug. After the extension handlers run, ug is removed.
   */
  public void merge(final Entity ug, final Entity entity) {
    if (EntityOperations.equals(ug, entity)) {
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_merge_with_itself")));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_merge_with_itself"), (TransientEntity)entity));
      }
    }
    if (PrimitiveAssociationSemantics.<Boolean>get(ug, "allUsersGroup", Boolean.class, null)) {
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_merge_with_All_Users_group")));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_merge_with_All_Users_group"), (TransientEntity)entity));
      }
    }
    ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(entity, "UserGroup")).copyUsersFrom(ug, entity);
    // An existing icon on this group is kept; ug's icon is used only to fill an empty slot.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "icon"), null)) {
      DirectedAssociationSemantics.setToOne(entity, "icon", AssociationSemantics.getToOne(ug, "icon"));
    }
    // Roles are aggregated children, so re-parenting them with setManyToOne makes this group their
    // owner.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "UserRole", new LinkEqual("userGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        AggregationAssociationSemantics.setManyToOne(entity, "groupRoles", "userGroup", it);
      }
    });
    // Sharing settings simply have their userGroup link redirected.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "SharingSetting", new LinkEqual("userGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "userGroup", entity);
      }
    });
    // Comments restricted to ug become restricted to this group.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "BaseComment", new LinkEqual("permittedGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "permittedGroup", entity);
      }
    });
    // Issues use an undirected association, so both the securedIssues side and the permittedGroup
    // side are updated together.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("permittedGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(entity, "securedIssues", "permittedGroup", it);
      }
    });
    // Attachments restricted to ug become restricted to this group.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueAttachment", new LinkEqual("permittedGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "permittedGroup", entity);
      }
    });
    // Registered merge handlers run while ug still exists, so they can read its remaining links.
    ListSequence.fromList(((UserGroupMergeHandlers)ServiceLocator.getBean("userGroupMergeHandlers")).getHandlers()).visitAll(new IVisitor<UserGroupMergeHandler>() {
      public void visit(UserGroupMergeHandler it) {
        it.handleMerge(ug, entity);
      }
    });
    // ug is removed last, only after every query above has found and moved its links.
    EntityOperations.remove(ug);

  }

  /**
   * Sends the message to the members of the explicit users link, not getUsers, so the all-users
   * flag does not widen the recipients.
   */
  public void notifyAllUsers(final String subject, final String body, final Entity entity) {
    Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(entity, "users")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(it, "User")).notify(subject, body, it);
      }
    });
  }

  /**
   * Package-private entry point that allows skipping the root link.
   */
  static Entity constructor(final String name, final boolean allUsersGroup, final boolean doNotCallGetRoot) {
    return ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, allUsersGroup, doNotCallGetRoot, __ENTITY_TYPE__);
  }

  /**
   * Private shortcut that always links the new group to the root.
   */
  private static Entity constructor(final String name, final boolean allUsersGroup) {
    return ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, allUsersGroup, __ENTITY_TYPE__);
  }

  /**
   * Creates an ordinary named group attached to the root.
   */
  public static Entity constructor(final String name) {
    return ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Creates an ordinary group with the default name.
   */
  public static Entity constructor() {
    return ((UserGroupImpl)DnqUtils.<UserGroupImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The all-users group is held as an application bean rather than looked up by query.
   */
  public static Entity getAllUsersGroup() {
    return ((Entity)ServiceLocator.getBean("allUsersGroup"));
  }

  /**
   * Takes the first group whose name equals the argument exactly.
   */
  public static Entity findUserGroup(final String name) {
    return QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("name", name)));
  }

  /**
   * All groups, sorted by the name property.
   */
  public static Iterable<Entity> getGroupsSortedByName() {
    return QueryOperations.<Entity>query(QueryOperations.<Entity>queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
  }

  /**
   * For one project: its assignee groups without the all-users group, sorted by name in memory,
   * followed by the current user's groups sorted by name, with duplicates removed across both
   * parts.
   */
  public static Iterable<Entity> getSortedGroupsForVisibility(Entity project) {
    return QueryOperations.<Entity>distinct(
      QueryOperations.<Entity>concat(
        Sequence.fromIterable(QueryOperations.<Entity>exclude(IssueAssigneeService.getAssigneeGroups(project), UserGroupRootImpl.getAllUsersGroupSequence())).sort(new ISelector<Entity, Comparable<?>>() {
          public Comparable<?> select(Entity it) {
            // A null name sorts under the localized all-users group name.
            return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }, true),
        QueryOperations.<Entity>query(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident()), "UserGroup", new SortByProperty(null, "name", true))
      )
    );
  }

  /**
   * Like the single-project form, but it gathers the assignee groups of every given project and
   * applies no sorting.
   */
  public static Iterable<Entity> getGroupsForVisibility(Iterable<Entity> projects) {
    return QueryOperations.<Entity>distinct(
      QueryOperations.<Entity>concat(
        QueryOperations.<Entity>exclude(
          Sequence.fromIterable(projects).translate(new ITranslator2<Entity, Entity>() {
            public Iterable<Entity> translate(Entity it) {
              return IssueAssigneeService.getAssigneeGroups(it);
            }
          }),
          UserGroupRootImpl.getAllUsersGroupSequence()
        ),
        ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident())
      )
    );
  }

  /**
   * Without a context there are no selected projects, so the result is empty.
   */
  public static Iterable<Entity> getSortedGroupsForVisibility(Context context) {
    if (context == null) {
      return QueryOperations.<Entity>empty("UserGroup");
    }
    return getSortedGroupsForVisibility(context.getSelectedProjects());
  }

  // groups selected for selected projects and groups of current user 
  public static Iterable<Entity> getSortedGroupsForVisibility(Iterable<Entity> projects) {
    // An empty project list gives an empty result, not the current user's groups.
    if (QueryOperations.isEmpty(projects)) {
      return QueryOperations.<Entity>empty("UserGroup");
    }
    // Accumulates the union of every project's assignee groups, starting from an empty query.
    Iterable<Entity> assigneeGroups = QueryOperations.<Entity>empty("UserGroup");
    for (Entity project : Sequence.<Entity>fromIterable(projects)) {
      if (assigneeGroups == null) {
        assigneeGroups = IssueAssigneeService.getAssigneeGroups(project);

      } else {
        assigneeGroups = QueryOperations.<Entity>union(assigneeGroups, IssueAssigneeService.getAssigneeGroups(project));

      }
    }
    // The all-users group is dropped so that visibility can't be set to everyone through this
    // list.
    assigneeGroups = QueryOperations.<Entity>exclude(assigneeGroups, UserGroupRootImpl.getAllUsersGroupSequence());
    Iterable<Entity> res = QueryOperations.<Entity>query(assigneeGroups, "UserGroup", new SortByProperty(null, "name", true));
    // The current user's own groups are appended after the sorted assignee groups. Distinct then
    // drops any group present in both parts.
    res = QueryOperations.<Entity>concat(res, QueryOperations.<Entity>query(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident()), "UserGroup", new SortByProperty(null, "name", true)));
    return Sequence.fromIterable(res).distinct();
  }

  /**
   * If any given group is flagged as the all-users group, the result is simply all users.
   * Otherwise it is the distinct members of all the groups, minus removed users. Example: A with
   * u1 and u2 and B with u2 and u3 give u1, u2 and u3.
   */
  public static Iterable<Entity> collectAllUser(final Iterable<Entity> groups) {
    if (!(QueryOperations.isEmpty(QueryOperations.<Entity>query(groups, "UserGroup", new PropertyEqual("allUsersGroup", true))))) {
      return UserImpl.all();
    }
    return Sequence.<Entity>fromIterable(QueryOperations.<Entity>distinct(Sequence.<Entity>fromIterable(groups).<Entity>translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity group) {
        return AssociationSemantics.<Entity>getToMany(group, "users");
      }
    }))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !EntityOperations.isRemoved(it);
      }
    });
  }

  /**
   * Localized display name for the all-users group, also used elsewhere as the fallback when a
   * group name is null.
   */
  public static String getAllUsersGroupNameInLocale() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("youtrack.group.all_users_name");
  }

}
