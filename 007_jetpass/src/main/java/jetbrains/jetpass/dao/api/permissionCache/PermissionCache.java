/*
 * Caches permission data for users, groups and services so that permission checks need not walk
 * roles and group hierarchies on every call. init rebuilds everything under runPrivileged:
 * services first, then groups, then users in packs. It then publishes a new Data snapshot in a
 * single volatile write. The user, group and service methods build a PermissionQuery from that
 * snapshot through query. query falls back to computing directly from the DAOs when the cache is
 * dirty and the caller refuses stale data, or when no entry exists. setDirty and init share a
 * version counter, so that a change made during a rebuild keeps the cache marked dirty.
 */
package jetbrains.jetpass.dao.api.permissionCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.dao.api.DAO;
import jetbrains.jetpass.dao.api.ServiceDAO;
import jetbrains.jetpass.dao.api.authority.UserDAO;
import jetbrains.jetpass.dao.api.authority.UserGroupDAO;
import jetbrains.jetpass.dao.api.security.ProjectDAO;
import jetbrains.jetpass.dao.api.security.ResourceDAO;
import jetbrains.jetpass.sequence.Sequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DAO setters and the optional privileged runner must be set before init or any query, because
 * both paths call the getters without null checks.
 */
public class PermissionCache {
  /**
   * Number of users taken per skip/take slice during init; each slice is followed by a
   * cancellation check.
   */
  private static final int DEFAULT_USERS_PACK_SIZE = 2000;
  protected static Log log = LogFactory.getLog(PermissionCache.class);

  /**
   * Snapshot read by every query; init replaces it as a whole and never changes it in place.
   */
  private volatile Data data = new Data();
  /**
   * Polled by init between steps; init clears it at start and sets it again when the run
   * completes.
   */
  private volatile boolean canceled;
  /**
   * Only stored; suspend and resume flip it and isSuspended reports it.
   */
  private volatile boolean suspended;
  /**
   * Starts true so that queries made before the first successful init do not treat the empty
   * snapshot as authoritative.
   */
  private volatile boolean dirty = true;
  /**
   * Bumped by setDirty; init compares it with the value captured at its start before clearing
   * dirty.
   */
  private volatile int dirtyVersion;

  private UserDAO myUserDAO;
  private UserGroupDAO myGroupDAO;
  private ServiceDAO myServiceDAO;
  private ProjectDAO myProjectDAO;
  private ResourceDAO myResourceDAO;
  private PrivilegedRunner myPrivilegedRunner;
  private List<PermissionCacheListener> myListeners;
  private int myUsersPackSize;


  /**
   * Listener list starts empty with capacity 2 and can be replaced through setListeners.
   */
  public PermissionCache() {
    setUsersPackSize(DEFAULT_USERS_PACK_SIZE);
    setListeners(new ArrayList<PermissionCacheListener>(2));
  }

  public PermissionQuery user(final String userUUID) {
    return user(userUUID, false);
  }

  /**
   * The finder resolves the user through the DAO, wraps it in a Handler and looks that key up in
   * userPermissions, so lookup goes by cluster rather than by user id. An unknown UUID throws
   * IllegalStateException even when the cache is clean.
   */
  public PermissionQuery user(final String userUUID, boolean dirty) {
    return query(userUUID, new DataFinder() {
      public PermissionData find() {
        // One-element array carries the Handler out of the Runnable, since captured locals must be
        // final.
        final Handler[] handler = new Handler[1];
        runPrivileged(new Runnable() {
          public void run() {
            handler[0] = new Handler(PermissionCache.<jetbrains.jetpass.api.authority.User>toPrincipal(getUserDAO(), userUUID), new StringInterner());
          }
        });
        return data.userPermissions.get(handler[0]);
      }
    }, getUserDAO(), dirty, new PermissionCalculator.User(new PermissionCalculator.Group()));
  }

  public PermissionQuery group(final String userGroupUUID) {
    return group(userGroupUUID, false);
  }

  public PermissionQuery group(String userGroupUUID, boolean dirty) {
    // The StringKey finder captures the groupPermissions map of the snapshot current at this call.
    return query(userGroupUUID, new DataFinder.StringKey(data.groupPermissions, userGroupUUID), getGroupDAO(), dirty, new PermissionCalculator.Group());
  }

  public PermissionQuery service(String serviceUUID) {
    return service(serviceUUID, false);
  }

  public PermissionQuery service(String serviceUUID, boolean dirty) {
    return query(serviceUUID, new DataFinder.StringKey(data.servicePermissions, serviceUUID), getServiceDAO(), dirty, new PermissionCalculator.Service());
  }

  /**
   * With acceptDirty false and the cache dirty, the result is always computed fresh. Otherwise a
   * cached entry is used if present. A missing entry becomes PermissionData.EMPTY when clean, but
   * triggers a fresh computation when dirty. Example: dirty is true, acceptDirty is true, and the
   * entry exists, so the possibly stale cached data is returned.
   */
  private <T extends IdItem> PermissionQuery query(String principalUUID, DataFinder finder, DAO<T> dao, boolean acceptDirty, PermissionCalculator<T> calculator) {
    // Reads the volatile flag once so both checks below see the same value, even if init clears it
    // meanwhile.
    final boolean dirty = this.dirty;
    if (dirty && !acceptDirty) {
      return buildNotCachedQuery(principalUUID, dao, calculator);
    }

    final PermissionData permissionData = finder.find();
    if (permissionData != null || !dirty) {
      return new PermissionQuery(permissionData == null ? PermissionData.EMPTY : permissionData, data.globalProjectUUID, data.projectIDComparator);
    }
    return buildNotCachedQuery(principalUUID, dao, calculator);
  }

  /**
   * Each call uses a new interner and comparator, registering only the global project, and a
   * calculator supplied by the caller. Nothing computed here is stored in the cache. An unknown
   * principal makes toPrincipal throw IllegalStateException.
   */
  private <T extends IdItem> PermissionQuery buildNotCachedQuery(final String principalUUID, final DAO<T> dao, final PermissionCalculator<T> calculator) {
    final PermissionQuery[] permissionQuery = new PermissionQuery[1];
    this.runPrivileged(new Runnable() {
      public void run() {
        final T principal = PermissionCache.toPrincipal(dao, principalUUID);
        final ProjectIDComparator projectIDComparator = new ProjectIDComparator();
        final StringInterner interner = new StringInterner();
        final Project globalProject = getProjectDAO().getGlobal();
        String globalProjectUUID = interner.intern(globalProject.getId());

        projectIDComparator.addProject(globalProject, interner);
        permissionQuery[0] = new PermissionQuery(calculator.calculate(principal, globalProjectUUID, projectIDComparator, interner),
                globalProjectUUID, projectIDComparator);
      }
    });
    return permissionQuery[0];
  }

  /**
   * Same checks as the Project overload, but narrows to the space id; a null space falls back to
   * the global project.
   */
  @Deprecated
  public boolean hasPermission(PermissionQuery query, Permission permission, Space space) {
    // A null permission or one with an empty id grants nothing.
    if (permission == null || isEmpty_dn6lih_a0a0a8(permission.getId())) {
      return false;
    }
    final PermissionQuery specificPermissionQuery = query.withPermission(permission.getId());
    // For a global permission, access under the permission-narrowed query, before any project is
    // chosen, is enough.
    if (hasGlobalPermission(specificPermissionQuery, permission))
      return true;
    return (space != null ? specificPermissionQuery.toProject(space.getId()) : specificPermissionQuery.toGlobalProject()).canAccess();
  }

  public boolean hasPermission(PermissionQuery query, Permission permission, Project project) {
    if (permission == null || isEmpty_dn6lih_a0a0a9(permission.getId())) {
      return false;
    }
    final PermissionQuery specificPermissionQuery = query.withPermission(permission.getId());
    if (hasGlobalPermission(specificPermissionQuery, permission))
      return true;
    // A null project means the global project.
    return (project != null ? specificPermissionQuery.toProject(project.getId()) : specificPermissionQuery.toGlobalProject()).canAccess();
  }

  /**
   * Grants access if the permission is global and accessible, or accessible in any project holding
   * the resource, or in the global project. Resource projects are fetched from the DAO on each
   * call, outside runPrivileged.
   */
  public boolean hasPermission(PermissionQuery query, Permission permission, Resource resource) {
    if (permission == null || isEmpty_dn6lih_a0a0a01(permission.getId())) {
      return false;
    }
    final PermissionQuery specificPermissionQuery = query.withPermission(permission.getId());
    if (hasGlobalPermission(specificPermissionQuery, permission))
      return true;

    if (resource != null) {
      Sequence<Project> projects = getResourceDAO().getProjects(resource.getId());
      for (Project project : projects) {
        // Stops at the first project that grants access.
        if (specificPermissionQuery.toProject(project.getId()).canAccess()) {
          return true;
        }
      }
    }

    // Also reached when resource is null.
    return specificPermissionQuery.toGlobalProject().canAccess();
  }

  private boolean hasGlobalPermission(PermissionQuery specificPermissionQuery, Permission permission) {
    return permission.isGlobal() && specificPermissionQuery.canAccess();
  }

  /**
   * Cancellation is checked before each service and group, but only between user packs, so a
   * cancel during a pack takes effect after it. A cancelled run returns without publishing,
   * leaving the old snapshot and dirty flag untouched.
   */
  public void init() {
    this.runPrivileged(new Runnable() {
      public void run() {
        double globalTime;
        double localTime;
        // Cleared because a finished earlier run leaves it true, which would otherwise abort this
        // run at once.
        canceled = false;
        // Captured so that a setDirty arriving during this run prevents dirty from being cleared
        // below.
        final int startVersion = dirtyVersion;
        final PermissionCalculator.Service serviceCalculator = new PermissionCalculator.Service();
        final PermissionCalculator.Group groupCalculator = new PermissionCalculator.Group();
        final PermissionCalculator.User userCalculator = new PermissionCalculator.User(groupCalculator);
        final ProjectIDComparator projectIDComparator = new ProjectIDComparator();
        final StringInterner interner = new StringInterner();

        globalTime = start("Start (re)calculating permissions cache");
        final Project globalProject = getProjectDAO().getGlobal();
        final String globalProjectUUID = interner.intern(globalProject.getId());

        projectIDComparator.addProject(globalProject, interner);

        localTime = startPortion("Start recalculating service(s) permissions");
        for (jetbrains.jetpass.api.Service service : getServiceDAO().getAllItems()) {
          if (checkCanceled(globalTime))
            return;
          serviceCalculator.calculate(service, globalProjectUUID, projectIDComparator, interner);
        }
        finishPortion("Finish recalculating service(s) permissions in: %fs", localTime);

        if (checkCanceled(globalTime))
          return;
        localTime = startPortion("Start recalculating usergroup(s) permissions");
        // Groups are computed before users so the shared groupCalculator already holds every
        // group's data when users look them up.
        for (jetbrains.jetpass.api.authority.UserGroup group : getGroupDAO().getAllItems()) {
          if (checkCanceled(globalTime))
            return;
          groupCalculator.calculate(group, globalProjectUUID, projectIDComparator, interner);
        }
        finishPortion("Finish recalculating usergroup(s) permissions in: %fs", localTime);

        if (checkCanceled(globalTime))
          return;
        localTime = startPortion("Start recalculating user(s) permissions");
        int done = 0;
        Sequence<jetbrains.jetpass.api.authority.User> allUsers = getUserDAO().getAllItems();
        // Example with pack size 2000 and 4500 users: packs of 2000, 2000 and 500 are taken, and
        // the 500-user pack ends the loop. With exactly 4000 users, a third empty pack ends it.
        while (true) {
          if (checkCanceled(globalTime))
            return;

          // Holds the start timestamp of this pack, not a size.
          final double packSize = startPortion("Start recalculating user(s) permissions pack");
          Sequence<jetbrains.jetpass.api.authority.User> users = allUsers.skip(done).take(getUsersPackSize());
          int currentlyDone = 0;
          for (jetbrains.jetpass.api.authority.User user : users) {
            ++currentlyDone;
            userCalculator.calculate(user, globalProjectUUID, projectIDComparator, interner);
          }
          done += currentlyDone;
          finishPortion("Finish recalculating user(s) permissions: " + done + " in: %fs", packSize);
          if (currentlyDone < getUsersPackSize())
            break;
        }
        // done is concatenated into the format string, so %f remains its only specifier.
        finishPortion("Finish recalculating user(s) permissions in: %fs" + " total users processed: " + done, localTime);

        // Publishes clusterData, which is keyed by Handler, as userPermissions. The calculator's
        // per-id user map is not published.
        PermissionCache.this.data = // atomic replace permissions data with the new one, calculated just now
                new Data(userCalculator.clusterData, groupCalculator.data, serviceCalculator.data, globalProjectUUID, projectIDComparator);
        finish("Finish (re)calculating permissions cache in: %fs", globalTime);

        // Cleared only after the new data is published, so a query that sees dirty == false also
        // sees the new data. Kept set if a change was marked after this run began.
        synchronized (PermissionCache.this) {
          if (dirtyVersion == startVersion) {
            dirty = false;
          }
        }
        // Marks the run as finished; a later init clears it again.
        canceled = true;

        printStatistics(userCalculator.clusterData);
        // Listeners run on this thread, inside the privileged runner, after the new snapshot is
        // visible.
        fireCacheCalculated();
      }
    });
  }

  /**
   * Synchronized with the block in init so the increment and the version comparison cannot
   * interleave.
   */
  public synchronized void setDirty() {
    dirtyVersion++;
    this.dirty = true;
  }

  /**
   * Only raises the flag; a running init notices at its next check.
   */
  public void cancel() {
    canceled = true;
  }

  public boolean isSuspended() {
    return suspended;
  }

  public void suspend() {
    suspended = true;
  }

  public void resume() {
    suspended = false;
  }

  /**
   * Logs the elapsed time since the given start only when reporting a cancellation.
   */
  private boolean checkCanceled(double time) {
    final boolean canceled1 = canceled;
    if (canceled1) {
      finish("Interrupt permissions cache calculation after: %fs", time);
    }
    return canceled1;
  }

  /**
   * Each implementation memoizes results per instance by interned id, so one instance shared
   * across a run computes each principal once.
   */
  private static interface PermissionCalculator<T extends IdItem> {

    PermissionData calculate(T principal, String globalProjectUUID, ProjectIDComparator projectIDComparator, StringInterner interner);

    static class Service implements PermissionCalculator<jetbrains.jetpass.api.Service> {
      private final Map<String, PermissionData> data = new HashMap<String, PermissionData>();

      private Service() {
      }

      public PermissionData calculate(jetbrains.jetpass.api.Service principal, String globalProjectUUID, ProjectIDComparator projectIDComparator, StringInterner interner) {
        // Interned so map keys and stored ids share string instances.
        final String id = interner.intern(principal.getId());
        PermissionData pData = data.get(id);
        if (pData == null) {
          pData = new PermissionData(globalProjectUUID, principal.getProjectRoles(), projectIDComparator, interner);
          data.put(id, pData);
        }
        return pData;
      }
    }

    /**
     * Parent groups are computed recursively before their child and memoized, so a parent shared
     * by many groups is built once.
     */
    static class Group implements PermissionCalculator<UserGroup> {
      private final Map<String, PermissionData> data = new HashMap<String, PermissionData>();

      private Group() {
      }

      public PermissionData calculate(UserGroup principal, String globalProjectUUID, ProjectIDComparator projectIDComparator, StringInterner interner) {
        final String groupUUID = interner.intern(principal.getId());
        PermissionData groupPermissionData = data.get(groupUUID);
        if (groupPermissionData == null) {
          groupPermissionData = createGroupPermissionData(principal, globalProjectUUID, projectIDComparator, interner);
          data.put(groupUUID, groupPermissionData);
        }
        return groupPermissionData;
      }

      private PermissionData createGroupPermissionData(UserGroup group, String globalProjectUUID, ProjectIDComparator projectIDComparator, StringInterner interner) {
        String parentGroupUUID = null;
        PermissionData parentGroupPermissionData = null;
        UserGroup parentGroup = group.getParent();
        if (parentGroup != null) {
          // The parent id is passed as returned by getId, not interned.
          parentGroupUUID = parentGroup.getId();
          parentGroupPermissionData = calculate(parentGroup, globalProjectUUID, projectIDComparator, interner);
        }
        return new PermissionData(globalProjectUUID, group.getProjectRoles(), parentGroupUUID, parentGroupPermissionData, projectIDComparator, interner);
      }
    }

    /**
     * Users with an equal Handler, built from their groups and project roles, share one
     * PermissionData. The data map then points each user id and alias at that shared entry.
     */
    static class User implements PermissionCalculator<jetbrains.jetpass.api.authority.User> {
      private final Map<String, PermissionData> data = new HashMap<String, PermissionData>();
      private final Map<Handler, PermissionData> clusterData = new HashMap<Handler, PermissionData>();
      private final PermissionCalculator.Group groupCalculator;

      private User(PermissionCalculator.Group groupCalculator) {
        this.groupCalculator = groupCalculator;
      }

      public PermissionData calculate(jetbrains.jetpass.api.authority.User principal, String globalProjectUUID, ProjectIDComparator
              projectIDComparator, StringInterner interner) {
        final Iterable<? extends ProjectRole> userProjectRoles = principal.getProjectRoles();
        final Iterable<? extends UserGroup> groups = principal.getGroups();

        final Handler handler = new Handler(groups, userProjectRoles, interner);
        PermissionData permissionData = clusterData.get(handler);
        if (permissionData == null) {
          String[] groupUUIDs = handler.getGroupUUIDs();
          // Sized from the number of group UUIDs the Handler collected.
          final Map<String, PermissionData> groupPermissionDatas = new HashMap<String, PermissionData>(groupUUIDs.length);
          for (jetbrains.jetpass.api.authority.UserGroup group : groups) {
            PermissionData groupPermissionData = groupCalculator.calculate(group, globalProjectUUID, projectIDComparator, interner);
            // Keyed by the raw group id, while groupCalculator's own map uses interned ids.
            groupPermissionDatas.put(group.getId(), groupPermissionData);
          }

          permissionData = new PermissionData(globalProjectUUID, userProjectRoles, groupPermissionDatas, projectIDComparator, interner);
          clusterData.put(handler, permissionData);
        }
        // Runs even on a cluster hit, so every user and alias gets an entry; a null alias list is
        // skipped.
        data.put(interner.intern(principal.getId()), permissionData);
        if (principal.getAliasIds() != null) {
          for (String aliasUUID : principal.getAliasIds()) {
            data.put(interner.intern(aliasUUID), permissionData);
          }
        }
        return permissionData;
      }
    }
  }

  /**
   * Bundle swapped in as one unit so a reader sees maps, global project and comparator from the
   * same run.
   */
  private static final class Data {
    private final Map<Handler, PermissionData> userPermissions;
    private final Map<String, PermissionData> groupPermissions;
    private final Map<String, PermissionData> servicePermissions;
    private final String globalProjectUUID;
    private final ProjectIDComparator projectIDComparator;

    private Data(Map<Handler, PermissionData> userPermissions, Map<String, PermissionData> groupPermissions, Map<String, PermissionData> servicePermissions,
            String globalProjectUUID, ProjectIDComparator projectIDComparator) {
      this.userPermissions = userPermissions;
      this.groupPermissions = groupPermissions;
      this.servicePermissions = servicePermissions;
      this.globalProjectUUID = globalProjectUUID;
      this.projectIDComparator = projectIDComparator;
    }

    /**
     * Initial empty snapshot with a null global project UUID, used only until the first init
     * publishes.
     */
    private Data() {
      this(new HashMap<Handler, PermissionData>(0), new HashMap<String, PermissionData>(0), new HashMap<String, PermissionData>(0), null,
              new ProjectIDComparator());
    }
  }

  /**
   * Orders project ids by their registered names, ignoring case; ids with no registered name sort
   * first. This class calls addProject only for the global project.
   */
  public static class ProjectIDComparator implements Comparator<String> {
    private Map<String, String> id2name = new HashMap<String, String>();

    private ProjectIDComparator() {
    }

    public void addProject(Project project, StringInterner interner) {
      id2name.put(interner.intern(project.getId()), interner.intern(project.getName()));
    }

    public int compare(String id1, String id2) {
      final String name1 = id2name.get(id1);
      final String name2 = id2name.get(id2);
      // Reference check returns 0 when both names are null or the same instance. Example: two
      // unregistered ids give 0; an unregistered id against a registered one gives -1.
      if (name1 == name2)
        return 0;
      if (name1 == null)
        return -1;
      if (name2 == null)
        return 1;
      // Names that differ only in case compare as equal.
      return name1.compareToIgnoreCase(name2);
    }
  }

  /**
   * Defers the cache lookup until query has decided whether the cache may be used.
   */
  public interface DataFinder {

    PermissionData find();

    public static class StringKey implements DataFinder {
      private final Map<String, PermissionData> cache;
      private final String principalId;

      /**
       * Keeps a reference to the given map, so lookups see that map and not a later snapshot.
       */
      public StringKey(Map<String, PermissionData> cache, String principalUUID) {
        this.cache = cache;
        this.principalId = principalUUID;
      }

      public PermissionData find() {
        return cache.get(principalId);
      }
    }
  }

  /**
   * A null or empty listener list is skipped; listeners are called in list order.
   */
  protected void fireCacheCalculated() {
    if (getListeners() != null && !getListeners().isEmpty()) {
      for (PermissionCacheListener listener : getListeners()) {
        listener.cacheCalculated(this);
      }
    }
  }

  /**
   * Without a configured runner the code runs directly on the calling thread.
   */
  private void runPrivileged(Runnable privilegedCode) {
    if (getPrivilegedRunner() != null)
      getPrivilegedRunner().run(privilegedCode);
    else
      privilegedCode.run();
  }

  public UserDAO getUserDAO() {
    return myUserDAO;
  }

  public void setUserDAO(UserDAO value) {
    myUserDAO = value;
  }

  public UserGroupDAO getGroupDAO() {
    return myGroupDAO;
  }

  public void setGroupDAO(UserGroupDAO value) {
    myGroupDAO = value;
  }

  public ServiceDAO getServiceDAO() {
    return myServiceDAO;
  }

  public void setServiceDAO(ServiceDAO value) {
    myServiceDAO = value;
  }

  public ProjectDAO getProjectDAO() {
    return myProjectDAO;
  }

  public void setProjectDAO(ProjectDAO value) {
    myProjectDAO = value;
  }

  public ResourceDAO getResourceDAO() {
    return myResourceDAO;
  }

  public void setResourceDAO(ResourceDAO value) {
    myResourceDAO = value;
  }

  public PrivilegedRunner getPrivilegedRunner() {
    return myPrivilegedRunner;
  }

  public void setPrivilegedRunner(PrivilegedRunner value) {
    myPrivilegedRunner = value;
  }

  public List<PermissionCacheListener> getListeners() {
    return myListeners;
  }

  public void setListeners(List<PermissionCacheListener> value) {
    myListeners = value;
  }

  public int getUsersPackSize() {
    return myUsersPackSize;
  }

  public void setUsersPackSize(int value) {
    myUsersPackSize = value;
  }

  /**
   * Logs at debug level and returns the start time in nanoseconds as a double, for finishPortion.
   */
  private static double startPortion(String message) {
    if (log.isDebugEnabled())
      log.debug(message);
    return System.nanoTime();
  }

  /**
   * Info-level counterpart of startPortion, paired with finish.
   */
  private static double start(String message) {
    if (log.isInfoEnabled())
      log.info(message);
    return System.nanoTime();
  }

  /**
   * Converts elapsed nanoseconds to seconds for the single %f in the message; for example,
   * 1500000000 ns logs as 1.500000.
   */
  private static void finishPortion(String message, double time) {
    if (log.isDebugEnabled())
      log.debug(String.format(message, (System.nanoTime() - time) / 1000000000.0));
  }

  private static void finish(String message, double time) {
    if (log.isInfoEnabled())
      log.info(String.format(message, (System.nanoTime() - time) / 1000000000.0));
  }

  /**
   * Logs the number of distinct user clusters, i.e. distinct Handler keys.
   */
  private static void printStatistics(Map<Handler, PermissionData> userPermissions) {
    if (log.isInfoEnabled()) {
      log.info(String.format("Permissions cache stats: total user clusters[%d]", userPermissions.keySet().size()));
    }
  }

  /**
   * Turns a missing principal into IllegalStateException naming the UUID instead of returning
   * null.
   */
  private static <T extends IdItem> T toPrincipal(DAO<T> dao, final String principalUUID) throws IllegalStateException {
    T principal = dao.get(principalUUID);
    if (principal == null) {
      throw new IllegalStateException("Unknown principal " + principalUUID);
    }
    return principal;
  }

  /**
   * Used by the Space overload; true for null or zero length, while a string of spaces counts as
   * non-empty.
   */
  public static boolean isEmpty_dn6lih_a0a0a8(String id) {
    return id == null || id.length() == 0;
  }

  /**
   * Used by the Project overload, with the same rule as above.
   */
  public static boolean isEmpty_dn6lih_a0a0a9(String id) {
    return id == null || id.length() == 0;
  }

  /**
   * Used by the Resource overload, with the same rule as above.
   */
  public static boolean isEmpty_dn6lih_a0a0a01(String id) {
    return id == null || id.length() == 0;
  }
}
