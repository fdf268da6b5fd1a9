/*
 * Builds the XML "changes" document for one issue: an Issue view of the issue plus one IssueChange
 * per visible renderable merged event, in the order EventMethods yields them. The no-argument
 * constructor leaves both fields null for JAXB.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "changes"
)
@XmlType(
  name = "IssueChanges"
)
public class IssueChanges {
  @XmlElement(name = "issue")
  private Issue issue;
  @XmlElement(name = "change")
  private List<IssueChange> change;


  public IssueChanges() {
  }

  /**
   * Both fields are filled eagerly here, so the event history is read once at construction and the
   * lists do not track later edits to the entity.
   */
  public IssueChanges(final Entity issue) {
    this.issue = evalIssue(issue);
    this.change = ListSequence.<IssueChange>fromListWithValues(new ArrayList<IssueChange>(), evalChange(issue));
  }

  public Issue getIssue() {
    return issue;
  }

  public List<IssueChange> getChange() {
    return change;
  }

  private Issue evalIssue(Entity issue) {
    // The predicate returns true for every name, so no field of the issue is filtered out.
    return new Issue(issue, false, false, new _FunctionTypes._return_P1_E0<Boolean, String>() {
      @Override
      public Boolean invoke(String it) {
        return true;
      }
    });
  }

  private List<IssueChange> evalChange(Entity issue) {
    List<IssueChange> result = ListSequence.fromList(new ArrayList<IssueChange>());
    // Each merged event becomes exactly one IssueChange. An issue with no visible events gives an
    // empty list, not null.
    for (MergedEvents mergedEvents : Sequence.fromIterable(EventMethods.getVisibleRenderableMergedEvents(issue))) {
      ListSequence.fromList(result).addElement(new IssueChange(mergedEvents));
    }
    return result;
  }
}
