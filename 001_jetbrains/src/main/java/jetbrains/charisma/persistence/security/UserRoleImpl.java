/*
 * Persistent logic for a role granted to a user or a user group, optionally limited to a set of
 * projects, where an empty project set means all projects. The static factories find the
 * registered instance and call its _constructor, which links the new entity to its owner and role
 * and writes a security log line. createRoleWithCheck merges a grant into the owner's existing
 * entries for the same role, and modifyRoleWithCheck replaces one entry through it. Removing an
 * entry or some of its projects first calls UserImpl.tryDelegatePermissions with the current
 * resident user's projects for each permission of the role.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserRoleImpl extends BasePersistentClassImpl {
  /**
   * Key under which run registers this instance and under which the static constructors look it up
   * again.
   */
  private static String __ENTITY_TYPE__ = "UserRole";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Attaches the new entity to the user's userRoles aggregation, sets its role and logs the grant,
   * falling back to "<no role>" when the role has no name.
   */
  protected Entity _constructor(Entity user, Entity role, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", entity);
    DirectedAssociationSemantics.setToOne(entity, "role", role);
    SecurityLog.info("role " + (String)PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user " + ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user));
    return entity;
  }

  /**
   * The boolean only tells this overload apart from the user one and is not read. The log uses the
   * localized all-users group name when the group has no name.
   */
  protected Entity _constructor(Entity userGroup, Entity role, boolean fake, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(userGroup, "groupRoles", "userGroup", entity);
    DirectedAssociationSemantics.setToOne(entity, "role", role);
    SecurityLog.info("role " + (String)PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user group " + (String)PrimitiveAssociationSemantics.get(userGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    return entity;
  }

  /**
   * Only the "role" link gets a custom per-instance message built by ConstraintsErrorMessageUtil;
   * every other link gets the default violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("role".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {

        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutUserRole(entity);
            }
          });

        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  @Override
  public void destructor(final Entity entity) {
    // Permission delegation needs a current resident user and a set role; without either it is
    // skipped and only the removal is logged.
    Entity u = CurrentUserResidence.getResident();
    if (!EntityOperations.equals(u, null)) {
      Entity role = AssociationSemantics.getToOne(entity, "role");
      if (!EntityOperations.equals(role, null)) {
        for (Permission permission : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(role, "permissions")))) {
          UserImpl.tryDelegatePermissions(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getProjectsWithHidden(permission, true, u), permission, entity, AssociationSemantics.getToMany(entity, "projects"));
        }
      }
    }
    // An entry owned by a user has "user" set; otherwise it is taken as a group entry and logged
    // with the group name.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "user"), null)) {
      SecurityLog.info("role " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user " + ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "user"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(entity, "user")));
    } else {
      SecurityLog.info("role " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user group " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "userGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    }
    super.destructor(entity);
  }

  /**
   * Builds "role: projects"; for role "Developer" with projects A and B the result is "Developer:
   * A; B; ", keeping the trailing separator, and with no projects it is "Developer: All Projects".
   */
  public String getVisibleName(Entity entity) {
    final StringBuilder res = new StringBuilder();
    res.append((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>")).append(": ");
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "projects"))) {
      res.append("All Projects");
    } else {
      Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          res.append((String)PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).append("; ");
        }
      });
    }
    return res.toString();
  }

  /**
   * Offers every Project not yet linked to this entry.
   */
  public Iterable<Entity> getPossibleProjectsToAdd(Entity entity) {
    return QueryOperations.exclude(QueryOperations.queryGetAll("Project"), AssociationSemantics.getToMany(entity, "projects"));
  }

  public void removeProjects(final Iterable<Entity> projects, final Entity entity) {
    // Removing the last projects would leave an empty set, which means all projects, so the whole
    // entry is deleted instead of widening it.
    boolean shouldDeleteRole = QueryOperations.isEmpty(QueryOperations.exclude(AssociationSemantics.getToMany(entity, "projects"), projects));
    if (shouldDeleteRole) {
      EntityOperations.remove(entity);
    } else {
      // Delegation happens before unlinking, while the entry still holds the projects being
      // removed.
      for (Permission permission : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "role"), "permissions")))) {
        UserImpl.tryDelegatePermissions(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjectsWithHidden(permission, true, CurrentUserResidence.getResident()), permission, entity, projects);
      }
      Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity project) {
          DirectedAssociationSemantics.removeToMany(entity, "projects", project);
        }
      });
    }
  }

  /**
   * Goes through the instance registered by run, so run must have been called for the "UserRole"
   * type before any factory is used.
   */
  private static Entity constructor(Entity user, Entity role) {
    return ((UserRoleImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, role, __ENTITY_TYPE__);
  }

  private static Entity constructor(Entity userGroup, Entity role, boolean fake) {
    return ((UserRoleImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(userGroup, role, fake, __ENTITY_TYPE__);
  }

  public static Entity createRoleForUser(Entity user, Entity role) {
    return constructor(user, role);
  }

  public static Entity createRoleForGroup(Entity userGroup, Entity role) {
    return constructor(userGroup, role, false);
  }


  /**
   * Returns null when the principal already holds r with no projects, that is for all projects,
   * since nothing can be added to such an entry.
   */
  public static Entity createRoleWithCheck(final Entity r, Iterable<Entity> forProjects, Iterable<Entity> roles, final Entity forPrincipal, boolean isUser) {
    // Matches entries whose role is r and whose projects link is empty.
    if (QueryOperations.isEmpty(QueryOperations.query(roles, "UserRole", new And(new LinkEqual("role", r), new LinkEqual("projects", null)))) == false) {
      return null;
    }

    // Lazy filter over roles; the isRemoved check drops entries already deleted in this
    // transaction, such as the one modifyRoleWithCheck removes just before it supplies roles.
    final Iterable<Entity> roleRoles = Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return EntityOperations.equals(AssociationSemantics.getToOne(it, "role"), r) && !(EntityOperations.isRemoved(it));
      }
    });
    // An empty project list asks for all projects: permissions are delegated for the projects no
    // existing entry for r covers, then those entries are replaced by one unrestricted entry.
    if (QueryOperations.isEmpty(forProjects)) {
      for (Permission permission : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(r, "permissions")))) {
        UserImpl.tryDelegatePermissions(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjectsWithHidden(permission, true, CurrentUserResidence.getResident()), permission, forPrincipal, QueryOperations.exclude(QueryOperations.queryGetAll("Project"), QueryOperations.selectManyDistinct(roleRoles, "projects")));
      }
      // The old entries for r are removed before the unrestricted entry is created, so the
      // principal does not keep both.
      if (!(QueryOperations.isEmpty(roleRoles))) {
        Sequence.fromIterable(roleRoles).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
      }

      if (isUser) {
        return createRoleForUser(forPrincipal, r);
      } else {
        return createRoleForGroup(forPrincipal, r);
      }
    } else {
      for (Permission permission : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(r, "permissions")))) {
        UserImpl.tryDelegatePermissions(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjectsWithHidden(permission, true, CurrentUserResidence.getResident()), permission, forPrincipal, forProjects);
      }
      // Reuses the first live entry for r when there is one, so extra projects join it rather than
      // creating a duplicate entry.
      final Entity userRole = (QueryOperations.isEmpty(roleRoles) ? (isUser ? createRoleForUser(forPrincipal, r) : createRoleForGroup(forPrincipal, r)) : QueryOperations.getFirst(roleRoles));
      Sequence.fromIterable(forProjects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity project) {
          DirectedAssociationSemantics.createToMany(userRole, "projects", project);
        }
      });
      return userRole;
    }


  }

  /**
   * The roles supplier is invoked only after ur has been removed, so the merge in
   * createRoleWithCheck does not find the entry being replaced.
   */
  public static boolean modifyRoleWithCheck(final Entity ur, Entity r, Iterable<Entity> forProjects, _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> roles, final Entity forPrincipal, boolean isUser) {
    // Projects the current user can read; projects outside this list stay hidden from them.
    List<Entity> userProjects = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjectsWithHidden(Permission.READ_PROJECT, false, CurrentUserResidence.getResident());
    final Iterable<Entity> oldProjects;

    // projects of the old role that the current user cannot see are kept
    if (EntityOperations.equals(ur, null)) {
      oldProjects = QueryOperations.empty("Project");
    } else {
      Iterable<Entity> roleProjects = AssociationSemantics.getToMany(ur, "projects");
      // Materialized as a list now because ur is removed below. An unrestricted old entry counts
      // as all projects here, so every project the user cannot read is kept.
      oldProjects = Sequence.fromIterable(QueryOperations.exclude((QueryOperations.isEmpty(roleProjects) ? QueryOperations.queryGetAll("Project") : roleProjects), userProjects)).toListSequence();
    }

    // Example: with 10 projects, an empty selection and all 10 readable, the result is
    // unrestricted. If only 7 are readable, the selection becomes those 7 and the hidden 3 are
    // kept through oldProjects.
    final boolean isAllProjects = QueryOperations.isEmpty(forProjects) && (userProjects.size() == QueryOperations.getSize(QueryOperations.queryGetAll("Project")));
    forProjects = (QueryOperations.isEmpty(forProjects) ? userProjects : forProjects);

    if (!(EntityOperations.equals(ur, null))) {
      // The destructor delegates permissions only when role is set, so clearing it first skips
      // that step for the entry being replaced.
      DirectedAssociationSemantics.setToOne(ur, "role", null);
      EntityOperations.remove(ur);
    }

    // Passes null for the projects when the result should be unrestricted, which
    // createRoleWithCheck treats as an empty selection.
    final Entity role = createRoleWithCheck(r, (isAllProjects ? null : forProjects), roles.invoke(), forPrincipal, isUser);
    if (!(EntityOperations.equals(role, null))) {
      // Hidden projects from the old entry are added back so the edit cannot drop grants the
      // current user cannot see.
      if (!(isAllProjects)) {
        Sequence.fromIterable(oldProjects).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            DirectedAssociationSemantics.createToMany(role, "projects", project);
          }
        });
      } else {
        // An unrestricted result must have an empty projects link, so any projects on a reused
        // entry are cleared.
        DirectedAssociationSemantics.clearToMany(role, "projects");
      }
      return true;
    } else {
      return false;
    }

  }


}
