/*
 * Enforces a license rule: when the BAN_GUEST_FORBIDDEN flag is set, the guest must keep Read
 * Issue and Read Comment through roles that apply to every project. checkLicenseForPermissions
 * gathers those roles with getAllProjectRoles and throws a constraint exception naming whichever
 * permission is missing. restoreReadPermissions uses the same gathering to grant both back through
 * an Observer role. It reuses that role when it already holds both permissions, and otherwise
 * creates a uniquely named one.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PermittedGroupUtil {
	private static final String OBSERVER_ROLE_NAME = "Observer";

	public static boolean isPermittedGroupAllowed(Entity group_) {
		// The conditions are evaluated left to right and stop early, so allUsersGroup is read only
		// for a non-null group while the flag is set.
		return EntityOperations.equals(group_, null) ||
				!CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN) ||
				(Boolean) PrimitiveAssociationSemantics.get(group_, "allUsersGroup", Boolean.class, null);
	}

	public static void checkLicenseForPermissions(final Entity userGroup_) {
		final Wrappers._T<UserImpl> user = new Wrappers._T<UserImpl>(null);

		// The User persistent class instance is used only for its isGuest check on this group.
		user.value = (UserImpl) DnqUtils.getPersistentClassInstance(userGroup_, "User");
		if (user.value.isGuest(userGroup_) && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
			Iterable<Entity> userRoles = getAllProjectRoles(userGroup_);
			boolean readIssue = hasReadIssuePermission(userRoles);
			boolean readComment = hasReadCommentPermission(userRoles);

			// Reached when at least one permission is missing. The nested branches pick one of
			// three messages: both missing, only Read Issue missing, or only Read Comment missing.
			if (!readIssue || !readComment) {
				String message = null;
				if (!readIssue) {
					if (!readComment) {
						message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PermittedGroupUtil.Removing_Read_Issue_and_Read_Comment_permissions_from_guest_account_violates_the_current_license_agreement");
					} else {
						message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PermittedGroupUtil.Removing_Read_Issue_permission_from_guest_account_violates_the_current_license_agreement");
					}

				} else {
					message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PermittedGroupUtil.Removing_Read_Comment_permission_from_guest_account_violates_the_current_license_agreement");
				}

				// A removed entity is left out of the exception. Otherwise the group is attached
				// as a TransientEntity.
				throw EntityOperations.isRemoved(userGroup_) ?
						new ConstraintsValidationException(new UserConstraintValidationException(message)) :
						new ConstraintsValidationException(new UserConstraintValidationException(message,
								(TransientEntity) userGroup_));
			}
		}
	}

	public static void restoreReadPermissions(Entity group_) {
		Iterable<Entity> userRoles = getAllProjectRoles(group_);

		// If both permissions are already present, nothing changes.
		if (!hasReadCommentPermission(userRoles) || !hasReadIssuePermission(userRoles)) {
			// Takes the first Role whose name equals "Observer" exactly.
			final Wrappers._T<Entity> observerRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name",
					OBSERVER_ROLE_NAME))));

			// The existing Observer role is reused only if its permissions contain both READ_ISSUE
			// and READ_COMMENT.
			if (QueryOperations.contains(AssociationSemantics.getToMany(observerRole.value, "permissions"), PermissionImpl.READ_ISSUE.get()) && QueryOperations.contains(AssociationSemantics.getToMany(observerRole.value, "permissions"), PermissionImpl.READ_COMMENT.get())) {
				// Looks for a non-removed user role of this group that already points at the
				// Observer role, so no duplicate assignment is created.
				Entity observerUserRole = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(group_, "userRoles")).where(new IWhereFilter<Entity>() {
					public boolean accept(Entity it) {
						return !EntityOperations.isRemoved(it) && EntityOperations.equals(AssociationSemantics.getToOne(it, "role"), observerRole.value);
					}
				}));
				if (EntityOperations.equals(observerUserRole, null)) {
					UserRoleImpl.createRoleForUser(group_, observerRole.value);
				} else {
					// Clearing projects makes the existing assignment global, so
					// getAllProjectRoles counts it afterwards.
					DirectedAssociationSemantics.clearToMany(observerUserRole, "projects");
				}

			} else {

				// The new role gets a fresh name so it does not collide with the unsuitable
				// Observer role.
				observerRole.value = RoleImpl.constructor(generateUniqueRoleName(OBSERVER_ROLE_NAME));

				DirectedAssociationSemantics.createToMany(observerRole.value, "permissions", PermissionImpl.READ_ISSUE.get());
				DirectedAssociationSemantics.createToMany(observerRole.value, "permissions", PermissionImpl.READ_COMMENT.get());

				UserRoleImpl.createRoleForUser(group_, observerRole.value);
			}

		}
	}

	private static Iterable<Entity> getAllProjectRoles(final Entity userGroup_) {
		// Combines the group's own userRoles with the distinct groupRoles of its groups and of
		// every allUsersGroup group. It keeps only non-removed roles whose projects set is empty,
		// so project-scoped roles never count toward the license check.
		return Sequence.fromIterable(QueryOperations.concat(AssociationSemantics.getToMany(userGroup_, "userRoles"), QueryOperations.selectManyDistinct(QueryOperations.concat(AssociationSemantics.getToMany(userGroup_, "groups"), QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", true))), "groupRoles"))).where(new IWhereFilter<Entity>() {
			public boolean accept(Entity it) {
				return !EntityOperations.isRemoved(it) && Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).isEmpty();
			}
		});
	}

	private static boolean hasReadIssuePermission(Iterable<Entity> userRoles) {
		// True when any role's target Role lists READ_ISSUE among its permissions. An empty
		// sequence gives false.
		return !QueryOperations.isEmpty(Sequence.fromIterable(userRoles).where(new IWhereFilter<Entity>() {
			public boolean accept(Entity it) {
				return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "role"), "permissions"), PermissionImpl.READ_ISSUE.get());
			}
		}));
	}

	private static boolean hasReadCommentPermission(Iterable<Entity> userRoles) {
		// Same test as hasReadIssuePermission, but for READ_COMMENT.
		return !QueryOperations.isEmpty(Sequence.fromIterable(userRoles).where(new IWhereFilter<Entity>() {
			public boolean accept(Entity it) {
				return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "role"), "permissions"), PermissionImpl.READ_COMMENT.get());
			}
		}));
	}

	private static String generateUniqueRoleName(String roleTitle) {
		int index = 0;
		String result = roleTitle;
		// Example: if "Observer" and "Observer_0" both exist, "Observer" is taken, so it tries
		// "Observer_0", which is also taken, then "Observer_1", which is returned.
		while (!QueryOperations.isEmpty(QueryOperations.query(null, "Role", new PropertyEqual("name", result)))) {
			result = roleTitle + "_" + index++;
		}
		return result;
	}
}
