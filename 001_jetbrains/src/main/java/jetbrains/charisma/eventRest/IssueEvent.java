/*
 * Detailed event for an issue target, adding the issue's readable id and its project's short name
 * as attributes. Both are resolved through EventMethods.getIssue on the domain event, after
 * DetailedEvent has built the change.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Event bound to an issue.
 */
@XmlRootElement(
  name = "issueEvent"
)
@XmlType(
  name = "IssueEvent"
)
public class IssueEvent extends DetailedEvent {
  @XmlAttribute(
    name = "issueId"
  )
  private String issueId;
  @XmlAttribute(
    name = "projectKey"
  )
  private String projectKey;

  public IssueEvent() {
  }

  public IssueEvent(jetbrains.charisma.event.Event e) {
    super(e);
    this.issueId = evalIssueId(e);
    this.projectKey = evalProjectKey(e);
  }

  public String getIssueId() {
    return issueId;
  }

  public String getProjectKey() {
    return projectKey;
  }

  private String evalIssueId(jetbrains.charisma.event.Event e) {
    // The issue is resolved from the event twice, once for the persistent class and once as the
    // argument, and its readable id is returned.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(EventMethods.getIssue(e), "Issue")).getId(EventMethods.getIssue(e));
  }

  private String evalProjectKey(jetbrains.charisma.event.Event e) {
    // Goes from the issue to its project and reads the project's shortName property as the key.
    return (String) PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(EventMethods.getIssue(e), "Issue")).getProject(EventMethods.getIssue(e)), "shortName", String.class, null);
  }
}
