/*
 * Wraps a list of issue snapshots as an <issues> root element, with one repeated <issue> child per
 * entry and no wrapper between them.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "issues")
@XmlType(name = "issues", propOrder = "issue")
@XmlSeeAlso({})
public class IssueOldList {
  @XmlElements({@XmlElement(name = "issue")})
  private List<IssueOld> issue;

  public IssueOldList() {
  }

  // The given list is stored as is, not copied, so later changes to it show up in the output.
  public IssueOldList(final List<IssueOld> issues) {
    this.issue = evalIssue(issues);
  }

  /**
   * One <issue> per issue, in the order given.
   */
  public IssueOldList(final Iterable<Entity> issues) {
    // Builds every snapshot eagerly: each IssueOld reads its entity while this constructor runs,
    // in the iterable's order.
    this.issue = ListSequence.fromListWithValues(new ArrayList<IssueOld>(), Sequence.<Entity>fromIterable(issues).select(new ISelector<Entity, IssueOld>() {
      public IssueOld select(Entity it) {
        return new IssueOld(it);
      }
    }));
  }

  private static List<IssueOld> evalIssue(final List<IssueOld> issues) {
    return issues;
  }
}
