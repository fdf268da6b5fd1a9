/*
 * Holds a default security setup as three name-keyed maps (permission groups, users and user
 * groups), plus the permission group name for the all-users group. Each add method builds an inner
 * info object from its arguments and puts it under its name. Each get method returns the map
 * itself, so a caller fills the scheme first and then reads or iterates it. Users and user groups
 * refer to a permission group only by a plain string, and nothing here checks that the string is a
 * key of the permission group map.
 */
package jetbrains.charisma.persistence.security;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class DefaultPermissionScheme {
  /**
   * Keyed by group name; adding the same name a second time replaces the earlier entry, since put
   * on a HashMap overwrites.
   */
  private Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups = MapSequence.fromMap(new HashMap<String, DefaultPermissionScheme.PermissionGroupInfo>());
  private Map<String, DefaultPermissionScheme.UserInfo> users = MapSequence.fromMap(new HashMap<String, DefaultPermissionScheme.UserInfo>());
  private Map<String, DefaultPermissionScheme.UserGroupInfo> userGroups = MapSequence.fromMap(new HashMap<String, DefaultPermissionScheme.UserGroupInfo>());
  /**
   * Stays null until setAllUsersGroupPermissionGroup is called, and is never checked against
   * permissionGroups.
   */
  private String allUsersGroupPermissionGroup;

  public DefaultPermissionScheme() {
  }

  /**
   * The permissions Iterable is stored as passed, not copied, so later changes to its backing
   * collection show through getPermissions.
   */
  public void addPermissionGroup(String name, String description, Iterable<Permission> permission) {
    MapSequence.fromMap(permissionGroups).put(name, new DefaultPermissionScheme.PermissionGroupInfo(description, permission));
  }

  /**
   * Returns the field itself rather than a copy, so changes made through the returned map alter
   * this scheme.
   */
  public Map<String, DefaultPermissionScheme.PermissionGroupInfo> getPermissionGroups() {
    return permissionGroups;
  }

  /**
   * Keyed by login; a repeated login replaces the earlier user, and permissionGroup is stored as
   * given.
   */
  public void addUser(String login, String password, String fullName, String permissionGroup, boolean banned) {
    MapSequence.fromMap(users).put(login, new DefaultPermissionScheme.UserInfo(password, fullName, permissionGroup, banned));
  }

  public Map<String, DefaultPermissionScheme.UserInfo> getUsers() {
    return users;
  }

  public void addUserGroup(String name, String description, String permissionGroup, boolean addNewUsers) {
    MapSequence.fromMap(userGroups).put(name, new DefaultPermissionScheme.UserGroupInfo(description, permissionGroup, addNewUsers));
  }

  public Map<String, DefaultPermissionScheme.UserGroupInfo> getUserGroups() {
    return userGroups;
  }

  public void setAllUsersGroupPermissionGroup(String allUsersGroupPermissionGroup) {
    this.allUsersGroupPermissionGroup = allUsersGroupPermissionGroup;
  }

  public String getAllUsersGroupPermissionGroup() {
    return allUsersGroupPermissionGroup;
  }

  /**
   * A non-static inner class, so each instance is tied to an enclosing scheme and is created by
   * the add methods. The setters are private and called only from the constructor, so fields
   * cannot change after creation.
   */
  public class PermissionGroupInfo {

    private String myDescription;
    private Iterable<Permission> myPermissions;

    public PermissionGroupInfo(String description, Iterable<Permission> permissions) {
      this.setDescription(description);
      this.setPermissions(permissions);
    }

    public String getDescription() {
      return myDescription;
    }

    private void setDescription(String value) {
      this.myDescription = value;
    }

    public Iterable<Permission> getPermissions() {
      return myPermissions;
    }

    private void setPermissions(Iterable<Permission> value) {
      this.myPermissions = value;
    }
  }

  public class UserInfo {
    private String myFullName;
    private String myPassword;
    private String myPermissionGroup;
    private boolean myBanned;

    public UserInfo(String password, String fullName, String permissionGroup, boolean banned) {
      this.setPassword(password);
      this.setPermissionGroup(permissionGroup);
      this.setFullName(fullName);
      this.setBanned(banned);
    }

    public String getFullName() {
      return myFullName;
    }

    private void setFullName(String value) {
      this.myFullName = value;
    }

    public String getPassword() {
      return myPassword;
    }

    private void setPassword(String value) {
      this.myPassword = value;
    }

    public String getPermissionGroup() {
      return myPermissionGroup;
    }

    private void setPermissionGroup(String value) {
      this.myPermissionGroup = value;
    }

    public boolean getBanned() {
      return myBanned;
    }

    private void setBanned(boolean value) {
      this.myBanned = value;
    }
  }

  /**
   * addNewUsers is only stored and returned by getAddNewUsers; this class attaches no behaviour to
   * it.
   */
  public class UserGroupInfo {

    private String myDescription;
    private String myPermissionGroup;
    private boolean myAddNewUsers;

    public UserGroupInfo(String description, String permissionGroup, boolean addNewUsers) {
      this.setDescription(description);
      this.setPermissionGroup(permissionGroup);
      this.setAddNewUsers(addNewUsers);
    }

    public String getDescription() {
      return myDescription;
    }

    private void setDescription(String value) {
      this.myDescription = value;
    }

    public String getPermissionGroup() {
      return myPermissionGroup;
    }

    private void setPermissionGroup(String value) {
      this.myPermissionGroup = value;
    }

    public boolean getAddNewUsers() {
      return myAddNewUsers;
    }

    private void setAddNewUsers(boolean value) {
      this.myAddNewUsers = value;
    }
  }
}
