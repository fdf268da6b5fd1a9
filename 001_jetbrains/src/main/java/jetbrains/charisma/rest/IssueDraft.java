/*
 * Holds an issue entity as an XML "draft". The entity constructor copies the id, project,
 * permitted group, summary, description and update time. It also copies every custom field of the
 * project, the attachments, the current user's tags and the accessible non-draft links. Project
 * and permitted group are held as entities and are written through ProjectRef and UserGroupRef
 * properties. On unmarshalling, the setters turn those refs back into entities, the project by id
 * and the group by name.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartadmin.rest.ProjectRef;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;

@XmlRootElement(
  name = "draft"
)
public class IssueDraft {
  @XmlElement(name = "entityId")
  private String entityId;
  /**
   * title, project and permittedGroup have no field annotation. They reach XML only through the
   * annotated getters getTitle, getProjectRef and getPermittedGroupRef.
   */
  private String title;
  private Entity project;
  private Entity permittedGroup;
  @XmlElement
  private String summary;
  @XmlElement
  private String description;
  @XmlElement
  private Long updated;
  @XmlElement(name = "field")
  @XmlElementWrapper(name = "fields")
  private ArrayList<IssueFieldValue> fieldValues = new ArrayList<IssueFieldValue>();
  @XmlElement
  private IssueAttachments attachments;
  @XmlElementWrapper(name = "tags")
  @XmlElement(name = "tag")
  private ArrayList<IssueTag> tags;
  @XmlElement(name = "link")
  @XmlElementWrapper(name = "links")
  private ArrayList<LinkFieldValue> links;

  public IssueDraft() {
  }

  public IssueDraft(Entity issue) {
    this.entityId = issue.getId().toString();
    this.project = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue);
    this.permittedGroup = AssociationSemantics.getToOne(issue, "permittedGroup");
    this.summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    this.description = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
    this.updated = (Long) PrimitiveAssociationSemantics.get(issue, "updated", null);

    // Fields are taken from the issue's project, not from the issue. Each project field yields one
    // IssueFieldValue for this issue.
    for (Entity field : Sequence.fromIterable(AssociationSemantics.getToMany(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue), "fields"))) {
      fieldValues.add(new IssueFieldValue(issue, field));
    }

    // An empty or null summary falls back to "Draft". For example, summary "" gives title "Draft",
    // while summary "Crash" gives "Crash".
    this.title = isEmpty_s7nnlg_a0a0h0b((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)) ? "Draft" : (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    this.attachments = new IssueAttachments(AssociationSemantics.getToMany(issue, "attachments"));

    tags = new ArrayList<IssueTag>();
    // Tags are read for the current resident user, so rendering the same issue for two users can
    // list different tags.
    for (Entity tag : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(CurrentUserResidence.getResident(), issue))) {
      tags.add(new IssueTag(tag));
    }

    links = new ArrayList<LinkFieldValue>();
    // Only links that IssueLinkPrototypeUtil reports as accessible and non-draft are included,
    // each wrapped as a LinkFieldValue.
    for (LinkImpl link : Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue))) {
      links.add(new LinkFieldValue(link));
    }
  }

  public long getUpdated() {
    return updated;
  }

  public Entity getProject() {
    return project;
  }

  public IssueAttachments getAttachments() {
    return attachments;
  }

  @XmlElement(name = "project")
  public ProjectRef getProjectRef() {
    // The project is written as its short name and url.
    return new ProjectRef(project);
  }

  /**
   * A null ref leaves the current project unchanged, unlike setPermittedGroupRef, which clears the
   * group on null.
   */
  public void setProjectRef(ProjectRef ref) {
    if (ref != null) {
      project = ProjectImpl.findProject(ref.getId());
    }
  }

  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  @XmlElement(name = "permittedGroup")
  public UserGroupRef getPermittedGroupRef() {
    // When there is no permitted group, the element is omitted rather than written as an empty
    // ref.
    return EntityOperations.equals(permittedGroup, null) ? null : new UserGroupRef(permittedGroup);
  }

  /**
   * Null clears the group. A name that matches no group throws LogicException("Bad name"), so an
   * unknown group is rejected instead of being stored as null.
   */
  public void setPermittedGroupRef(UserGroupRef ref) {
    if (ref == null) {
      permittedGroup = null;
    } else {
      permittedGroup = UserGroupImpl.findUserGroup(ref.getName());
      if (EntityOperations.equals(permittedGroup, null)) {
        throw new LogicException("Bad name");
      }
    }
  }

  public String getSummary() {
    return summary;
  }

  public String getDescription() {
    return description;
  }

  public ArrayList<IssueFieldValue> getFieldValues() {
    return fieldValues;
  }

  public String getEntityId() {
    return entityId;
  }

  @XmlElement(name = "title")
  public String getTitle() {
    return title;
  }

  public List<IssueTag> getTags() {
    return tags;
  }

  public List<LinkFieldValue> getLinks() {
    return links;
  }

  /**
   * Null-or-empty test used by the constructor's title fallback.
   */
  public static boolean isEmpty_s7nnlg_a0a0h0b(String str) {
    return str == null || str.length() == 0;
  }
}
