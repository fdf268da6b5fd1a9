/*
 * Sidebar settings for a set of folders: subclasses supply the sorted folders, and getFolders
 * splits them into pinned and unpinned by asking the IssueFolder persistent class about each
 * folder, for the explicit user or else the current resident. The expanded state is cached in
 * memory on top of a protected persistent value that subclasses can override, and the
 * WatchFolderSidebarSettings methods delegate to these.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public abstract class IssueFolderSidebarSettings<T extends Entity> implements WatchFolderSidebarSettings {
  private final String name;
  private final Entity explicitUser;
  private final boolean canCollapse;
  private Boolean cachedPersistentExpanded;
  private boolean myPersistentExpanded;
  private boolean unpinnedShown;

  public IssueFolderSidebarSettings(String name, Entity explicitUser, boolean collapsible) {
    this.name = name;
    this.explicitUser = explicitUser;
    this.canCollapse = collapsible;
  }

  public String getName() {
    return name;
  }

  public Entity getUser() {
    return EntityOperations.equals(explicitUser, null) ? CurrentUserResidence.getResident() : explicitUser;
  }

  public boolean isCollapsible() {
    return canCollapse;
  }

  protected Entity getUserProfile() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(getUser(), "User")).getUserProfile(getUser());
  }

  /**
   * Both lists keep the order of getAllSortedFolders, and the user is looked up once for the whole
   * loop.
   */
  public Folders getFolders() {
    List<T> pinned = new ArrayList<T>();
    List<T> unpined = new ArrayList<T>();
    final Entity user = getUser();
    for (T folder : getAllSortedFolders()) {
      if (isPinned(folder, user)) {
        pinned.add(folder);
      } else {
        unpined.add(folder);
      }
    }
    return new Folders((List) pinned, (List) unpined);
  }

  /**
   * The pinned folders, or the unpinned ones when pinned is false.
   */
  public Iterable<Entity> getFolders(boolean pinned) {
    // Each call rebuilds both lists and runs the pin check for every folder, even though only one
    // list is returned.
    Folders folders = getFolders();
    return (pinned ? folders.getPinned() : folders.getUnpinned());
  }

  protected boolean isPinned(T folder, Entity user) {
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isNotUnpinned(user, folder);
  }

  @NotNull
  public abstract Iterable<T> getAllSortedFolders();

  public boolean getExpanded() {
    // Read once and then cached: a non-collapsible panel is always expanded and never reads the
    // persistent value; setExpanded updates the cache and the persistent value together.
    if (cachedPersistentExpanded == null) {
      cachedPersistentExpanded = !canCollapse || getPersistentExpanded();
    }
    return cachedPersistentExpanded;
  }

  public void setExpanded(boolean value) {
    cachedPersistentExpanded = value;
    setPersistentExpanded(value);
  }

  protected boolean getPersistentExpanded() {
    return this.myPersistentExpanded;
  }

  protected void setPersistentExpanded(boolean value) {
    this.myPersistentExpanded = value;
  }

  /*
   * WatchFolderSidebarSettings, the older name of these settings: the folders that are not pinned
   * stand for the irrelevant ones.
   */
  public boolean isCollapsable() {
    return isCollapsible();
  }

  public boolean isExpanded() {
    return getExpanded();
  }

  public boolean isIrrelevantShown() {
    return unpinnedShown;
  }

  public void setIrrelevantShow(boolean show) {
    unpinnedShown = show;
  }

  public Iterable<Entity> getAllWatchFolders() {
    return (Iterable<Entity>) getAllSortedFolders();
  }

  /**
   * The project argument is not used; the pinned folders are returned for any project.
   */
  public Iterable<Entity> getWatchFolders(Entity project) {
    return getFolders(true);
  }

  /**
   * True when at least one folder is unpinned; this also builds both lists.
   */
  public boolean canShowIrrelevant(Entity project) {
    return getFolders(false).iterator().hasNext();
  }
}
