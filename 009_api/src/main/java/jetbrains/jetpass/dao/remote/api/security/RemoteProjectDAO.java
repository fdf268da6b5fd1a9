/*
 * Project DAO that delegates fetch, create, update and delete to ProjectClient. Its base filter
 * includes archived projects, and getAllItems() removes them unless getAllItems(true) is used.
 * Adding or removing a resource goes through the project's resources client and then calls
 * syncNow. The global project's id is looked up remotely on first use, kept in a volatile field
 * and cleared at the start of each doSync.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ProjectClient;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.security.ProjectDAO;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteProjectDAO extends RemoteNamedMutableDAO<Project, ProjectJSON, Partial.Project> implements ProjectDAO {

    /**
     * null means the global project id has not been looked up since the last sync.
     */
    private volatile String globalProjectId = null;

    private ProjectClient myClient;

    public RemoteProjectDAO() {
        // The default partial fetches only the project id and name.
        super((FieldPartial) Partial.project(Partial.Project.ID, Partial.Project.NAME));
    }

    @Override
    protected Page<ProjectJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Project> partial) {
        return (Page) getClient().getProjectPage(filter, partial);
    }

    @Override
    public Sequence<Project> getAllItems() {
        return getAllItems(false);
    }

    public Sequence<Project> getAllItems(boolean withArchived) {
        final Sequence<Project> all = super.getAllItems();
        // Filtering happens on the full sequence. Archived projects are therefore still loaded and
        // only hidden from the result.
        return withArchived ? all : all.where(new FilterFunction<Project>() {
            @Override
            public boolean matches(Project project) {
                return  !project.isArchived();
            }
        });
    }

    @Override
    protected BaseFilter filter() {
        // The filter sets archived(true), and getAllItems leaves archived projects out itself
        // unless withArchived is set.
        return (BaseFilter) ProjectClient.filter().archived(true);
    }

    @Override
    protected ProjectJSON fetchItem(String id, FieldPartial<Partial.Project> partial) {
        return getClient().getProject(id, partial);
    }

    @Override
    protected FieldPartial<Partial.Project> createPartial(String fieldName) {
        return (FieldPartial) Partial.project(new Partial.Project(fieldName));
    }

    @Override
    protected ProjectJSON doCreate(ProjectJSON json, FieldPartial<Partial.Project> partial) {
        return getClient().createProject(json, partial);
    }

    @Override
    protected void doUpdate(String id, ProjectJSON change) {
        getClient().updateProject(id, change);
    }

    @Override
    protected void doDelete(String id) {
        getClient().deleteProject(id);
    }

    public void removeResource(String projectId, String resourceId) throws DataAccessException {
        // getNotNull is called only for its check, and its return value is ignored. Both the
        // project and the resource are looked up before the remote call.
        getNotNull(projectId);
        getRemoteAPI().getResourceDAO().getNotNull(resourceId);
        getClient().getResourcesClient(projectId).removeResource(resourceId);
        // syncNow brings local data up to date with the membership change just made on the server.
        getRemoteAPI().syncNow();
    }

    public void addResource(String projectId, String resourceId) throws DataAccessException {
        getNotNull(projectId);
        final RemoteResourceDAO resourceDAO = getRemoteAPI().getResourceDAO();
        // Sends a ResourceJSON that carries only the resource id, with the resource DAO's default
        // partial.
        getClient().getResourcesClient(projectId).addResource(
            resourceDAO.toJSON(resourceId),
            resourceDAO.getDefaultPartial()
        );
        getRemoteAPI().syncNow();
    }

    @Override
    protected void doSync(long syncStartTime) {
        // The cached id is cleared before the base sync runs, so the next getGlobal asks the
        // server again.
        globalProjectId = null;
        super.doSync(syncStartTime);
    }

    public Project getGlobal() {
        if(globalProjectId == null) {
            // One remote call resolves the id. After that, getGlobal only calls
            // get(globalProjectId) until the next doSync.
            globalProjectId = getClient().global(this._partial).getId();
        }
        return get(globalProjectId);
    }

    @Override
    protected ProjectJSON toJSON(Project item) {
        return (item instanceof ProjectJSON) ? ((ProjectJSON)item) : (new ProjectJSON(item));
    }

    public ProjectClient getClient() {
        return myClient;
    }

    public void setClient(ProjectClient value) {
        myClient = value;
    }
}
