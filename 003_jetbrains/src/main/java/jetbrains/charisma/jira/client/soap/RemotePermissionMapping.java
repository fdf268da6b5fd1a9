/*
 * Links one RemotePermission to the RemoteEntity array of its holders; the array is typed by the
 * abstract base, so it may mix RemoteUser, RemoteGroup and RemoteProjectRole elements.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of one permission of a scheme and the users, groups or roles holding it.
 */
public class RemotePermissionMapping {
  private RemotePermission permission;
  private RemoteEntity[] remoteEntities;

  public RemotePermissionMapping() {
  }

  public RemotePermission getPermission() {
    return permission;
  }

  public void setPermission(RemotePermission permission) {
    this.permission = permission;
  }

  public RemoteEntity[] getRemoteEntities() {
    return remoteEntities;
  }

  public void setRemoteEntities(RemoteEntity[] remoteEntities) {
    this.remoteEntities = remoteEntities;
  }
}
