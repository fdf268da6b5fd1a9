/*
 * Defines the persistence behaviour of the "Role" entity. It creates a role with a name and
 * refuses to delete a role, or to add or remove one of its permissions, if the current user does
 * not hold the permission in question. When a role's permissions change it keeps the license-bound
 * "reporter" flag of users in step. The role's permissions are linked Permission entities, and the
 * static fromDeprecated/toDeprecated pairs convert between those entities and the Permission enum
 * through the "__ENUM_CONST_NAME__" property. executeBeforeFlushTrigger calls checkLicense, which
 * reaches users through UserRole rows, either directly or through user groups.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class RoleImpl extends BasePersistentClassImpl {

  /**
   * Key under which run() registers this instance and under which constructor() and findOrCreate
   * look it up again.
   */
  private static String __ENTITY_TYPE__ = "Role";

  /**
   * Registers this object as the handler for "Role", so DnqUtils.getPersistentClassInstance finds
   * it; the static factory methods below depend on this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the base entity through the superclass first and only then stores the name, so the
   * name is set on an entity that already exists.
   */
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * Deletion is guarded only when there is a current user; with a null resident the check is
   * skipped and the role is logged and destroyed. Example: the role holds READ and UPDATE and the
   * user holds only READ, so UPDATE is left over and deletion is refused, naming UPDATE.
   */
  @Override
  public void destructor(Entity entity) {
    // cheking if current user has enough permissions to delete this role
    Entity u = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(u, null))) {
      Set<Permission> allowedPermissions = ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getPermissions(u);
      // Converting the links to the enum makes the subtraction compare Permission values against
      // the user's enum set rather than comparing entities.
      Iterable<Permission> badPermissions = Sequence.fromIterable(fromDeprecated(AssociationSemantics.getToMany(entity, "permissions"))).subtract(SetSequence.fromSet(allowedPermissions));
      if (Sequence.fromIterable(badPermissions).isNotEmpty()) {
        // A removed entity is not attached to the inner exception; otherwise the error is tied to
        // the transient entity. addPermission, removePermission and checkLicense build their
        // errors the same way.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.Can_t_delete_role_with_more_permissions_than_you_have", new Object[0]) + Sequence.fromIterable(badPermissions).first().getHumanizedName()))
        : new ConstraintsValidationException(new UserConstraintValidationException(  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.Can_t_delete_role_with_more_permissions_than_you_have", new Object[0]) + Sequence.fromIterable(badPermissions).first().getHumanizedName() ,(TransientEntity)entity)));
      }
    }
    String description = PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
    // The description appears in parentheses only when it is non-null; a missing name is logged as
    // "<no role>".
    SecurityLog.info("role " + PrimitiveAssociationSemantics.get(entity, "name", String.class, "<no role>") + (description == null ? " deleted" : " (" + description + ") deleted"));
    super.destructor(entity);
  }

  /**
   * The returned name is built from getOldValue, so a rename still pending in this transaction
   * shows the previous name, or "<no role>" if there is none.
   */
  @Override
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.role_{role_name}", new Object[]{PrimitiveAssociationSemantics.getOldValue((TransientEntity)entity,"name",String.class, "<no role>")});
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // isNew is read once and used twice: to log creation and to keep new roles out of
    // checkLicense.
    boolean isNew = EntityOperations.isNew(entity);

    if (isNew) {
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(entity, "name", String.class, "<no role>") + " created");
    }
    // Only a change to the "permissions" links triggers the license checks; a rename or a
    // description edit does not.
    if (EntityOperations.hasChanges((TransientEntity)entity, "permissions")) {
      // The guest's license check runs for both new and existing roles, and only when a guest
      // entity exists.
      Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (!(EntityOperations.equals(guest, null))) {
        PermittedGroupUtil.checkLicenseForPermissions(guest);
      }

      // Only roles that were already stored reach checkLicense, which compares the stored
      // permission set with the links added in this transaction.
      if (!isNew) {
        checkLicense(entity);
      }
    }
  }

  /**
   * Orders permissions by their operation's enum constant name and then by entity type, so
   * permissions of one type sit next to each other. Each type gets its own line, separated by
   * "<br/>", and names on a line are joined with ", ". Example: types A, A, B give "a1,
   * a2<br/>b1".
   */
  public String getPermissionsAsString(Entity entity) {
    StringBuilder builder = new StringBuilder();
    // Holds the type of the line being built; it stays null until the first permission is seen, so
    // no leading "<br/>" is written.
    String lpc = null;
    boolean firstPermissionInLine = true;
    final Iterable<Entity> permissions = AssociationSemantics.getToMany(entity, "permissions");
    for (Entity permission : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(permissions, "Permission", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Comparable) PrimitiveAssociationSemantics.get(((PermissionImpl) DnqUtils.getPersistentClassInstance(it, "Permission")).getOperation(it), "__ENUM_CONST_NAME__", String.class, null);
      }
    }), true)), "Permission", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return it.getType();
      }
    }), true)))) {
      // A change of type closes the current line and resets the flag, so the new line starts
      // without a comma.
      if (lpc != null && lpc.length() > 0 && !(lpc.equals(permission.getType()))) {
        builder.append("<br/>");
        lpc = permission.getType();
        firstPermissionInLine = true;
      }
      if (lpc == null || lpc.length() == 0) {
        lpc = permission.getType();
      }
      if (!(firstPermissionInLine)) {
        builder.append(", ");
      } else {
        firstPermissionInLine = false;
      }
      builder.append(((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getHumanizedName(permission));
    }

    return builder.toString();
  }

  /**
   * Two cases. A role that was reporter-only and gains a non-reporter permission clears the
   * reporter flag on affected users and fails if too many of them are not banned. A role that
   * becomes reporter-only makes its users recount the flag.
   */
  private void checkLicense(final Entity entity) {
    //should not check license in "unlimited" mode
    if (CharismaLicenseChecker.isUnlimitedUsers()) {
      return;
    }

    // A one-element array lets the anonymous class hand its result back, because a captured local
    // must be final.
    final boolean[] wasReportersRole = new boolean[1];
    // Runs in a new transaction, which does not see this transaction's pending link changes, so
    // the flag describes the role before the edit.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        wasReportersRole[0] = IsReporterUtil.isReportersPermissions(AssociationSemantics.getToMany(entity, "permissions"));
      }
    });
    // All UserRole rows that point at this role; both branches below derive their users from these
    // rows.
    Iterable<Entity> userRoles = QueryOperations.query(null, "UserRole", new LinkEqual("role", entity));

    if (wasReportersRole[0]) {
      // Only the links added in this transaction are tested. Example: a reporter role gains
      // UPDATE, the added set is not reporter-only, and the flags are cleared.
      if (!IsReporterUtil.isReportersPermissions(AssociationSemantics.getAddedLinks((TransientEntity)entity, "permissions"))) {//role has changed and isn't reporter's any more
        //removing excess reporters

        int availableUsersCount = UserImpl.getAvailableUsersCount(); //how many users can we make "reporters" without getting exceptions
        int notBannedFormerReportersCount = 0; //number of not banned users that were reporters and will not be "reporters" any more by this role modification
        // Users bound directly through UserRole rows; rows with a null user (group bindings) are
        // skipped.
        Iterable<Entity> usersWithThisRole = Sequence.fromIterable(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("user", null)))).<Entity>select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return AssociationSemantics.getToOne(it, "user");
          }
        });
        // Non-banned reporters are cleared and counted, because only they count against
        // availableUsersCount below.
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReportersWithoutBanned(usersWithThisRole, true))) {
          notBannedFormerReportersCount++;
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }

        // Banned reporters are cleared too but are not counted.
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(UserImpl.filterBanned(usersWithThisRole, true), true))) {
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }

        Iterable<Entity> usersWithThisGroup;
        // If none of this role's UserRole rows targets the all-users group, users come from the
        // bound groups' members. Otherwise every user is taken. Direct users are excluded so no
        // one is counted twice.
        if (QueryOperations.isEmpty(QueryOperations.query(userRoles, "UserRole", new LinksEqualDecorator("userGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE), "UserGroup")))) {
          usersWithThisGroup = QueryOperations.exclude(QueryOperations.selectManyDistinct(QueryOperations.selectDistinct(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("userGroup", null))), "userGroup"), "users"), usersWithThisRole);
        } else {
          usersWithThisGroup = QueryOperations.exclude(UserImpl.all(), usersWithThisRole);
        }

        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReportersWithoutBanned(usersWithThisGroup, true))) {
          notBannedFormerReportersCount++;
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }

        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(UserImpl.filterBanned(usersWithThisGroup, true), true))) {
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        // Example: 3 available seats and 5 cleared non-banned users throws. The flags were already
        // set to false before the throw.
        if (notBannedFormerReportersCount > 0 && notBannedFormerReportersCount > availableUsersCount) {
          throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.Can_t_change_role_permissions_due_to_license_restrictions", new Object[0])))
          : new ConstraintsValidationException(new UserConstraintValidationException( ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.Can_t_change_role_permissions_due_to_license_restrictions", new Object[0]),(TransientEntity)entity)));
        }
      }
    } else {
      // The full current permission set is tested here, not only the added links, because the role
      // was not a reporter role before.
      if (IsReporterUtil.isReportersPermissions(AssociationSemantics.getToMany(entity, "permissions"))) {//role has changed and became reporter's
        // Users who are not yet reporters recount their own flag through UserImpl instead of
        // having it set directly.
        Iterable<Entity> usersWithThisRole = QueryOperations.selectDistinct(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("user", null))), "user");
        //entity is reporters role, setting users to reporters
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(usersWithThisRole, false))) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).recountReporterProperty(user);
        }


        Iterable<Entity> usersWithThisGroup;
        if (QueryOperations.isEmpty(QueryOperations.query(userRoles, "UserRole", new LinksEqualDecorator("userGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE), "UserGroup")))) {
          usersWithThisGroup = QueryOperations.exclude(QueryOperations.selectManyDistinct(QueryOperations.selectDistinct(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("userGroup", null))), "userGroup"), "users"), usersWithThisRole);
        } else {
          usersWithThisGroup = QueryOperations.exclude(UserImpl.all(), usersWithThisRole);
        }

        // Group members removed in this transaction are skipped before recounting.
        for (Entity user : Sequence.fromIterable(usersWithThisGroup)) {
          if (!(EntityOperations.isRemoved(user))) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).recountReporterProperty(user);
          }
        }

      }
    }

  }

  /**
   * Compares against the enum set built by fromDeprecated, so a permission is matched by its
   * constant name.
   */
  public boolean hasPermission(Permission p, Entity entity) {
    return Sequence.fromIterable(fromDeprecated(AssociationSemantics.getToMany(entity, "permissions"))).contains(p);
  }

  /**
   * The current user must hold the permission being added; the link target is looked up with
   * toDeprecated. Otherwise the method throws, with the permission's name in the message.
   */
  public void addPermission(Permission permission, Entity entity) {
    // cheking if current user has permission to change
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident())) {
      DirectedAssociationSemantics.createToMany(entity, "permissions", toDeprecated(permission));
      return;
    }
    throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{permission_name}", new Object[]{permission.getHumanizedName()})))
    : new ConstraintsValidationException(new UserConstraintValidationException( ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{permission_name}", new Object[]{permission.getHumanizedName()}) ,(TransientEntity)entity)));
  }

  /**
   * Has the same guard as addPermission. The failure message is a fixed localized text with the
   * permission name appended, not filled in as a parameter.
   */
  public void removePermission(Permission permission, Entity entity) {
    // cheking if current user has permission to change
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident())) {
      DirectedAssociationSemantics.removeToMany(entity, "permissions", toDeprecated(permission));
      return;
    }
    throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.Can_t_remove_permission_that_you_haven_t", new Object[0]) + permission.getHumanizedName()))
    : new ConstraintsValidationException(new UserConstraintValidationException( ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.Can_t_remove_permission_that_you_haven_t", new Object[0]) + permission.getHumanizedName() , (TransientEntity)entity)));
  }

  /**
   * Links a Permission entity directly, with no current-user check and no enum lookup.
   */
  public void addTestPermission(Entity permission, Entity entity) {
    DirectedAssociationSemantics.createToMany(entity, "permissions", permission);
  }

  /**
   * Resolves the registered RoleImpl and delegates to _constructor, so run() must have registered
   * it beforehand.
   */
  public static Entity constructor(String name) {
    return ((RoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Permission fromDeprecated(Entity permission) {
    // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant, and
    // NullPointerException when the name is null.
    return Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(permission, "__ENUM_CONST_NAME__", String.class, null));
  }

  public static Iterable<Permission> fromDeprecated(final Iterable<Entity> source) {
    // Collects the results into a HashSet, so duplicate entities collapse into one value and the
    // order is not kept.
    return SetSequence.fromSetWithValues(new HashSet<Permission>(), Sequence.fromIterable(source).<Permission>select(new ISelector<Entity, Permission>() {
      public Permission select(Entity it) {
        return fromDeprecated(it);
      }
    }));
  }

  public static Entity toDeprecated(Permission permission) {
    // Finds the Permission entity whose stored constant name equals the enum's name() and takes
    // the first match.
    return QueryOperations.getFirst(QueryOperations.query(null, "Permission", new PropertyEqual("__ENUM_CONST_NAME__", permission.name())));
  }

  public static Iterable<Entity> toDeprecated(final Iterable<Permission> source) {
    // Each element triggers its own toDeprecated query.
    return Sequence.fromIterable(source).<Entity>select(new ISelector<Permission, Entity>() {
      public Entity select(Permission it) {
        return toDeprecated(it);
      }
    });
  }

  /**
   * Wraps the superclass creator. Only when "name" is among queriedParams is the search narrowed
   * to roles with that name. A newly created entity always receives the name, whether or not the
   * name was part of the query.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final String name, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String __var__name = name;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "Role", new PropertyEqual("name", __var__name));
        }
        return result;
      }

      public void created(@NotNull() Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", __var__name, String.class);
      }
    };
  }

  /**
   * queriedParams selects which fields take part in the lookup. For example,
   * findOrCreate("Developer", "name") queries by name, while findOrCreate("Developer") does not
   * filter on name but still sets it on a created entity.
   */
  public static Entity findOrCreate(String name, String... queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
