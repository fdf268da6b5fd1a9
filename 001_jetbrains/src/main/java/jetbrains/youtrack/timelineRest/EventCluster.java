/*
 * JAXB view of one group of events. The constructor turns each SingleEvent into an AtomicChange,
 * in input order. It takes the issue summary, issue id and author from the first event only. The
 * events iterable is walked once for the changes and again for each header value, so it must yield
 * the same sequence on repeated iteration.
 */
package jetbrains.youtrack.timelineRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.SingleEvent;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartadmin.rest.UserBean;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "cluster")
@XmlType(name = "EventCluster")
public class EventCluster {
  public EventCluster() {
  }

  public EventCluster(Iterable<SingleEvent> events) {
    // Changes keep the order in which the events arrive.
    changes = ListSequence.fromListWithValues(new ArrayList<AtomicChange>(), evalChanges(events));
    issueSummary = evalIssueSummary(events);
    issueId = evalIssueId(events);
    author = evalAuthor(events);
  }

  public List<AtomicChange> getChanges() {
    return changes;
  }

  public String getIssueSummary() {
    return issueSummary;
  }

  public String getIssueId() {
    return issueId;
  }

  public UserBean getAuthor() {
    return author;
  }

  /**
   * Each change is written as a changes element nested inside a changes wrapper element.
   */
  @XmlElementWrapper(name = "changes")
  @XmlElement(name = "changes")
  private List<AtomicChange> changes;

  @XmlElement(name = "issueSummary")
  private String issueSummary;

  @XmlElement(name = "issueId")
  private String issueId;

  @XmlElement(name = "author")
  private UserBean author;

  private List<AtomicChange> evalChanges(Iterable<SingleEvent> events) {
    final List<AtomicChange> result = ListSequence.fromList(new ArrayList<AtomicChange>());
    Sequence.fromIterable((events)).visitAll(new IVisitor<SingleEvent>() {
      public void visit(SingleEvent event) {
        ListSequence.fromList(result).addElement(new AtomicChange(event));
      }
    });
    return result;
  }

  private String evalIssueSummary(Iterable<SingleEvent> events) {
    // Summary and id stay null when the first event has no issue; later events are never
    // consulted.
    if (!EntityOperations.equals(EventMethods.getIssue(((Event) Sequence.fromIterable((events)).first())), null)) {
      return (String) PrimitiveAssociationSemantics.get(EventMethods.getIssue(((Event) Sequence.fromIterable((events)).first())), "summary", String.class, null);
    }
    return null;
  }

  private String evalIssueId(Iterable<SingleEvent> events) {
    if (!EntityOperations.equals(EventMethods.getIssue(((Event) Sequence.fromIterable((events)).first())), null)) {
      // The id comes from IssueImpl for the first event's issue, which is fetched again for each
      // call here.
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(EventMethods.getIssue(((Event) Sequence.fromIterable((events)).first())), "Issue")).getId(EventMethods.getIssue(((Event) Sequence.fromIterable((events)).first())));
    }
    return null;
  }

  private UserBean evalAuthor(Iterable<SingleEvent> events) {
    // The author comes from the first event only, wrapped in a UserBean as returned by getAuthor.
    return new UserBean(((SingleEvent) Sequence.fromIterable((events)).first()).getAuthor());
  }
}
