/*
 * Service DAO whose reads and writes go through a ServiceClient, which must be set with setClient
 * before any call. Sub-items such as roles, project roles, resources, permissions and default
 * roles are changed through per-service sub-clients. Each change wraps UniformInterfaceException,
 * then calls syncNow. Adds return the new item read back through the matching DAO, or through the
 * service itself for default roles.
 */
package jetbrains.jetpass.dao.remote.api;

import com.sun.jersey.api.client.UniformInterfaceException;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.ServiceDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;
import jetbrains.jetpass.dao.remote.api.security.RemotePermissionDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteResourceDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteRoleDAO;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteServiceDAO extends RemoteAuthHolderNamedMutableDAO<Service, ServiceJSON, Partial.Service> implements ServiceDAO {

  private ServiceClient myClient;

  public RemoteServiceDAO() {
    // Minimal partial: the service id, project role ids, and default roles with id, name,
    // description and permissions.
    super((FieldPartial) Partial.service(Partial.Service.ID, Partial.Service.PROJECT_ROLES(Partial.ProjectRole.ID),
      Partial.Service.DEFAULT_ROLES(Partial.Role.ID, Partial.Role.NAME, Partial.Role.DESCRIPTION, Partial.Role.PERMISSIONS())));
  }

  @Override
  protected Page<ServiceJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Service> partial) {
    // Raw cast between page types, because the client's page type differs from Page<ServiceJSON>
    // only in its generics.
    return (Page) getClient().getServicePage(filter, partial);
  }

  @Override
  protected ServiceJSON fetchItem(String id, FieldPartial<Partial.Service> partial) {
    return getClient().getService(id, partial);
  }

  @Override
  protected FieldPartial<Partial.Service> createPartial(String fieldName) {
    // Builds a partial that selects just the named field.
    return (FieldPartial) Partial.service(new Partial.Service(fieldName));
  }

  @Override
  protected ServiceJSON doCreate(ServiceJSON json, FieldPartial<Partial.Service> partial) {
    return getClient().createService(json, partial);
  }

  @Override
  protected void doUpdate(String id, ServiceJSON change) {
    getClient().updateService(id, change);
  }

  @Override
  protected void doDelete(String id) {
    getClient().deleteService(id);
  }

  @Override
  protected void doDeleteRole(String id, String roleId) {
    getClient().getRolesClient(id).removeRole(roleId);
  }

  @Override
  @Deprecated
  protected SpaceRoleJSON doCreateRole(String id, SpaceRoleJSON roleJSON, FieldPartial<Partial.SpaceRole> partial) {
    return getClient().getRolesClient(id).addRole(roleJSON, partial);
  }

  @Override
  protected ProjectRoleJSON doCreateRole(String id, ProjectRoleJSON roleJSON, FieldPartial<Partial.ProjectRole> partial) {
    return getClient().getProjectrolesClient(id).addProjectRole(roleJSON, partial);
  }

  @Override
  public PermissionQuery getPermissionQuery(String authHolderId) {
    // Permission queries go to the remote API's shared permission cache, keyed by the auth holder
    // id.
    return getRemoteAPI().getPermissionCache().service(authHolderId, true);
  }

  @Override
  protected ServiceJSON toJSON(Service item) {
    // A ServiceJSON is sent as is; any other Service implementation goes through the ServiceJSON
    // constructor first.
    return item instanceof ServiceJSON ? (ServiceJSON) item : new ServiceJSON(item);
  }


  public Resource addResource(String serviceId, Resource resource) throws DataAccessException {
    RemoteResourceDAO resourceDAO = getRemoteAPI().getResourceDAO();
    try {
      // The resource is converted with the resource DAO's own toJSON and partial. syncNow runs
      // before the read-back so get can see the new resource.
      ResourceJSON newResourceJSON = getClient().getResourcesClient(serviceId).addResource(resourceDAO.toJSON(resource), resourceDAO._partial);
      getRemoteAPI().syncNow();
      return resourceDAO.get(newResourceJSON.getId());
    } catch (UniformInterfaceException ex) {
      // No single id fits here, so null is passed as the id.
      throw wrapClientException(ex, null);
    }
  }

  public void removeResource(String serviceId, String resourceId) throws DataAccessException {
    try {
      getClient().getResourcesClient(serviceId).removeResource(resourceId);
    } catch (UniformInterfaceException ex) {
      // The resource id, not the service id, is reported with the error.
      throw wrapClientException(ex, resourceId);
    }
    getRemoteAPI().syncNow();
  }

  public Permission addPermission(String serviceId, Permission permission) throws DataAccessException {
    RemotePermissionDAO permissionDAO = getRemoteAPI().getPermissionDAO();
    try {
      // Same flow as addResource, using the permission DAO's conversion, partial and read-back.
      PermissionJSON newPermissionJSON = getClient().getPermissionsClient(serviceId).addPermission(permissionDAO.toJSON(permission), permissionDAO._partial);
      getRemoteAPI().syncNow();
      return permissionDAO.get(newPermissionJSON.getId());
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, null);
    }
  }

  public void removePermission(String serviceId, String permissionId) throws DataAccessException {
    try {
      getClient().getPermissionsClient(serviceId).removePermission(permissionId);
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, permissionId);
    }
    getRemoteAPI().syncNow();
  }

  public Role addDefaultRole(String serviceId, Role defaultRole) throws DataAccessException {
    RemoteRoleDAO roleDAO = getRemoteAPI().getRoleDAO();
    try {
      RoleJSON newRoleJSON = getClient().getDefaultrolesClient(serviceId).addDefaultRole(roleDAO.toJSON(defaultRole), roleDAO._partial);
      getRemoteAPI().syncNow();
      // There is no read-back by role id here. The service is fetched again and its default roles
      // are scanned for the new id. For example, if the server returns id "r2", the role with id
      // "r2" is returned.
      for (Role role : get(serviceId).getDefaultRoles()) {
        if (valuesEqual(role.getId(), newRoleJSON.getId())) {
          return role;
        }
      }
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, null);
    }
    // Reached only when no default role of the refetched service has the new id.
    return null;
  }

  public void removeDefaultRole(String serviceId, String defaultRoleId) throws DataAccessException {
    try {
      getClient().getDefaultrolesClient(serviceId).removeDefaultRole(defaultRoleId);
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, defaultRoleId);
    }
    getRemoteAPI().syncNow();
  }

  public ServiceClient getClient() {
    return myClient;
  }

  /**
   * Until this is set, getClient returns null and every client call fails with a
   * NullPointerException.
   */
  public void setClient(ServiceClient value) {
    myClient = value;
  }

  private static boolean valuesEqual(Object a, Object b) {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }
}
