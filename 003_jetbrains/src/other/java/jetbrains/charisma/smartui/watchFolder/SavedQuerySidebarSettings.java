/*
 * Describes the saved-searches section of a watch-folder sidebar for one user, listing own and
 * shared saved queries through SavedQueryImpl. The expanded flag and the show-irrelevant flag are
 * both kept in session fields that default to true, so a new session shows the section expanded
 * with all queries. When canHideIrrelevant is false, irrelevant queries are always shown and
 * setIrrelevantShow does nothing.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.BaseApplication;

public class SavedQuerySidebarSettings implements WatchFolderSidebarSettings {
  private Entity user;
  private String name;
  private boolean canHideIrrelevant;

  public SavedQuerySidebarSettings(Entity user, String name, boolean canHideIrrelevant) {
    this.user = user;
    this.name = name;
    this.canHideIrrelevant = canHideIrrelevant;
  }

  public String getName() {
    return name;
  }

  public boolean isCollapsable() {
    return true;
  }

  public boolean isExpanded() {
    return (!(isCollapsable())) || (Boolean) BaseApplication.getSessionField("savedQueriesExpanded", true);
  }

  public void setExpanded(boolean value) {
    if (isCollapsable()) {
      BaseApplication.setSessionField("savedQueriesExpanded", value, true);
    }
  }

  public boolean isIrrelevantShown() {
    return (!(canHideIrrelevant)) || (Boolean) BaseApplication.getSessionField("showIrrelevantSavedQueries", true);
  }

  public void setIrrelevantShow(boolean value) {
    if (canHideIrrelevant) {
      BaseApplication.setSessionField("showIrrelevantSavedQueries", value, true);
    }
  }

  public Iterable<Entity> getAllWatchFolders() {
    return SavedQueryImpl.getSavedQueries(getUser());
  }

  public Iterable<Entity> getWatchFolders(Entity project) {
    return SavedQueryImpl.getSavedQueriesByProject(getUser(), project);
  }

  public Entity getUser() {
    return user;
  }

  public boolean canShowIrrelevant(Entity project) {
    // Offers the toggle only when some of the user's saved queries fall outside those that match
    // the project.
    return (canHideIrrelevant) && (!(QueryOperations.isEmpty(QueryOperations.exclude(getAllWatchFolders(), getWatchFolders(project)))));
  }
}
