/*
 * Inherits every read operation from InternalRolesService and overrides each operation that would
 * create, rename or delete roles, permissions or group roles so that it throws instead. All
 * refusals are built by one helper, so they share one FORBIDDEN response and text.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Roles service used while the sign-in server manages permissions: roles, permissions and group
 * roles are read from the copies kept here, and every change is refused (403), as it must be made
 * on the sign-in server.
 */
public class HubRolesService extends InternalRolesService {
  public HubRolesService() {
  }

  public void createRole(String role, String description) {
    throw managedInHub();
  }

  public String updateRole(String role, String newName, String description) {
    throw managedInHub();
  }

  public Response deleteRole(String role) {
    throw managedInHub();
  }

  public void addPermission(String role, String permission) {
    throw managedInHub();
  }

  public void deletePermission(String role, String permission) {
    throw managedInHub();
  }

  public Response addGroupRole(String groupName, String roleName, UserRole groupRole) {
    throw managedInHub();
  }

  public Response deleteGroupRole(String groupName, String roleName) {
    throw managedInHub();
  }

  /**
   * Returned rather than thrown, so callers write throw managedInHub(); methods with a return type
   * then compile without a dummy return value.
   */
  private static WebApplicationException managedInHub() {
    return new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Roles and permissions are managed on the sign-in server").build());
  }
}
