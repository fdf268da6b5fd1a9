/*
 * Creates, finds and caches the built-in users, roles and new-users group of a user store, and
 * handles cookie login, root restore, registration and user search. Static fields hold entities
 * once found or created. Most create…IfNotExists methods check that cache, then query by name or
 * login, and build a new entity only when none exists, flushing it with intermediateCommit on the
 * current transient session, which therefore has to exist. Roles must exist before users and
 * groups are given them, which is why init creates them first. A login that passes is queued for
 * an asynchronous security import.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.core.execution.Job;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.admin.JiraSecurityImportUtil;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.RoleImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserGroupRootImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserRoleImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserService {

  public static String ROOT_LOGIN = "root";
  public static String GUEST_LOGIN = "guest";
  /**
   * Null until createObserverRoleIfNotExists first runs; after that it holds the Observer role for
   * the whole process.
   */
  public static Entity OBSERVER_ROLE = null;
  private static Entity REPORTER_ROLE = null;
  /**
   * Set only to a guest that was found, or created unbanned; getGuest hides it again whenever it
   * is banned.
   */
  private static Entity GUEST;
  /**
   * Set by createRootIfNotExists and restoreRoot; getRoot returns it as is, so it is null before
   * either runs.
   */
  private static Entity ROOT;
  private static Entity NEW_USERS_GROUP = null;

  protected static Log log = LogFactory.getLog(UserService.class);

  /**
   * Roles are created before the guest because the guest is given the Observer role, and
   * grantDefaultPermissions comes last because the New Users group it may create needs the
   * Reporter role; guestEnabled is inverted into the guest's banned flag.
   */
  public static void init(boolean guestEnabled) {
    //creating main roles
    UserService.createObserverRoleIfNotExists();
    UserService.createReporterRoleIfNotExists();
    UserService.createDeveloperRoleIfNotExists();
    UserService.createAdminRoleIfNotExists();

    //creating and granting permissions for guest
    UserService.createGuestIfNotExists(!guestEnabled);
    UserService.grantDefaultPermissions();
  }

  /**
   * Uses the cache, then a lookup by login, then creates root with the Admin role; a
   * ConstraintsValidationException is logged and swallowed, so the method returns whatever root
   * holds at that moment, possibly null, and a null cached in ROOT makes the next call query
   * again.
   */
  public static Entity createRootIfNotExists() {
    Entity root = ROOT;
    if (EntityOperations.equals(root, null)) {
      root = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", ROOT_LOGIN)));
      if (EntityOperations.equals(root, null)) {
        try {
          root = (Entity) UserImpl.constructor(ROOT_LOGIN, null);
          PrimitiveAssociationSemantics.set(root, "fullName", ROOT_LOGIN, String.class);
          PrimitiveAssociationSemantics.setHashed(root, "password", ROOT_LOGIN);
          UserRoleImpl.createRoleForUser(root, UserService.createAdminRoleIfNotExists());
          // Flushes the new user so later queries in the same session can find it by login.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          if (log.isDebugEnabled()) {
            log.debug("Created user '" + ROOT_LOGIN + "'");
          }
        }
        catch (ConstraintsValidationException cve) {
          // big deal: can't create root
          if (log.isWarnEnabled()) {
            log.warn("Can't create root due to constraints error (likely -- license restrictions)", cve);
          }
        }
      }
      ROOT = root;
      return root;
    } else {
      return root;
    }

  }

  /**
   * When root is missing or banned, users are banned one at a time until
   * UserImpl.canBeCreatedManually allows a new user; root is then created if missing, given the
   * new password, unbanned, given the Admin role, and the Admin role is linked to every
   * Permission.
   */
  public static void restoreRoot(String password) {
    Entity root = ROOT;
    if (EntityOperations.equals(root, null)) {
      root = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", ROOT_LOGIN)));
    }

    boolean shouldCreateRoot;
    // The assignment inside the condition makes shouldCreateRoot true only for a missing root; a
    // banned root also enters the banning loop but is reused rather than recreated.
    if ((shouldCreateRoot = EntityOperations.equals(root, null)) || ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).isBanned(root)) {
      // while we can't create a new user under current license key, we'll ban the oldest user
      while (!UserImpl.canBeCreatedManually()) {
        // Only unbanned users are candidates, ordered by lastLoggenIn, so each pass picks a
        // different user: with unbanned A at 100 and B at 200 the first pass takes the head of
        // that order, bans it, and the next pass no longer sees it.
        Entity victim = QueryOperations.getFirst(SortOperations.<Comparable, Entity>sort("User", "lastLoggenIn", Sequence.<Entity>fromIterable(new TreeKeepingEntityIterable(null, "User", (new QueryTree.GetAll()))).
          <Entity>where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it);
            }
          }), SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (Long) PrimitiveAssociationSemantics.get(it, "lastLoggenIn", null);
            }
          }), true));

        // Once no unbanned user is left the method throws instead of looping forever, before root
        // is touched.
        if (EntityOperations.equals(victim, null)) {
          throw (EntityOperations.equals(null, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find any victim to ban!")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find any victim to ban!", (TransientEntity) null)));
        }
        ((UserImpl) DnqUtils.getPersistentClassInstance(victim, "User")).setBanned(true, victim);
        if (log.isInfoEnabled()) {
          log.info("User " + PrimitiveAssociationSemantics.get(victim, "login", String.class, "<no user>") + " is banned while restoring root due to license restrictions");
        }
      }
    }

    if (shouldCreateRoot) {
      root = (Entity) UserImpl.constructor(ROOT_LOGIN, null);
      PrimitiveAssociationSemantics.set(root, "fullName", ROOT_LOGIN, String.class);
    }

    // ROOT is cached before the password and ban changes, so the same entity object receives them.
    ROOT = root;
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).setBanned(false, root);
    final Entity adminRole = UserService.createAdminRoleIfNotExists();
    UserRoleImpl.createRoleForUser(root, adminRole);
    // Links every Permission that exists now to the Admin role, which createAdminRoleIfNotExists
    // only does for a newly created role.
    Sequence.<Entity>fromIterable(new TreeKeepingEntityIterable(null, "Permission", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity permission) {
        DirectedAssociationSemantics.createToMany(adminRole, "permissions", permission);
      }
    });
  }

  /**
   * The banned flag is applied only when the guest is created; an existing guest is cached with
   * its ban state unchanged, while a newly created banned guest is not cached, so GUEST stays null
   * until checkGuest runs.
   */
  public static void createGuestIfNotExists(boolean banned) {
    Entity guest = GUEST;
    if (EntityOperations.equals(guest, null)) {
      guest = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", GUEST_LOGIN)));
    }

    if (EntityOperations.equals(guest, null)) {
      Entity u = (Entity) UserImpl.constructor(GUEST_LOGIN, null);
      PrimitiveAssociationSemantics.set(u, "fullName", GUEST_LOGIN, String.class);
      PrimitiveAssociationSemantics.setHashed(u, "password", GUEST_LOGIN);
      ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).setBanned(banned, u);
      if (!banned) {
        GUEST = u;
      }
      UserRoleImpl.createRoleForUser(u, createObserverRoleIfNotExists());
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      if (log.isDebugEnabled()) {
        log.debug("Created user '" + GUEST_LOGIN + "'");
      }
    } else {
      GUEST = guest;
    }
  }

  /**
   * Skips the cache and re-queries by login, so GUEST becomes null when no guest user exists.
   */
  public static Entity checkGuest() {
    Entity guest = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", GUEST_LOGIN)));
    GUEST = guest;
    return guest;
  }

  /**
   * Returns null both when no guest is cached and when the cached guest is banned.
   */
  public static Entity getGuest() {
    return !EntityOperations.equals(GUEST, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(GUEST, "User")).isBanned(GUEST) ? null : GUEST;
  }

  public static Entity getRoot() {
    return ROOT;
  }

  /**
   * Does nothing while GUEST is null, for example after the guest was created banned and
   * checkGuest has not yet run.
   */
  public static void setGuestBanned(boolean banned) {
    if (!EntityOperations.equals(GUEST, null)) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(GUEST, "User")).setBanned(banned, GUEST);
    }
  }

  /**
   * Acts only when the all-users group is at version 0 and has no group roles; it then gives that
   * group the Observer role and makes sure the New Users group exists, so later calls change
   * nothing.
   */
  public static void grantDefaultPermissions() {
    Entity ug = UserGroupRootImpl.getAllUsersGroup();
    if (EntityOperations.getVersion(ug) == 0 && QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(ug, "groupRoles")))) {
      UserRoleImpl.createRoleForGroup(ug, UserService.createObserverRoleIfNotExists());
      UserService.createNewUsersGroup();
    }

  }

  /**
   * Cached after the first call; a group named "New Users" is created only if none exists, with
   * addNewUser set to true and the Reporter role.
   */
  public static Entity createNewUsersGroup() {
    if (!EntityOperations.equals(NEW_USERS_GROUP, null)) {
      return NEW_USERS_GROUP;
    }

    Entity ug = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("name", "New Users")));
    if (EntityOperations.equals(ug, null)) {
      ug = (Entity) UserGroupImpl.constructor("New Users", null);
      PrimitiveAssociationSemantics.set(ug, "description", "All newly registered useres will be placed into this group and inherit all access rights from this group.", String.class);
      PrimitiveAssociationSemantics.set(ug, "addNewUser", true, Boolean.class);
      UserRoleImpl.createRoleForGroup(ug, createReporterRoleIfNotExists());
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    NEW_USERS_GROUP = ug;
    return NEW_USERS_GROUP;
  }

  /**
   * On creation the role receives a fixed set of issue, comment, watch folder and profile
   * permissions; an existing Reporter role is returned and cached without checking its
   * permissions.
   */
  public static Entity createReporterRoleIfNotExists() {
    if (!EntityOperations.equals(REPORTER_ROLE, null)) {
      return REPORTER_ROLE;
    }

    Entity r = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Role", new QueryTree.PropertyEqual("name", "Reporter")));
    if (EntityOperations.equals(r, null)) {
      r = (Entity) RoleImpl.constructor("Reporter", null);
      PrimitiveAssociationSemantics.setBlob(r, "description", "Reporter may create new issues and comments, view existing issues and comments. Manage own tags and saved searches and own profile.");
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.READ_ISSUE);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.CREATE_ISSUE);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.UPDATE_ATTACHMENT_ISSUE);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.READ_COMMENT);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.CREATE_COMMENT);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.DELETE_COMMENT);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.UPDATE_COMMENT);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.CREATE_WATCH_FOLDER);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.DELETE_WATCH_FOLDER);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.UPDATE_WATCH_FOLDER);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.READ_PROFILE);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.UPDATE_PROFILE);

      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    REPORTER_ROLE = r;
    return r;
  }

  /**
   * On creation only READ_ISSUE and READ_COMMENT are linked; the result is cached in the public
   * OBSERVER_ROLE field.
   */
  public static Entity createObserverRoleIfNotExists() {
    if (!EntityOperations.equals(OBSERVER_ROLE, null)) {
      return OBSERVER_ROLE;
    }

    Entity r = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Role", new QueryTree.PropertyEqual("name", "Observer")));
    if (EntityOperations.equals(r, null)) {
      r = (Entity) RoleImpl.constructor("Observer", null);
      PrimitiveAssociationSemantics.setBlob(r, "description", "Observer may only view issues and comments.");
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.READ_ISSUE);
      DirectedAssociationSemantics.createToMany(r, "permissions", PermissionImpl.READ_COMMENT);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    OBSERVER_ROLE = r;
    return r;
  }

  /**
   * Not cached, so every call queries by name; on creation each possible Issue operation is mapped
   * through PermissionImpl.findPermission and linked, followed by the listed comment, watch folder
   * and profile permissions.
   */
  public static Entity createDeveloperRoleIfNotExists() {
    // The holder lets the anonymous visitor below write to the role variable, which a captured
    // final local could not be reassigned for.
    final Wrappers._T<Entity> r = new Wrappers._T<Entity>(QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Role", new QueryTree.PropertyEqual("name", "Developer"))));
    if (EntityOperations.equals(r.value, null)) {
      r.value = (Entity) RoleImpl.constructor("Developer", null);
      PrimitiveAssociationSemantics.setBlob(r.value, "description", "Developer has the same access rights as a Reporter, but also he can change all issues attributes.");
      Sequence.<Entity>fromIterable(PermissionImpl.getPossibleOperations("Issue")).<Entity>select(new ISelector<Entity, Entity>() {
        public Entity select(Entity it) {
          return PermissionImpl.findPermission("Issue", it);
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(Entity permission) {
          DirectedAssociationSemantics.createToMany(r.value, "permissions", permission);
        }
      });
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.CREATE_COMMENT);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.UPDATE_COMMENT);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.DELETE_COMMENT);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.CREATE_WATCH_FOLDER);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.DELETE_WATCH_FOLDER);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.UPDATE_WATCH_FOLDER);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.READ_PROFILE);
      DirectedAssociationSemantics.createToMany(r.value, "permissions", PermissionImpl.UPDATE_PROFILE);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    return r.value;
  }

  /**
   * Not cached; a new Admin role is linked to every Permission that exists at that moment, and
   * permissions added later reach it only through restoreRoot.
   */
  public static Entity createAdminRoleIfNotExists() {
    final Wrappers._T<Entity> r = new Wrappers._T<Entity>(QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Role", new QueryTree.PropertyEqual("name", "Admin"))));
    if (EntityOperations.equals(r.value, null)) {
      r.value = (Entity) RoleImpl.constructor("Admin", null);
      PrimitiveAssociationSemantics.setBlob(r.value, "description", "Admin has permissions to perform any operation");
      Sequence.<Entity>fromIterable(new TreeKeepingEntityIterable(null, "Permission", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
        public void visit(Entity permission) {
          DirectedAssociationSemantics.createToMany(r.value, "permissions", permission);
        }
      });
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    return r.value;
  }

  /**
   * The guest login returns getGuest regardless of hashedPassword; other logins need a non-empty
   * login and a stored password value exactly equal to hashedPassword, and banned matches give
   * null.
   */
  public static Entity loginUserUsingCookies(String login, String hashedPassword) {
    if (ObjectUtils.equals(login, GUEST_LOGIN)) {
      return UserService.getGuest();
    } else if (!StringUtils.isEmpty(login) && !StringUtils.isEmpty(hashedPassword)) {
      Entity u = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.And(new QueryTree.PropertyEqual("login", login), new QueryTree.PropertyEqual("password", hashedPassword))));
      // A missing match also lands in the else branch, but asyncSecurityImport ignores null, so no
      // job is queued for it.
      if (!EntityOperations.equals(u, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
        u = null;
      } else {
        UserService.asyncSecurityImport(u);
      }
      return u;
    } else {
      return null;
    }
  }

  /**
   * Returns the first user with exactly this login, or null when there is none.
   */
  public static Entity findUser(String login) {
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", login)));
  }

  /**
   * The job runs on JiraSoapAsyncProcessor's queue and imports security for the user inside a
   * transient session; checked exceptions are rethrown wrapped in RuntimeException.
   */
  public static void asyncSecurityImport(final Entity u) {
    if (!EntityOperations.equals(u, null)) {
      JiraSoapAsyncProcessor.getInstance().queue(new Job() {
        @Override
        protected void execute() throws Throwable {
          // Must be read before beginTransientSession, which would otherwise make a current
          // session always appear; only a session begun here is aborted or committed by this job.
          boolean newTransient = DnqUtils.getCurrentTransientSession() == null;
          final TransientStoreSession session = DnqUtils.beginTransientSession("execute_0");
          try {
            JiraSecurityImportUtil.importJiraSecurity(u);
          }
          catch (Throwable ex) {
            if (newTransient) {
              TransientStoreUtil.abort(ex, session);
            }
            if (ex instanceof RuntimeException) {
              throw (RuntimeException) ex;
            } else {
              throw new RuntimeException(ex);
            }
          }
          finally {
            if (newTransient) {
              TransientStoreUtil.commit(session);
            }
          }
        }
      });
    }
  }

  public static void register(Entity newUser, String password) {
    // Writes back the user's current login, or "<no user>" when none is set, before the hashed
    // password is stored and flushed.
    PrimitiveAssociationSemantics.set(newUser, "login", (String) PrimitiveAssociationSemantics.get(newUser, "login", String.class, "<no user>"), String.class);
    PrimitiveAssociationSemantics.setHashed(newUser, "password", password);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * An empty or null q keeps all users; otherwise a user is kept when the text from
   * getVisibleNameWithLoginAndEmail contains q ignoring case, so q "ANN" matches text containing
   * "anna" because both sides are lowercased.
   */
  public static Iterable<Entity> search(Iterable<Entity> users, final String q) {
    users = StringUtils.isEmpty(q) ? users : Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLoginAndEmail(it).toLowerCase().indexOf(q.toLowerCase()) >= 0;
      }
    });
    // The result is sorted by fullName through SortOperations, using the fullName property, which
    // may be null, as the sort key.
    return SortOperations.<Comparable, Entity>sort("User", "fullName", users, SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null);
      }
    }), true);
  }

}
