/*
 * Maps an issue comment entity and its whole tree of replies to a JAXB comment element. Scalar
 * values become attributes, and replies nest as comment elements inside a replies wrapper. The
 * entity constructor reads every value inside a transient session and builds each reply by
 * constructing another Comment, so one call converts a whole thread depth first. The session is
 * committed there, or aborted on failure, only when no session was current at entry.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "comment")
@XmlType(name = "comment", propOrder = {"updated",
  "created",
  "shownForIssueAuthor",
  "text",
  "jiraId",
  "deleted",
  "parentId",
  "issueId",
  "author",
  "replies",
})
@XmlSeeAlso(value = {

})
public class Comment {
  @XmlAttribute
  private boolean deleted;
  @XmlAttribute
  private String jiraId;
  @XmlAttribute
  private String text;
  @XmlAttribute
  private boolean shownForIssueAuthor;
  // Raw property values, null when the entity lacks them; they are not converted to dates.
  @XmlAttribute
  private Long created;
  @XmlAttribute
  private Long updated;
  @XmlAttribute
  private String author;
  @XmlAttribute
  private String issueId;
  // Holds the parent comment's jiraId rather than the parent's entity id, and is null for a
  // top-level comment.
  @XmlAttribute
  private String parentId;
  @XmlElementWrapper(name = "replies")
  @XmlElements(value = @XmlElement(name = "comment"))
  private List<Comment> replies;

  // JAXB needs this constructor to unmarshal, and it leaves every field at its default.
  public Comment() {
  }

  public Comment(Entity __comment) {
    boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tss = DnqUtils.beginTransientSession("Comment_0");
    try {
      Entity __commentEntity = __comment;
      // Both boolean flags default to false, so a missing property reads as false and the cast
      // value can be unboxed.
      this.deleted = (Boolean)PrimitiveAssociationSemantics.get(__commentEntity, "deleted", Boolean.class, false);
      this.jiraId = PrimitiveAssociationSemantics.get(__commentEntity, "jiraId", String.class, null);
      // The text is read as a blob converted to a string, not as an ordinary property.
      this.text = PrimitiveAssociationSemantics.getBlobAsString(__commentEntity, "text");
      this.shownForIssueAuthor = (Boolean)PrimitiveAssociationSemantics.get(__commentEntity, "shownForIssueAuthor", Boolean.class, false);
      this.created = (Long)PrimitiveAssociationSemantics.get(__commentEntity, "created", null);
      this.updated = (Long)PrimitiveAssociationSemantics.get(__commentEntity, "updated", null);
      this.author = evalAuthor(__comment);
      this.issueId = evalIssueId(__comment);
      this.parentId = evalParentId(__comment);
      // Replies are built last; each one runs this constructor again while this session is
      // current, so the inner calls leave commit and abort to the outermost one.
      this.replies = evalReplies(__comment);
    } catch (Throwable e) { // rollback and rethrow
      if (newTransientSession) {
        TransientStoreUtil.abort(e, tss);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      // Checked throwables and errors are wrapped so that the constructor still throws only
      // unchecked exceptions.
      throw new RuntimeException(e);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(tss);
      }
    }
  }

  private static String evalAuthor(Entity __comment) {
    // Reads the login of the entity linked as author, with "<no user>" as the default value.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__comment, "author"), "login", String.class, "<no user>");
  }

  private static String evalIssueId(Entity __comment) {
    // The issue link is followed twice: once to select the IssueImpl instance and once as the
    // argument to getId.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__comment, "issue"), "Issue")).getId(AssociationSemantics.getToOne(__comment, "issue"));
  }

  private static String evalParentId(Entity __comment) {
    // The parent is the to-one link named comment; when that link is empty, the result is null and
    // no jiraId is read.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(__comment, "comment"), null)) ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__comment, "comment"), "jiraId", String.class, null) : null;
  }

  @SuppressWarnings(value = "unchecked")
  private static List<Comment> evalReplies(Entity __comment) {
    // Each entity in replies becomes a new Comment, so the recursion is as deep as the reply
    // nesting; a comment without replies gets an empty list.
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(__comment, "replies"))).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it);
      }
    }));
  }
}
