/*
 * Adapts the role REST client to the generic remote DAO: the base class drives listing, lookup,
 * create, update and delete through the fetch and do hooks here, and each hook forwards to the
 * RoleClient set through setClient. Permission and service-permission changes first look up the
 * role, and where needed the permission or service, through sibling DAOs of the remote API, then
 * call a sub-client of the role client, and finally call syncNow. The client must be set before
 * any hook runs, because every hook reads it through getClient.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.RoleClient;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.ItemNotFoundException;
import jetbrains.jetpass.dao.api.security.RoleDAO;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteRoleDAO extends RemoteNamedMutableDAO<Role, RoleJSON, Partial.Role> implements RoleDAO {

  private RoleClient myClient;

  /**
   * The default partial asks for the role id and its permissions, with each permission reduced to
   * its id.
   */
  public RemoteRoleDAO() {
    super((FieldPartial) Partial.role(new Partial.Role[]{Partial.Role.ID,
        Partial.Role.PERMISSIONS(new Partial.Permission[]{Partial.Permission.ID})}));
  }

  @Override
  protected Page<RoleJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Role> partial) {
    return (Page) getClient().getRolePage(filter, partial);
  }

  @Override
  protected RoleJSON fetchItem(String id, FieldPartial<Partial.Role> partial) {
    return getClient().getRole(id, partial);
  }

  @Override
  protected FieldPartial<Partial.Role> createPartial(String fieldName) {
    return (FieldPartial) Partial.role(new Partial.Role[]{new Partial.Role(fieldName)});
  }

  @Override
  protected RoleJSON doCreate(RoleJSON json, FieldPartial<Partial.Role> partial) {
    return getClient().createRole(json, partial);
  }

  @Override
  protected void doUpdate(String id, RoleJSON change) {
    getClient().updateRole(id, change);
  }

  @Override
  protected void doDelete(String id) {
    getClient().deleteRole(id);
  }

  /**
   * The role lookup runs before the request, so a failing lookup stops the call before the
   * permissions client is used; the permission is sent as JSON built by the permission DAO from
   * its id, with that DAO's default partial for the response.
   */
  public void addPermission(String roleId, String permissionId) throws DataAccessException {
    getNotNull(roleId);
    RemotePermissionDAO permissionDAO = getRemoteAPI().getPermissionDAO();
    getClient().getPermissionsClient(roleId).addPermission(permissionDAO.toJSON(permissionId), permissionDAO.getDefaultPartial());
    // syncNow is reached only when the request returned without throwing.
    getRemoteAPI().syncNow();
  }

  public void removePermission(String roleId, String permissionId) throws DataAccessException {
    getNotNull(roleId);
    RemotePermissionDAO permissionDAO = getRemoteAPI().getPermissionDAO();
    permissionDAO.getNotNull(permissionId);
    getClient().getPermissionsClient(roleId).removePermission(permissionId);
    getRemoteAPI().syncNow();
  }

  /**
   * A null serviceId sends a null service and skips the service lookup; any other id must pass the
   * service lookup in toServiceJSON first.
   */
  public void resetPermissions(String roleId, String serviceId) throws DataAccessException {
    getNotNull(roleId);
    ServiceJSON service = null;
    if(serviceId != null) {
      service = toServiceJSON(serviceId);
    }
    getClient().reset(roleId, service, getDefaultPartial());
    getRemoteAPI().syncNow();
  }

  public void addServicePermissions(String roleId, String serviceId) throws DataAccessException {
    getNotNull(roleId);
    ServiceJSON service = toServiceJSON(serviceId);
    // The add flag is passed in the first position; removeServicePermissions passes true in the
    // second position instead, and in both calls the other flag stays null.
    getClient().servicepermissions(roleId, true, null, service, getDefaultPartial());
    getRemoteAPI().syncNow();
  }

  public void removeServicePermissions(String roleId, String serviceId) throws DataAccessException {
    getNotNull(roleId);
    ServiceJSON service = toServiceJSON(serviceId);
    getClient().servicepermissions(roleId, null, true, service, getDefaultPartial());
    getRemoteAPI().syncNow();
  }

  @Override
  public RoleJSON toJSON(Role item) {
    // A RoleJSON is passed through as is; any other Role is copied into a new RoleJSON.
    return item instanceof RoleJSON ? (RoleJSON) item : new RoleJSON(item);
  }

  /**
   * Builds a stub holding only the id, enough to refer to an existing role in a request.
   */
  protected RoleJSON toJSON(String roleId) {
    RoleJSON role = new RoleJSON();
    role.setId(roleId);
    return role;
  }

  /**
   * The service DAO lookup runs first and may throw ItemNotFoundException; the returned stub
   * carries only the id.
   */
  protected ServiceJSON toServiceJSON(String serviceId) throws ItemNotFoundException {
    getRemoteAPI().getServiceDAO().getNotNull(serviceId);
    ServiceJSON serviceJSON = new ServiceJSON();
    serviceJSON.setId(serviceId);
    return serviceJSON;
  }

  public RoleClient getClient() {
    return myClient;
  }

  public void setClient(RoleClient value) {
    myClient = value;
  }
}
