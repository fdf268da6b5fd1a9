/*
 * Builds a filtered list of User entities by passing one result set through a chain of optional
 * filters. The chain starts from a group's users, or from all users, and narrows by a text query.
 * It then narrows by role (with or without project) or by permission and project, then by online
 * state, then by reporter status. A null, empty or false argument skips its stage. A role that
 * lacks the requested permission returns an empty User query before any filtering runs.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserHelper {

  public static Iterable<Entity> getFilteredUsers(final String q, final Entity group, final Entity role, final Entity project, final Permission permission, final boolean online, final ReporterFilter reporter) {

    // A role lacking the requested permission can match no user
    if (!(EntityOperations.equals(role, null)) && !(EntityOperations.equals(permission, null)) && !(((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).hasPermission(permission, role))) {
      return QueryOperations.empty("User");
    }

    // query feeds only the text index, while q stays unaltered for the substring match below; for
    // example "ann" becomes "ann*", and "ann*" is left as it is.
    String query = q;
    // Appending asterisk
    if (query != null && query.length() > 0 && !(query.endsWith("*"))) {
      query += "*";
    }

    // usrs stays as the base set so that the substring filter scans the group or all users, not
    // the index-search result.
    Iterable<Entity> usrs = !(EntityOperations.equals(group, null)) ? ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance(group, "UserGroup")).getUsers(group) : QueryOperations.queryGetAll("User");

    Iterable<Entity> users = usrs;
    if (query != null && query.length() > 0) {
      users = TextIndexOperations.search(users, "User", query);
    }
    if (q != null && q.length() > 0) {
      // Lowercased once, outside the filter; the result is the union of index hits and users from
      // usrs whose login, full name, email or jabber account name contains q regardless of case.
      final String qlc = q.toLowerCase();
      users = QueryOperations.union(users, Sequence.<Entity>fromIterable(usrs).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return contains(PrimitiveAssociationSemantics.<String>get(it, "login", String.class, "<no user>"), qlc) || contains(PrimitiveAssociationSemantics.<String>get(it, "fullName", String.class, null), qlc) || contains(PrimitiveAssociationSemantics.<String>get(it, "email", String.class, null), qlc) || contains(PrimitiveAssociationSemantics.<String>get(it, "jabberAccountName", String.class, null), qlc);
        }
      }));
    }

    // With a role, each user's own role assignments are queried: given a project, some UserRole
    // must link both that role and that project; otherwise any UserRole with that role is enough.
    if (!(EntityOperations.equals(role, null))) {
      if (!(EntityOperations.equals(project, null))) {
        users = Sequence.<Entity>fromIterable(users).where(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity it) {
            return !(QueryOperations.isEmpty(QueryOperations.query(((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "User")).getUserRoles(it), "UserRole", new And(new LinkEqual("role", role), new LinkEqual("projects", project)))));
          }
        });
      } else {
        users = Sequence.<Entity>fromIterable(users).where(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity it) {
            return !(QueryOperations.isEmpty(QueryOperations.query(((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "User")).getUserRoles(it), "UserRole", new LinkEqual("role", role))));
          }
        });
      }
    } else {
      // Without a role, a project or a permission alone is enough to intersect with
      // getUsersWithPermission, which then receives the other argument possibly as null.
      if (!(EntityOperations.equals(project, null)) || !(EntityOperations.equals(permission, null))) {
        users = QueryOperations.intersect(users, UserImpl.getUsersWithPermission(permission, project));
      }
    }

    if (online) {
      users = QueryOperations.intersect(users, UserImpl.getOnlineUsers());
    }
    // A null reporter is treated as not ALL, so filterReporters runs with false, because
    // equalsNullSafe(null, REPORTERS_ONLY) is false; only ALL skips this stage.
    if (notEqualsNullSafe(ReporterFilter.ALL, reporter)) {
      users = IsReporterUtil.filterReporters(users, equalsNullSafe(reporter, ReporterFilter.REPORTERS_ONLY));
    }
    return users;
  }

  /**
   * A null or empty field never matches; what must already be lowercase, because only instance is
   * lowercased here.
   */
  private static boolean contains(String instance, String what) {
    return instance != null && instance.length() > 0 && instance.toLowerCase().indexOf(what) >= 0;
  }

  private static boolean equalsNullSafe(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean notEqualsNullSafe(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }

  /**
   * The roles given to the user directly, not through a group.
   */
  public static Iterable<Entity> getUserRolesLegacy(Entity user) {
    return AssociationSemantics.getToMany(user, "userRoles");
  }
}
