/*
 * Records why a role or permission is granted: a role held directly in a project, membership in a
 * group, or inheritance from a parent group. getGlobal gives the object stored in the global maps;
 * OwnRole returns a cached OwnGlobalRole, while the other kinds return themselves. No class here
 * defines equals, so sets of sources compare by identity.
 */
package jetbrains.jetpass.dao.api.permissionCache;

public abstract class PermissionSource {

  public PermissionSource getGlobal() {
    return this;
  }

  public static OwnRole ownRole(String projectUUID, String roleUUID) {
    return new OwnRole(projectUUID, roleUUID);
  }

  public static ContainingGroup containingGroup(String groupUUID) {
    return new ContainingGroup(groupUUID);
  }

  public static ParentGroup parentGroup(String groupUUID) {
    return new ParentGroup(groupUUID);
  }

  public static class OwnRole extends PermissionSource {
    private final String projectUUID;
    private final String roleUUID;
    /**
     * Created on the first getGlobal call and reused afterwards, so repeated calls return the same
     * object and a set holds it once.
     */
    private OwnGlobalRole global;

    protected OwnRole(String projectUUID, String roleUUID) {
      this.projectUUID = projectUUID;
      this.roleUUID = roleUUID;
    }

    @Override
    public PermissionSource getGlobal() {
      if (global == null) {
        global = new OwnGlobalRole(projectUUID, roleUUID);
      }
      return global;
    }

    public String getProjectUUID() {
      return projectUUID;
    }

    public String getRoleUUID() {
      return roleUUID;
    }
  }

  /**
   * Same data as OwnRole; its type alone marks a role held in the global project.
   */
  public static class OwnGlobalRole extends OwnRole {
    protected OwnGlobalRole(String projectUUID, String roleUUID) {
      super(projectUUID, roleUUID);
    }
  }

  public static class ContainingGroup extends PermissionSource {
    private final String groupUUID;

    protected ContainingGroup(String groupUUID) {
      this.groupUUID = groupUUID;
    }

    public String getGroupUUID() {
      return groupUUID;
    }
  }

  public static class ParentGroup extends PermissionSource {
    private final String parentGroupUUID;

    protected ParentGroup(String parentGroupUUID) {
      this.parentGroupUUID = parentGroupUUID;
    }

    public String getParentGroupUUID() {
      return parentGroupUUID;
    }
  }
}
