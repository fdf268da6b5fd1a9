/*
 * Identifies a link purely by three id strings, for source issue, destination issue and link type,
 * with no issue or type objects attached.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a link between two JIRA issues, given by the issue ids and the link type id.
 */
public class RemoteIssueLink {
  private String sourceId;
  private String destinationId;
  /**
   * Matches RemoteIssueLinkType.getId(), which gives the inward and outward names.
   */
  private String linkTypeId;

  public RemoteIssueLink() {
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getDestinationId() {
    return destinationId;
  }

  public void setDestinationId(String destinationId) {
    this.destinationId = destinationId;
  }

  public String getLinkTypeId() {
    return linkTypeId;
  }

  public void setLinkTypeId(String linkTypeId) {
    this.linkTypeId = linkTypeId;
  }
}
