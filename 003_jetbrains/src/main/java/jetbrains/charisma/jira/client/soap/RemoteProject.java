/*
 * Holds a project's key, name, description, lead and permission scheme as a mutable bean; each
 * accessor only reads or writes its own field, with no checks.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA project.
 */
public class RemoteProject {
  private String key;
  private String name;
  private String description;
  private String lead;
  /**
   * Stored by reference and null unless set; the bean never loads the scheme on its own.
   */
  private RemotePermissionScheme permissionScheme;

  public RemoteProject() {
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLead() {
    return lead;
  }

  public void setLead(String lead) {
    this.lead = lead;
  }

  public RemotePermissionScheme getPermissionScheme() {
    return permissionScheme;
  }

  public void setPermissionScheme(RemotePermissionScheme permissionScheme) {
    this.permissionScheme = permissionScheme;
  }
}
