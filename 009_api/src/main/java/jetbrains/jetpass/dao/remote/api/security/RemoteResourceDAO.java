/*
 * Resource DAO that delegates fetch, create, update and delete to ResourceClient. It also answers
 * reverse lookups by scanning other DAOs. getSpaces scans all spaces from the space DAO, and
 * getProjects scans all items from the project DAO. Each keeps the containers whose resource list
 * holds a resource with the given id. Lookup by key filters getAllItems, and the two-argument form
 * narrows the result to one service id and returns the first match. Every comparison treats null
 * as equal only to null.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ResourceClient;
import jetbrains.jetpass.dao.api.security.ResourceDAO;
import jetbrains.jetpass.dao.remote.api.ConstraintsUtil;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.jetpass.sequence.impl.IterableSequence;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteResourceDAO extends RemoteNamedMutableDAO<Resource, ResourceJSON, Partial.Resource> implements ResourceDAO {

    private ResourceClient myClient;

    public RemoteResourceDAO() {
        // The default partial fetches only the resource id.
        super((FieldPartial) Partial.resource(Partial.Resource.ID));
    }

    @Override
    protected Page<ResourceJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Resource> partial) {
        return (Page) getClient().getResourcePage(filter, partial);
    }

    @Override
    protected ResourceJSON fetchItem(String id, FieldPartial<Partial.Resource> partial) {
        return getClient().getResource(id, partial);
    }

    @Override
    protected FieldPartial<Partial.Resource> createPartial(String fieldName) {
        return (FieldPartial) Partial.resource(new Partial.Resource(fieldName));
    }

    @Override
    protected ResourceJSON doCreate(ResourceJSON json, FieldPartial<Partial.Resource> partial) {
        return getClient().createResource(json, partial);
    }

    @Override
    protected void doUpdate(String id, ResourceJSON change) {
        getClient().updateResource(id, change);
    }

    @Override
    protected void doDelete(String id) {
        getClient().deleteResource(id);
    }

    public Sequence<Space> getSpaces(final String resourceId) {
        // An empty id is rejected before any scan starts.
        ConstraintsUtil.checkNotEmptyId(resourceId);
        return getRemoteAPI().getSpaceDAO().getAllItems().where(new FilterFunction<Space>() {
            @Override
            public boolean matches(Space space) {
                // Each space's resources are wrapped in an IterableSequence and filtered. The
                // space is kept when at least one resource matches.
                return new IterableSequence(space.getResources()).where(new FilterFunction<Resource>() {
                    @Override
                    public boolean matches(Resource resource) {
                        return equalsResourceId(resource.getId(), resourceId);
                    }
                }).isNotEmpty();
            }
        });
    }

    public Sequence<Project> getProjects(final String resourceId) {
        ConstraintsUtil.checkNotEmptyId(resourceId);
        return getRemoteAPI().getProjectDAO().getAllItems().where(new FilterFunction<Project>() {
            @Override
            public boolean matches(Project project) {
                // Same test as in getSpaces, applied to each project's resources.
                return new IterableSequence(project.getResources()).where(new FilterFunction<Resource>() {
                    @Override
                    public boolean matches(Resource resource) {
                        return equalsResourceIdInProject(resource.getId(), resourceId);
                    }
                }).isNotEmpty();
            }
        });
    }

    public Sequence<Resource> getByKey(final String key) {
        ConstraintsUtil.checkNotEmpty(key, "Key");
        return getAllItems().where(new FilterFunction<Resource>() {
            @Override
            public boolean matches(Resource resource) {
                return equalsKey(resource.getKey(), key);
            }
        });
    }

    public Resource getByKey(final String key, final String serviceId) {
        // The service id is checked here, and the key is checked inside getByKey(key), so both
        // must be non-empty.
        ConstraintsUtil.checkNotEmpty(serviceId, "Service Id");
        return (Resource) getByKey(key).where(new FilterFunction<Resource>() {
            @Override
            public boolean matches(Resource resource) {
                return equalsServiceId(resource.getService().getId(), serviceId);
            }
        }).first();
    }

    @Override
    public ResourceJSON toJSON(Resource item) {
        return (item instanceof ResourceJSON) ? ((ResourceJSON)item) : (new ResourceJSON(item));
    }

    /**
     * Builds a ResourceJSON with only the id set. RemoteProjectDAO.addResource sends this to add a
     * resource to a project.
     */
    protected ResourceJSON toJSON(String resourceId) {
        final ResourceJSON resource = new ResourceJSON();
        resource.setId(resourceId);
        return resource;
    }

    public ResourceClient getClient() {
        return myClient;
    }

    public void setClient(ResourceClient value) {
        myClient = value;
    }

    private static boolean equalsResourceId(Object value, Object other) {
        // Null-tolerant equality: ("r1","r1") gives true and (null,null) gives true, while
        // (null,"r1") gives false. The three helpers below do the same thing.
        return (value != null) ? value.equals(other) : (value == other);
    }

    private static boolean equalsResourceIdInProject(Object value, Object other) {
        return (value != null) ? value.equals(other) : (value == other);
    }

    private static boolean equalsKey(Object value, Object other) {
        return (value != null) ? value.equals(other) : (value == other);
    }

    private static boolean equalsServiceId(Object value, Object other) {
        return (value != null) ? value.equals(other) : (value == other);
    }
}
