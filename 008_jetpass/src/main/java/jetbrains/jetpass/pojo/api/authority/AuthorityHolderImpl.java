/*
 * Named bean carrying the space roles and the project roles held by an authority holder.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.List;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class AuthorityHolderImpl extends NamedItemImpl implements AuthorityHolder {
  /**
   * Both role lists start null, and the setters store the list they are given rather than a copy,
   * so later changes a caller makes to that list show through the getters.
   */
  private List<SpaceRole> myRoles;
  private List<ProjectRole> myProjectRoles;

  public AuthorityHolderImpl() {
  }

  public AuthorityHolderImpl(final String name) {
    super(name);
  }

  public List<SpaceRole> getRoles() {
    return myRoles;
  }

  public void setRoles(final List<SpaceRole> value) {
    myRoles = value;
  }

  public List<ProjectRole> getProjectRoles() {
    return myProjectRoles;
  }

  public void setProjectRoles(final List<ProjectRole> value) {
    myProjectRoles = value;
  }
}
