/*
 * Turns one MergedEvents batch into a JAXB "change" element. evalField records who changed the
 * issue and when, then adds one field per visible event that its category can express. evalComment
 * picks the visible events that set comment text with no previous value and wraps their comment
 * entities. Both lists are built once in the constructor.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.CommentTextCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "change")
@XmlType(name = "IssueChange")
public class IssueChange {
  @XmlElement(name = "field")
  private List<IssueField> field;
  @XmlElement(name = "comment")
  private List<Comment> comment;

  public IssueChange() {
    // An empty constructor is required by Jax-B
  }

  public IssueChange(final MergedEvents mergedEvent) {
    this.field = ListSequence.fromListWithValues(new ArrayList<IssueField>(), evalField(mergedEvent));
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), evalComment(mergedEvent));
  }

  public List<IssueField> getField() {
    return this.field;
  }

  public List<Comment> getComment() {
    return this.comment;
  }

  /**
   * The list always starts with updaterName and updated; the author's login is read with "<no
   * user>" as its default. Each visible event then asks its own category to marshal it, and a null
   * answer skips that event.
   */
  private List<IssueField> evalField(final MergedEvents mergedEvent) {
    List<IssueField> result = ListSequence.fromList(new ArrayList<IssueField>());
    ListSequence.fromList(result).addElement(new SingleField("updaterName", (String) PrimitiveAssociationSemantics.get(mergedEvent.getAuthor(), "login", String.class, "<no user>")));
    ListSequence.fromList(result).addElement(new SingleField("updated", String.valueOf(mergedEvent.getUpdated())));

    for (Event proxyEvent : Sequence.fromIterable(mergedEvent.getVisibleEvents())) {
      IssueField change = proxyEvent.getCategory().marshallCompat(proxyEvent);
      if (change != null) {
        ListSequence.fromList(result).addElement(change);
      }
    }

    return result;
  }

  private List<Comment> evalComment(final MergedEvents mergedEvent) {
    // The category is compared by reference in the filter below, so it must be the same instance
    // the events carry.
    final EventCategory commentTextCategory = (CommentTextCategory) ServiceLocator.getBean("commentTextCategory");
    Iterable<Entity> comments = Sequence.fromIterable(mergedEvent.getVisibleEvents(new _FunctionTypes._return_P1_E0<Boolean, Event>() {

      @Override
      public Boolean invoke(final Event it) {
        // An old value of null selects comment text that had no previous value. Events that
        // replaced earlier comment text are left out.
        return it.getCategory() == commentTextCategory && it.getOldPropertyValue() == null;
      }
    })).select(new ISelector<Event, Entity>() {

      @Override
      public Entity select(final Event it) {
        return (Entity) DnqUtils.cast(it.getTarget(), "IssueComment");
      }
    });
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(comments).select(new ISelector<Entity, Comment>() {

      public Comment select(Entity it) {
        // Both flags are false; they sit in the positions where Issue passes wikifyDescription and
        // useGlobalLinks.
        return new Comment(it, false, false);
      }
    }));
  }
}
