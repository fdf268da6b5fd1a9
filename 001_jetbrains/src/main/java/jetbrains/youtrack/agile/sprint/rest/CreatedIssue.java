/*
 * Wraps an issue entity as a JAXB "issue" element that carries only the identifier the Issue
 * persistent class reports for it, computed once in the entity constructor.
 */
package jetbrains.youtrack.agile.sprint.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "issue")
@XmlType(name = "CreatedIssue")
public class CreatedIssue {

  @XmlElement(name = "id")
  private String id;

  public CreatedIssue() {
    // reflection
  }

  public CreatedIssue(Entity issue) {
    this.id = evalId(issue);
  }

  public String getId() {
    return this.id;
  }

  /**
   * The id comes from the Issue persistent class, not from the entity's store id.
   */
  private String evalId(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }
}
