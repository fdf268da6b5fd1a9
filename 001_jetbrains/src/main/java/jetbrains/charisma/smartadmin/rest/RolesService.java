/*
 * Contract for managing roles, their permissions, and role assignments to users and groups, each
 * addressed by name. RolesServiceProvider picks the implementation, and some of the changing
 * operations return a JAX-RS Response directly.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.List;

import javax.ws.rs.core.Response;

public interface RolesService {

  List<RoleRef> getAllRoles();

  Role getRoleByName(String roleName);

  void createRole(String roleName, String description);

  String updateRole(String roleName, String newName, String description);

  Response deleteRole(String roleName);

  List<Permission> getPermissions(String roleName);

  void addPermission(String roleName, String permissionName);

  void deletePermission(String roleName, String permissionName);

  List<UserRole> getUserRoles(String userName);

  List<UserRole> getGroupRoles(String groupName);

  UserRole getGroupRole(String groupName, String roleName);

  Response addGroupRole(String groupName, String roleName, UserRole groupRole);

  Response deleteGroupRole(String groupName, String roleName);

}
