/*
 * Describes one watch-folder section of a sidebar: its name, its collapse and expand state,
 * whether irrelevant folders are shown, and which folders it lists for a user. The three shared
 * constants look up the user when called, and the welcome variant of saved searches also reports
 * that it cannot be collapsed.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.main.CurrentUserResidence;

public interface WatchFolderSidebarSettings {
  WatchFolderSidebarSettings TAGS = new TagsSidebarSettings(null, "Tags", true) {
    @Override
    public Entity getUser() {
      // Resolved on every call rather than stored, so one shared constant serves whichever user is
      // current.
      return CurrentUserResidence.getResident();
    }
  };
  WatchFolderSidebarSettings SAVED_SEARCHES = new SavedQuerySidebarSettings(null, true) {
    @Override
    public Entity getUser() {
      return CurrentUserResidence.getResident();
    }
  };

  WatchFolderSidebarSettings WELCOME_SAVED_SEARCHES = new SavedQuerySidebarSettings(null, true) {
    @Override
    public Entity getUser() {
      return CurrentUserResidence.getResident();
    }

    @Override
    public boolean isCollapsable() {
      return false;
    }
  };

  public String getName();

  public boolean isCollapsable();

  public boolean isExpanded();

  public void setExpanded(boolean expanded);

  public boolean isIrrelevantShown();

  public void setIrrelevantShow(boolean show);

  public Iterable<Entity> getAllWatchFolders();

  public Iterable<Entity> getWatchFolders(Entity user);

  public boolean canShowIrrelevant(Entity watchFolder);

  public Entity getUser();
}
