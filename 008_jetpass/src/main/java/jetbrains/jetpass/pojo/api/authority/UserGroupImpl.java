/*
 * Mutable data object for a user group on top of the authority-holder base. It holds a
 * description, an icon URL and an auto-join flag, its place in a group tree (a parent and
 * subgroups), its member users, and an optional space and project. Accessors only store and return
 * references.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.List;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Space;

public class UserGroupImpl extends AuthorityHolderImpl implements UserGroup {

  /* properties */

  private String myDescription;
  private String myIconUrl;
  private Boolean myAutoJoin;

  /**
   * setParent does not add this group to the parent's subgroups, and setSubgroups does not set
   * their parents. Callers must keep both sides of the tree in step themselves.
   */
  private UserGroup myParent;
  private List<UserGroup> mySubgroups;
  /**
   * Also not synchronized with each user's groups list, and held by reference like the other
   * lists.
   */
  private List<User> myUsers;

  private Space mySpace;
  private Project myProject;

  /**
   * Delegates to getAutoJoin and returns null when the flag was never set.
   */
  public Boolean isAutoJoin() {
    return getAutoJoin();
  }

  /* properties accessors */

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(final String value) {
    myDescription = value;
  }

  public String getIconUrl() {
    return myIconUrl;
  }

  public void setIconUrl(final String value) {
    myIconUrl = value;
  }

  public Boolean getAutoJoin() {
    return myAutoJoin;
  }

  public void setAutoJoin(final Boolean value) {
    myAutoJoin = value;
  }

  public UserGroup getParent() {
    return myParent;
  }

  public void setParent(final UserGroup value) {
    myParent = value;
  }

  @Override
  public List<UserGroup> getSubgroups() {
    return mySubgroups;
  }

  public void setSubgroups(final List<UserGroup> value) {
    mySubgroups = value;
  }

  @Override
  public List<User> getUsers() {
    return myUsers;
  }

  public void setUsers(final List<User> value) {
    myUsers = value;
  }

  public Space getSpace() {
    return mySpace;
  }

  public void setSpace(final Space value) {
    mySpace = value;
  }

  public Project getProject() {
    return myProject;
  }

  public void setProject(final Project value) {
    myProject = value;
  }
}
