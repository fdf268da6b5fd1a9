/*
 * Identifies a permission by name alone; RemotePermissionMapping pairs it with its holders.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA permission.
 */
public class RemotePermission {
  private String name;

  public RemotePermission() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
