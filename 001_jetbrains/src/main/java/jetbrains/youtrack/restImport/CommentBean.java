/*
 * Carries one issue comment in both directions. JAXB fills the author login, text and timestamps
 * from XML attributes on import, and the Entity constructor copies them from a stored comment for
 * export. On import, check must run before getAuthor is useful, because only check resolves the
 * login to a user entity and records an unknown author, empty text or a missing creation time in
 * the caller's ItemReport.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.IssueCommentStub;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTimeFieldType;

@XmlRootElement(name = "comment")
public class CommentBean implements IssueCommentStub {
  @XmlAttribute(name = "author")
  private String authorLogin;
  /**
   * Not bound to XML; it is set from the stored comment or by check.
   */
  private Entity author;
  @XmlAttribute
  private String text;
  @XmlAttribute
  private Long created;
  @XmlAttribute
  private Long updated;

  public CommentBean() {
  }

  public CommentBean(final Entity comment) {
    this.author = AssociationSemantics.<Entity>getToOne(comment, "author");
    // The stored author's login is read with the placeholder string passed as the lookup's
    // fallback value.
    this.authorLogin = ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(comment, "author"), "login", String.class, "<no user>"));
    this.text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    this.created = ((Long) PrimitiveAssociationSemantics.get(comment, "created", null));
    this.updated = ((Long) PrimitiveAssociationSemantics.get(comment, "updated", null));
  }

  public Entity getAuthor() {
    return this.author;
  }

  public String getText() {
    return this.text;
  }

  public Long getCreated() {
    return this.created;
  }

  public Long getUpdated() {
    return this.updated;
  }

  /**
   * updated is not validated here. The bean returns itself so it can be used directly as the
   * comment stub.
   */
  public IssueCommentStub check(ItemReport itemReport) {
    this.author = UserImpl.findUser(this.authorLogin);
    if (EntityOperations.equals(this.author, null)) {
      itemReport.unknownValue("comment.author", this.authorLogin);
    }
    if (isEmpty(this.text)) {
      itemReport.requireField("comment.text");
    }
    if (DateTimeOperations.compare(this.created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("comment.created");
    }

    return this;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
