/*
 * Adds audit logging for admin changes once the service locator has finished initialising, by
 * registering three synchronous update listeners. The listeners watch User, UserRole and Role
 * entities. Each listener reacts only when one to-many link has changed: groups for User, projects
 * for UserRole, and permissions for Role. It asks AuditUtil for a message prefix, which lists
 * every current link for a new entity or only the added and removed links otherwise. It then
 * appends the subject's name and writes the result to SecurityLog.
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminAuditLifecycleListenerServiceLocatorListener extends ServiceLocatorAdapter {
  /**
   * Used here only for the startup message; the audit lines themselves go to SecurityLog.
   */
  protected static Log log = LogFactory.getLog(AdminAuditLifecycleListenerServiceLocatorListener.class);

  @Override
  public void onAfterInit() {
    if (log.isInfoEnabled()) {
      log.info("Adding listeners for admin audit");
    }
    EventsMultiplexer.getInstance().addListener("User", new EntityAdapter() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Edits to other User properties pass through without a log line. The cast is needed
        // because the change queries take a TransientEntity.
        if (EntityOperations.hasChanges((TransientEntity) old, "groups")) {
          StringBuilder sb;
          // A new user has nothing to diff against, so its whole current group set is listed.
          if (EntityOperations.isNew(old)) {
            sb = AuditUtil.sbNew("groups ", AssociationSemantics.getToMany(old, "groups"), new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                // A group with no name is shown as "All Users".
                return PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            });
          } else {
            sb = AuditUtil.sbAddedAndRemoved("groups ", AssociationSemantics.getAddedLinks((TransientEntity) old, "groups"), AssociationSemantics.getRemovedLinks((TransientEntity) old, "groups"), new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                // Removed groups are shown as "DELETED" instead of by name.
                return EntityOperations.isRemoved(g) ? "DELETED" : PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            });
          }

          // AuditUtil can return null, and then no line is written.
          if (sb != null) {
            sb.append("user ");
            // The visible name comes from the User persistent class, which is passed the same
            // entity it describes.
            sb.append(((UserImpl) DnqUtils.getPersistentClassInstance(old, "User")).getVisibleNameWithLogin(old));

            SecurityLog.info(sb.toString());
          }
        }
      }
    });
    EventsMultiplexer.getInstance().addListener("UserRole", new EntityAdapter() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Fires only when the assignment's project set changed, not for other edits to the role
        // assignment.
        if (EntityOperations.hasChanges((TransientEntity) old, "projects")) {
          StringBuilder sb;
          if (EntityOperations.isNew(old)) {
            sb = AuditUtil.sbNew("projects ", AssociationSemantics.getToMany(old, "projects"), new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                return PrimitiveAssociationSemantics.get(p, "name", String.class, "<noname>");
              }
            });
          } else {
            // When an existing assignment is left with no projects, the line reads "All Projects
            // set for" followed by the role. The projects that were removed are not listed.
            if (Sequence.fromIterable(AssociationSemantics.getToMany(old, "projects")).isEmpty()) {
              sb = new StringBuilder(512);
              sb.append("All Projects set for ");
            } else {
              sb = AuditUtil.sbAddedAndRemoved("projects ", AssociationSemantics.getAddedLinks((TransientEntity) old, "projects"), AssociationSemantics.getRemovedLinks((TransientEntity) old, "projects"), new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity p) {
                  return EntityOperations.isRemoved(p) ? "DELETED" : PrimitiveAssociationSemantics.get(p, "name", String.class, "<noname>");
                }
              });
            }
          }
          if (sb != null) {
            sb.append("role ");
            // The role is read from the assignment, with "<no role>" when it is missing.
            sb.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "role"), "name", String.class, "<no role>"));
            // An assignment names either a user or, failing that, a user group. So "for user" or
            // "for userGroup" is appended, with "All Users" standing in for an unnamed group.
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(old, "user"), null))) {
              sb.append(" for user ");
              sb.append(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "user"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(old, "user")));
            } else {
              sb.append(" for userGroup ");
              sb.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "userGroup"), "name", String.class, "All Users"));
            }

            SecurityLog.info(sb.toString());
          }
        }
      }
    });
    EventsMultiplexer.getInstance().addListener("Role", new EntityAdapter() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Only changes to the permission set are logged for a role.
        if (EntityOperations.hasChanges((TransientEntity) old, "permissions")) {
          StringBuilder sb;
          if (EntityOperations.isNew(old)) {
            sb = AuditUtil.sbNew("permissions ", AssociationSemantics.getToMany(old, "permissions"), new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                // Permissions are named by their enum constant name property, with null as the
                // default.
                return PrimitiveAssociationSemantics.get(p, "__ENUM_CONST_NAME__", String.class, null);
              }
            });
          } else {
            sb = AuditUtil.sbAddedAndRemoved("permissions ", AssociationSemantics.getAddedLinks((TransientEntity) old, "permissions"), AssociationSemantics.getRemovedLinks((TransientEntity) old, "permissions"), new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                return PrimitiveAssociationSemantics.get(p, "__ENUM_CONST_NAME__", String.class, null);
              }
            });
          }
          if (sb != null) {
            sb.append("role ");
            // Unlike the UserRole listener, the subject here is the changed Role entity itself.
            sb.append(PrimitiveAssociationSemantics.get(old, "name", String.class, "<no role>"));
            SecurityLog.info(sb.toString());
          }
        }
      }
    });
  }
}
