/*
 * Keeps in-memory lookups between Hub ids and local data: Hub project ids map to local Project
 * entities, Hub permission ids map to the Permission values bound to them, and each Permission
 * maps back to its id. initCaches fills all three maps, but only when permission management is
 * enabled. Project lookups also fill lazily through getProject, which queries the store on a miss.
 * addproject and exprungeProject keep the project map in line as projects gain or lose their Hub
 * association.
 */
package jetbrains.youtrack.ring.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingUuidCache {
  /**
   * Values are wrapped in Option because ConcurrentHashMap rejects null values. An Option holding
   * null records that a lookup found no project, so the store is not queried again for that id.
   */
  private ConcurrentHashMap<String, Option<Entity>> projectCache = new ConcurrentHashMap<String, Option<Entity>>();
  /**
   * Several Permission values can be configured with the same Hub id, so each id maps to a list.
   */
  private ConcurrentHashMap<String, List<Permission>> permissionCache = new ConcurrentHashMap<String, List<Permission>>();
  private ConcurrentHashMap<Permission, String> permissionIdCache = new ConcurrentHashMap<Permission, String>();

  public RingUuidCache() {
  }

  public void initCaches() {
    if (AbstractRingSyncAdapter.isPermissionManagementEnabled()) {
      Sequence.fromIterable(Sequence.fromArray(Permission.values())).visitAll(new IVisitor<Permission>() {
        public void visit(Permission it) {
          String id = ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(ServiceLocator.<Entity>getBean("ringSettings"), "RingSettings")).getRingPermissionId(it, ServiceLocator.<Entity>getBean("ringSettings"));
          // A permission with no configured Hub id goes into neither map, so getPermissionId later
          // returns null for it.
          if (id == null) {
            return;
          }
          if (ListSequence.fromList(permissionCache.get(id)).isEmpty()) {
            permissionCache.put(id, ListSequence.fromList(new ArrayList<Permission>()));
          }
          ListSequence.fromList(permissionCache.get(id)).addElement(it);
          // Only the last id seen per permission is kept here, while the list above keeps every
          // permission for an id.
          permissionIdCache.put(it, id);
        }
      });

      // Every Project is scanned, but only projects that already have a Hub id are cached.
      Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          String hubId = ProjectRingSyncAdapter.get().getAssociatedHubId(it);
          if (hubId != null) {
            projectCache.put(hubId, new Option<Entity>(it));
          }
        }
      });

    }
  }

  @Nullable
  public List<Permission> getPermissions(@NotNull String permissionUuid) {
    return permissionCache.get(permissionUuid);
  }

  @Nullable
  public String getPermissionId(@NotNull Permission permission) {
    return permissionIdCache.get(permission);
  }

  @Nullable
  protected Entity getProject(@NotNull String spaceUuid) {
    // A null here means the id was never looked up. An Option holding null means it was looked up
    // and not found.
    Option<Entity> projectOpt = projectCache.get(spaceUuid);
    if (projectOpt == null) {
      Entity project = null;

      TransientEntityStore transientEntityStore = ServiceLocator.getBean("transientEntityStore");
      // Only the first project whose HUB_ID equals the space uuid is used, and any further matches
      // are ignored.
      EntityIterable projects = transientEntityStore.getThreadSession().find("Project", ProjectRingSyncAdapter.HUB_ID, spaceUuid);
      EntityIterator iterator = projects.iterator();
      if (iterator.hasNext()) {
        project = DnqUtils.<Entity>cast(iterator.next(), "Project");
      }

      // The result is cached even when it is null, so later calls for this uuid return null
      // without a query until addproject replaces the entry.
      projectCache.put(spaceUuid, new Option<Entity>(project));
      return project;
    }
    return projectOpt.get();
  }

  /**
   * Removal is keyed by the project's current Hub id, so a project without one removes nothing.
   */
  public void exprungeProject(@NotNull Entity project) {
    String uuid = ProjectRingSyncAdapter.get().getAssociatedHubId(project);
    if (uuid != null) {
      projectCache.remove(uuid);
    }
  }

  /**
   * Overwrites any existing entry, including a cached miss for the same uuid.
   */
  public void addproject(@NotNull Entity project, @NotNull String ringUuid) {
    projectCache.put(ringUuid, new Option<Entity>(project));
  }

  public static class Option<T> {

    public static Option EMPTY = new RingUuidCache.Option(null);
    private final T value;

    public Option(@Nullable T value) {
      this.value = value;
    }

    public boolean isSet() {
      return value == null;
    }

    @Nullable
    public T get() {
      return value;
    }
  }

}
