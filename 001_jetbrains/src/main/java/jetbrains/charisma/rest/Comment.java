/*
 * Turns a stored comment entity into an XML-bound object. Its scalar values become attributes of a
 * <comment> element, and its replies become nested <comment> elements inside a <replies> wrapper.
 * The entity constructor fills every field through its own eval helper, reading properties and
 * one-to-one links of the entity. The two flags only affect the text and are passed unchanged to
 * each reply, so a whole reply tree is converted in one call. The no-argument constructor leaves
 * all fields unset for JAXB unmarshalling.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

@XmlRootElement(name = "comment")
@XmlType(name = "Comment")
public class Comment {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "author")
  private String author;
  @XmlAttribute(name = "authorFullName")
  private String authorFullName;
  @XmlAttribute(name = "issueId")
  private String issueId;
  @XmlAttribute(name = "parentId")
  private String parentId;
  @XmlAttribute(name = "deleted")
  private boolean deleted;
  @XmlAttribute(name = "jiraId")
  private String jiraId;
  @XmlAttribute(name = "text")
  private String text;
  @XmlAttribute(name = "shownForIssueAuthor")
  private boolean shownForIssueAuthor;
  @XmlAttribute(name = "created")
  private Long created;
  @XmlAttribute(name = "updated")
  private Long updated;
  @XmlAttribute(name = "permittedGroup")
  private String permittedGroup;
  @XmlElementWrapper(name = "replies")
  @XmlElement(name = "comment")
  private List<Comment> comment;


  /**
   * Used by JAXB when reading XML; every field stays at its Java default.
   */
  public Comment() {
  }

  /**
   * Each reply is converted by calling this constructor recursively, so the work grows with the
   * size of the reply tree.
   */
  public Comment(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    id = evalId(comment, wikifyDescription, useGlobalLinks);
    author = evalAuthor(comment, wikifyDescription, useGlobalLinks);
    authorFullName = evalAuthorFullName(comment, wikifyDescription, useGlobalLinks);
    issueId = evalIssueId(comment, wikifyDescription, useGlobalLinks);
    parentId = evalParentId(comment, wikifyDescription, useGlobalLinks);
    deleted = evalDeleted(comment, wikifyDescription, useGlobalLinks);
    jiraId = evalJiraId(comment, wikifyDescription, useGlobalLinks);
    text = evalText(comment, wikifyDescription, useGlobalLinks);
    shownForIssueAuthor = evalShownForIssueAuthor(comment, wikifyDescription, useGlobalLinks);
    created = evalCreated(comment, wikifyDescription, useGlobalLinks);
    updated = evalUpdated(comment, wikifyDescription, useGlobalLinks);
    // Holds the name of the linked permitted group, read inline rather than through an eval helper
    // like the other fields.
    permittedGroup = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "permittedGroup"), "name", String.class, null);
    // Copies the converted replies into a new ArrayList owned by this object.
    this.comment = ListSequence.<Comment>fromListWithValues(new ArrayList<Comment>(), evalComment(comment, wikifyDescription, useGlobalLinks));
  }

  public String getId() {
    return id;
  }

  public String getAuthor() {
    return author;
  }

  public String getAuthorFullName() {
    return authorFullName;
  }

  public String getIssueId() {
    return issueId;
  }

  public String getParentId() {
    return parentId;
  }

  public boolean getDeleted() {
    return deleted;
  }

  public String getJiraId() {
    return jiraId;
  }

  public String getText() {
    return text;
  }

  public boolean getShownForIssueAuthor() {
    return shownForIssueAuthor;
  }

  public Long getCreated() {
    return created;
  }

  public Long getUpdated() {
    return updated;
  }

  public String getPermittedGroup() {
    return permittedGroup;
  }

  public List<Comment> getComment() {
    return comment;
  }

  private String evalId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Uses the entity store's own id in string form, not the jiraId property.
    return comment.getId().toString();
  }

  private String evalAuthor(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Passes "<no user>" as the fallback for the author's login, whereas evalAuthorFullName passes
    // null.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>");
  }

  private String evalAuthorFullName(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "fullName", String.class, null);
  }

  private String evalIssueId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Resolves the linked issue and asks the Issue persistent class for its id; the issue link is
    // looked up twice.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "issue"), "Issue")).getId(AssociationSemantics.getToOne(comment, "issue"));
  }

  private String evalParentId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Returns the parent comment's jiraId rather than its entity id. A parent without a jiraId
    // yields null, and so does a comment with no parent link.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(comment, "comment"), null)) ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "comment"), "jiraId", String.class, null) : null;
  }

  private boolean evalDeleted(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // A missing deleted flag reads as false, the same default used for shownForIssueAuthor.
    return PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, Boolean.valueOf(false)).booleanValue();
  }

  private String evalJiraId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return PrimitiveAssociationSemantics.get(comment, "jiraId", String.class, null);
  }

  private String evalText(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // With wikifyDescription, the raw text blob is rendered as wiki markup. Issue links resolve
    // against the comment's issue, useGlobalLinks chooses their form, and the issue's attribute
    // filter is applied. The output is indented and ends with a newline. Without the flag, the
    // blob is returned unchanged.
    if (wikifyDescription) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"))).setIssueLinkissue(AssociationSemantics.getToOne(comment, "issue")).setIssueLinkuseGlobalLinks(useGlobalLinks).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(AssociationSemantics.getToOne(comment, "issue"))).processSafe(builderContext));
          builderContext.appendNewLine();
        }
      }, false);
    } else {
      return PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    }
  }

  private boolean evalShownForIssueAuthor(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return PrimitiveAssociationSemantics.get(comment, "shownForIssueAuthor", Boolean.class, Boolean.valueOf(false)).booleanValue();
  }

  private Long evalCreated(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Read with no declared type and then cast, so a stored value of any type other than Long
    // fails the cast; evalUpdated behaves the same.
    return (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
  }

  private Long evalUpdated(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return (Long) PrimitiveAssociationSemantics.get(comment, "updated", null);
  }

  private List<Comment> evalComment(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Each entity in the replies link becomes a new Comment built with the same flags, so the
    // nesting depth follows the stored reply chain.
    return ListSequence.<Comment>fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(AssociationSemantics.getToMany(comment, "replies")).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it, wikifyDescription, useGlobalLinks);
      }
    }));
  }
}
