/*
 * Binds the author, text, created and updated attributes of a comment element. Through check, it
 * turns the author login into a user entity for the import.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.IssueCommentStub;
import jetbrains.charisma.persistent.UserImpl;

@XmlRootElement(name = "comment")
public class CommentBean implements IssueCommentStub {

  @XmlAttribute(name = "author")
  private String authorLogin;
  private Entity author;
  @XmlAttribute
  private String text;
  @XmlAttribute
  private Long created;
  @XmlAttribute
  private Long updated;

  public Entity getAuthor() {
    return author;
  }

  public String getText() {
    return text;
  }

  public Long getCreated() {
    return created;
  }

  public Long getUpdated() {
    return updated;
  }

  public IssueCommentStub check(ItemReport itemReport) {
    // The author is looked up again on every check call. When no user matches, the login is
    // reported as an unknown comment.author value, but this bean is still returned, so callers
    // must consult the report.
    author = UserImpl.findUser(authorLogin);
    if (EntityOperations.equals(author, null)) {
      itemReport.unknownValue("comment.author", authorLogin);
    }
    return this;
  }
}
