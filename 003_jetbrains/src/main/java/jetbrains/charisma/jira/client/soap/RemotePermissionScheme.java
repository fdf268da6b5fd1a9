/*
 * Adds to RemoteScheme an array of permission mappings, each a RemotePermission with its holding
 * entities; RemoteProject refers to one through its permissionScheme field.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA permission scheme: which entities hold each permission.
 */
public class RemotePermissionScheme extends RemoteScheme {
  private RemotePermissionMapping[] permissionMappings;

  public RemotePermissionScheme() {
  }

  public RemotePermissionMapping[] getPermissionMappings() {
    return permissionMappings;
  }

  public void setPermissionMappings(RemotePermissionMapping[] permissionMappings) {
    this.permissionMappings = permissionMappings;
  }
}
