package jetbrains.charisma.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Root <issues> element. Each list item is written as a nested <issue>.
 */
@XmlRootElement(name = "issues")
@XmlType(name = "issues", propOrder = "issue")
@XmlSeeAlso({})
public class IssueOldList {
  @XmlElements({@XmlElement(name = "issue")})
  private List<IssueOld> issue;

  public IssueOldList() {
  }

  public IssueOldList(final List<IssueOld> issues) {
    this.issue = evalIssue(issues);
  }

  // Returns the caller's list itself, not a copy. Later changes to that list show in the output.
  private static List<IssueOld> evalIssue(final List<IssueOld> issues) {
    return issues;
  }
}
