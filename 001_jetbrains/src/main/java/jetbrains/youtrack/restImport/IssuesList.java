/*
 * Maps issue entities to JAXB beans. The list constructor turns each entity into an ExportedIssue,
 * which reads the issue's id, its fields from ExportUtil and its comments as CommentBeans. The
 * no-argument constructors let JAXB build the beans when reading XML.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Exported issues with all their fields, in the format the issue import reads.
 */
@XmlRootElement(name = "issues")
public class IssuesList {
  /**
   * Annotated on the field, so each ExportedIssue becomes a repeated issue element.
   */
  @XmlElement(name = "issue")
  private List<ExportedIssue> issue;

  public IssuesList() {
  }

  public IssuesList(Iterable<Entity> issues) {
    // The whole iterable is read into an ArrayList at construction, so the entities are read here
    // and not when marshalled.
    this.issue = ListSequence.fromListWithValues(new ArrayList<ExportedIssue>(), Sequence.fromIterable(issues).select(new ISelector<Entity, ExportedIssue>() {
      public ExportedIssue select(Entity it) {
        return new ExportedIssue(it);
      }
    }));
  }

  public List<ExportedIssue> getIssue() {
    return issue;
  }

  /**
   * One issue as an import takes it: its id, the fields ExportUtil lists and its comments.
   */
  public static class ExportedIssue {
    @XmlAttribute(name = "id")
    private String id;
    @XmlElement(name = "field")
    private List<FieldBean> field;
    @XmlElement(name = "comment")
    private List<CommentBean> comment;

    public ExportedIssue() {
    }

    public ExportedIssue(Entity issue) {
      // The id is IssueImpl.getId of the entity, the same form Link uses for its source and
      // target.
      this.id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      this.field = ExportUtil.getFields(issue);
      this.comment = Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(issue, "comments")).select(new ISelector<Entity, CommentBean>() {
        public CommentBean select(Entity it) {
          return new CommentBean(it);
        }
      }).toListSequence();
    }
  }
}
