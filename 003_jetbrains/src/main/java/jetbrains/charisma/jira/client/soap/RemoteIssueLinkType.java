/*
 * Adds to the inherited id and name the inward and outward labels, two plain strings that a
 * RemoteIssueLink reaches through its linkTypeId.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA issue link type with the names of its two directions.
 */
public class RemoteIssueLinkType extends RemoteNamedObject {
  private String inward;
  private String outward;

  public RemoteIssueLinkType() {
  }

  public String getInward() {
    return inward;
  }

  public void setInward(String inward) {
    this.inward = inward;
  }

  public String getOutward() {
    return outward;
  }

  public void setOutward(String outward) {
    this.outward = outward;
  }
}
