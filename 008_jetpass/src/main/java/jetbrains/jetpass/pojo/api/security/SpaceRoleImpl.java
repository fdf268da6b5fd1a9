/*
 * Deprecated bean pairing a role with the space the role is granted in.
 */
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.pojo.api.IdItemImpl;

@Deprecated
public class SpaceRoleImpl extends IdItemImpl implements SpaceRole {
  private Space mySpace;
  private Role myRole;

  public SpaceRoleImpl() {
  }

  /**
   * Fills both fields through the setters; the no-argument constructor leaves the space, the role
   * and the inherited id null.
   */
  public SpaceRoleImpl(Space space, Role role) {
    setSpace(space);
    setRole(role);
  }

  public Space getSpace() {
    return mySpace;
  }

  public void setSpace(Space value) {
    mySpace = value;
  }

  public Role getRole() {
    return myRole;
  }

  public void setRole(Role value) {
    myRole = value;
  }
}
