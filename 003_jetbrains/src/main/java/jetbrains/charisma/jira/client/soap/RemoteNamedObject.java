/*
 * Supplies the id and name pair that RemoteCustomField, RemoteField, RemoteIssueLinkType,
 * RemoteIssueType, RemotePriority, RemoteResolution and RemoteStatus inherit; neither value is
 * checked or kept unique.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * Base of the SOAP beans that JIRA identifies by id and name.
 */
public class RemoteNamedObject {
  private String id;
  private String name;

  public RemoteNamedObject() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
