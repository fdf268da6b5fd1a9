/*
 * Decides whether users, groups, roles or permission sets count as reporters, and filters users by
 * that status. A reporter holds only permissions within the ReporterPermissions set. The calculate
 * methods, filterReportersSafe and the role checks test this by an empty set difference, so
 * holding no permissions also counts as reporter. RoleImpl.fromDeprecated and toDeprecated convert
 * between permission entities and Permission values so both sides compare in one form.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsReporterUtil {
  /**
   * Example: held {A, B} against reporter set {A, B, C} leaves nothing, so true; held {A, D}
   * leaves {D}, so false.
   */
  public static boolean calculateIsReporter(final Entity _this) {
    return SetSequence.fromSet(getPermissionsSafe(_this)).subtract(Sequence.fromIterable((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()))).isEmpty();
  }

  public static boolean calculateIsReporterCached(final Entity _this) {
    // Same test, applied to the permissions UserImpl returns for the user.
    return SetSequence.fromSet(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissions(_this)).subtract(Sequence.fromIterable((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()))).isEmpty();
  }

  public static boolean calculateIsReporterInternal(final Entity _this) {
    // Same test, using the internal security bean.
    return SetSequence.fromSet(getPermissionsSafeInternal(_this)).subtract(Sequence.fromIterable((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()))).isEmpty();
  }

  public static Iterable<Entity> filterReportersWithoutBanned(final Iterable<Entity> _this, final boolean isReporter) {
    // Drops banned users, then matches the stored reporter property rather than recomputing it.
    return QueryOperations.query(UserImpl.filterBanned(_this, false), "User", new PropertyEqual("reporter", isReporter));
  }

  public static Iterable<Entity> filterReporters(final Iterable<Entity> _this, final boolean isReporter) {
    // Relies on the stored reporter property matching the user's current permissions.
    return QueryOperations.query(_this, "User", new PropertyEqual("reporter", isReporter));
  }

  public static Iterable<Entity> filterReportersSafe(final Iterable<Entity> _this, final boolean isReporter) {
    // Recomputes the status in memory for each user, skips removed and banned users, and keeps
    // those whose result equals isReporter.
    return Sequence.fromIterable(_this).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.isRemoved(it)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it)) && SetSequence.fromSet(getPermissionsSafe(it)).subtract(Sequence.fromIterable((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()))).isEmpty() == isReporter;
      }
    });
  }

  public static Set<Permission> getPermissionsSafe(final Entity _this) {
    return ((Security) ServiceLocator.getBean("security")).getPermissions(_this, true);
  }

  public static Set<Permission> getPermissionsSafeInternal(final Entity _this) {
    return ((YouTrackSecurityImpl) ServiceLocator.getBean("youtrackSecurityInternal")).getPermissions(_this, true);
  }

  public static boolean isReportersGroup(final Entity _this) {
    // A group qualifies when the roles on its group-role links qualify.
    return isReportersUserRoles(AssociationSemantics.<Entity>getToMany(_this, "groupRoles"));
  }

  public static boolean isReportersRoles(final Iterable<Entity> _this) {
    // Gathers the distinct permissions of all the roles, drops null links, converts them and tests
    // them against the reporter set; roles with no permissions qualify.
    return Sequence.fromIterable(RoleImpl.fromDeprecated(Sequence.fromIterable(QueryOperations.selectManyDistinct(_this, "permissions")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !EntityOperations.equals(it, null);
      }
    }))).subtract(Sequence.fromIterable((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()))).isEmpty();
  }

  public static boolean isReportersUserRoles(final Iterable<Entity> _this) {
    // Maps user-role links to their distinct roles.
    return isReportersRoles(QueryOperations.selectDistinct(_this, "role"));
  }

  public static boolean isReportersGroups(final Iterable<Entity> _this) {
    // Pools group roles across all groups; the pooled set qualifies only if every group's
    // permissions do.
    return isReportersUserRoles(QueryOperations.selectManyDistinct(_this, "groupRoles"));
  }

  public static boolean isReportersPermissions(final Iterable<Entity> _this) {
    // Converts the reporter set to permission entities and checks that nothing remains once they
    // are excluded.
    return QueryOperations.isEmpty(QueryOperations.exclude(_this, RoleImpl.toDeprecated((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()))));
  }

  public static void addReportersPermissions(final Entity _this) {
    // Links each reporter permission to the given entity through its permissions association.
    for (Entity permission : Sequence.fromIterable(RoleImpl.toDeprecated((((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions())))) {
      DirectedAssociationSemantics.createToMany(_this, "permissions", permission);
    }
  }

  public static void setReportersDescription(final Entity _this) {
    // Stores the localized reporter description as a blob.
    PrimitiveAssociationSemantics.setBlob(_this, "description", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter.description", new Object[]{}));
  }
}
