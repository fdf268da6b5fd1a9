/*
 * Project-role DAO built on the plain RemoteDAO. It defines only the two fetch hooks, which
 * delegate to ProjectRoleClient, plus createPartial and toJSON. Each project role links a role to
 * a project.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ProjectRoleClient;
import jetbrains.jetpass.dao.api.security.ProjectRoleDAO;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteProjectRoleDAO extends RemoteDAO<ProjectRole, ProjectRoleJSON, Partial.ProjectRole> implements ProjectRoleDAO {

    private ProjectRoleClient myClient;

    public RemoteProjectRoleDAO() {
        // The default partial fetches the project role id, the id of its role and the id of its
        // project.
        super((FieldPartial) Partial.projectRole(Partial.ProjectRole.ID, Partial.ProjectRole.ROLE(Partial.Role.ID), Partial.ProjectRole.PROJECT(Partial.Project.ID)));
    }

    @Override
    protected Page<ProjectRoleJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.ProjectRole> partial) {
        return (Page) getClient().getProjectRolePage(filter, partial);
    }

    @Override
    protected ProjectRoleJSON fetchItem(String id, FieldPartial<Partial.ProjectRole> partial) {
        return getClient().getProjectRole(id, partial);
    }

    @Override
    protected FieldPartial<Partial.ProjectRole> createPartial(String fieldName) {
        return (FieldPartial) Partial.projectRole(new Partial.ProjectRole(fieldName));
    }

    protected ProjectRoleJSON toJSON(ProjectRole item) {
        // An item that is already a ProjectRoleJSON is returned as it is; any other item is
        // wrapped in a new ProjectRoleJSON.
        return (item instanceof ProjectRoleJSON) ? ((ProjectRoleJSON)item) : (new ProjectRoleJSON(item));
    }

    public ProjectRoleClient getClient() {
        return myClient;
    }

    public void setClient(ProjectRoleClient value) {
        myClient = value;
    }
}
