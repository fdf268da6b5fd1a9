/*
 * Wraps a sequence of issue entities as the XML "issueCompacts" list, making one Issue view per
 * entity. The caller's predicate decides which fields each Issue includes. The views are collected
 * into a new ArrayList in the constructor, in input order.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "issueCompacts"
)
@XmlType(
  name = "IssueList"
)
public class IssueList {
  @XmlElement(name = "issue")
  private List<Issue> issue;

  public IssueList() {
  }

  /**
   * shouldIncludeField receives a field name and returns whether that field is included; the same
   * predicate is shared by every issue in the list.
   */
  public IssueList(final Iterable<Entity> issues, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    this.issue = ListSequence.<Issue>fromListWithValues(new ArrayList<Issue>(), evalIssue(issues, shouldIncludeField));
  }

  public List<Issue> getIssue() {
    return issue;
  }

  private Iterable<Issue> evalIssue(Iterable<Entity> issues, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    // Each entity maps to a new Issue with both flags fixed at false, as in IssueChanges, but with
    // the caller's predicate instead of an always-true one.
    return Sequence.fromIterable(issues).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        return new Issue(it, false, false, shouldIncludeField);
      }
    });
  }
}
