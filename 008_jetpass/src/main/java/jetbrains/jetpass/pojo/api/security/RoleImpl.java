/*
 * Mutable role record: a named item with an optional description and a list of permissions, both
 * null until set.
 */
package jetbrains.jetpass.pojo.api.security;

import java.util.List;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class RoleImpl extends NamedItemImpl implements Role {
  private String myDescription;
  private List<Permission> myPermissions;

  @SuppressWarnings({"UnusedDeclaration"})
  public RoleImpl() {
  }

  public RoleImpl(String name) {
    super(name);
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }

  @Override
  public List<Permission> getPermissions() {
    return myPermissions;
  }

  /**
   * Keeps the given list object itself, so later edits made through it are seen by getPermissions.
   */
  public void setPermissions(List<Permission> value) {
    myPermissions = value;
  }
}
