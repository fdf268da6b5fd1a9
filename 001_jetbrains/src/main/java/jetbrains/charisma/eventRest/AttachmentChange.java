/*
 * Builds the XML form of an attachment change from a domain event. The event's target attachment
 * goes into the removed list for a REMOVE event and into the added list for an ADD event. The
 * other list wraps an empty IssueAttachment query. The member name is set by the base Change
 * constructor.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.rest.IssueAttachments;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "attachment"
)
@XmlType(
  name = "AttachmentChange"
)
public class AttachmentChange extends Change {
  @XmlElement(
    name = "removed"
  )
  private IssueAttachments removed;
  @XmlElement(
    name = "added"
  )
  private IssueAttachments added;

  public AttachmentChange() {
  }

  /**
   * The base constructor runs first to set the member name. After that, both lists are evaluated
   * from the same event.
   */
  public AttachmentChange(jetbrains.charisma.event.Event e) {
    super(e);
    this.removed = evalRemoved(e);
    this.added = evalAdded(e);
  }

  public IssueAttachments getRemoved() {
    return removed;
  }

  public IssueAttachments getAdded() {
    return added;
  }

  /**
   * Only a REMOVE event puts the target, cast to IssueAttachment, into a one-element query. Any
   * other type, ADD included, gives an empty query. So at most one of the two lists holds the
   * attachment, and both are empty for an event that is neither ADD nor REMOVE.
   */
  private IssueAttachments evalRemoved(jetbrains.charisma.event.Event e) {
    return new IssueAttachments((EntityOperations.equals(e.getType(), EventTypeImpl.REMOVE.get()) ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueAttachment")) : QueryOperations.empty("IssueAttachment")));
  }

  private IssueAttachments evalAdded(jetbrains.charisma.event.Event e) {
    return new IssueAttachments((EntityOperations.equals(e.getType(), EventTypeImpl.ADD.get()) ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueAttachment")) : QueryOperations.empty("IssueAttachment")));
  }
}
