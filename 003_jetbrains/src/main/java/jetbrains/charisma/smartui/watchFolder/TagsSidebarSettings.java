package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.BaseApplication;

public class TagsSidebarSettings extends IssueFolderSidebarSettings<Entity> implements WatchFolderSidebarSettings {
  private Entity user;
  private String name;
  private boolean canHideIrrelevant;

  /**
   * The tags section of the sidebar for the user, titled "Tags", with all tags always shown.
   */
  public TagsSidebarSettings(Entity user) {
    this(user, "Tags", false);
  }

  public TagsSidebarSettings(Entity user, String name, boolean canHideIrrelevant) {
    super(name, user, true);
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

  public boolean isIrrelevantShown() {
    return (!(canHideIrrelevant)) || (Boolean) BaseApplication.getSessionField("showIrrelevantTags", true);
  }

  public void setIrrelevantShow(boolean value) {
    if (canHideIrrelevant) {
      BaseApplication.setSessionField("showIrrelevantTags", value, true);
    }
  }

  public Iterable<Entity> getAllWatchFolders() {
    return IssueTagImpl.getTags(getUser());
  }

  public Iterable<Entity> getWatchFolders(Entity project) {
    return IssueTagImpl.getTagsByProject(getUser(), project);
  }

  public Entity getUser() {
    return user;
  }

  public boolean canShowIrrelevant(Entity project) {
    return (canHideIrrelevant) && (!(QueryOperations.isEmpty(QueryOperations.exclude(getAllWatchFolders(), getWatchFolders(project)))));
  }

  public Iterable<Entity> getAllSortedFolders() {
    return getAllWatchFolders();
  }

  protected boolean getPersistentExpanded() {
    return (Boolean) PrimitiveAssociationSemantics.get(getUserProfile(), "tagsExpanded", Boolean.class, false);
  }

  protected void setPersistentExpanded(boolean value) {
    PrimitiveAssociationSemantics.set(getUserProfile(), "tagsExpanded", value, Boolean.class);
  }
}
