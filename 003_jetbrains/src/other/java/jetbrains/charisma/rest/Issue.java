/*
 * Flattens an issue entity into an "issue" XML element. The id and jiraId are attributes, each
 * built-in property is a named FieldBean or FieldListBean, and each accessible custom field
 * becomes a Field. The constructor reads everything inside one transient session. The Field
 * objects built in evalField find that session already open, so they leave committing to this
 * constructor. The eval helpers read referenced entities and turn them into strings, and most of
 * them return null when the reference is empty.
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
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.FieldBean;
import jetbrains.mps.webr.rpc.rest.runtime.FieldListBean;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

/**
 * propOrder fixes the output order. Because most members are written under the same element name
 * "field", each bean carries its own name to tell the elements apart.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "issue", propOrder = {"jiraId", "id", "priority", "type", "state", "subsystem", "affectsVersion", "fixedVersion", "projectShortName", "assigneeName", "reporterName", "links", "attachments", "fixedInBuild", "permittedGroup", "field", "numberInProject", "summary", "description", "created", "updated", "historyUpdated", "resolved", "votes"})
@XmlSeeAlso({IssueLink.class, FileUrl.class})
public class Issue {

  @XmlElement(name = "field")
  private FieldBean numberInProject;
  @XmlElement(name = "field")
  private FieldBean summary;
  @XmlElement(name = "field")
  private FieldBean description;
  @XmlElement(name = "field")
  private FieldBean created;
  @XmlElement(name = "field")
  private FieldBean updated;
  @XmlElement(name = "field")
  private FieldBean historyUpdated;
  @XmlElement(name = "field")
  private FieldBean resolved;
  @XmlAttribute
  private String jiraId;
  @XmlElement(name = "field")
  private FieldBean votes;
  @XmlElement(name = "field")
  private FieldBean priority;
  @XmlElement(name = "field")
  private FieldBean type;
  @XmlElement(name = "field")
  private FieldBean state;
  @XmlElement(name = "field")
  private FieldBean subsystem;
  @XmlElement(name = "field")
  private FieldBean affectsVersion;
  @XmlAttribute
  private String id;
  @XmlElement(name = "field")
  private FieldBean fixedVersion;
  @XmlElement(name = "field")
  private FieldBean projectShortName;
  @XmlElement(name = "field")
  private FieldBean assigneeName;
  @XmlElement(name = "field")
  private FieldBean reporterName;
  @XmlElement(name = "field")
  private FieldListBean links;
  @XmlElement(name = "field")
  private FieldListBean attachments;
  @XmlElement(name = "field")
  private FieldBean fixedInBuild;
  @XmlElement(name = "field")
  private FieldBean permittedGroup;
  // Custom fields, each written as one "field" element after the built-in ones.
  @XmlElements(
    @XmlElement(name = "field")
  )
  private List<Field> field;

  public Issue() {
  }

  public Issue(final Entity issue) {
    // Remembers whether a session was already open, so that only an Issue that opened the session
    // finishes it.
    boolean $isNew = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("Issue_0");
    try {
      final Entity entity = issue;
      // Plain properties are read directly, with null as the default, so a missing value gives a
      // bean holding null.
      this.numberInProject = new FieldBean("numberInProject", (Long) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null));
      this.summary = new FieldBean("summary", (String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null));
      // The description is read from a blob property and converted to a string.
      this.description = new FieldBean("description", PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
      // Timestamps are read without a type argument and cast to Long.
      this.created = new FieldBean("created", (Long) PrimitiveAssociationSemantics.get(entity, "created", null));
      this.updated = new FieldBean("updated", (Long) PrimitiveAssociationSemantics.get(entity, "updated", null));
      this.historyUpdated = new FieldBean("historyUpdated", (Long) PrimitiveAssociationSemantics.get(entity, "historyUpdated", null));
      this.resolved = new FieldBean("resolved", (Long) PrimitiveAssociationSemantics.get(entity, "resolved", null));
      this.jiraId = (String) PrimitiveAssociationSemantics.get(entity, "jiraId", String.class, null);
      this.votes = new FieldBean("votes", (Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null));
      // Each value derived from a reference is passed through RestUtil.toString before it is
      // wrapped.
      this.priority = new FieldBean("priority", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalPriority(issue)));
      this.type = new FieldBean("type", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalType(issue)));
      this.state = new FieldBean("state", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalState(issue)));
      this.subsystem = new FieldBean("subsystem", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalSubsystem(issue)));
      this.affectsVersion = new FieldBean("affectsVersion", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalAffectsVersion(issue)));
      this.id = evalId(issue);
      this.fixedVersion = new FieldBean("fixedVersion", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalFixedVersion(issue)));
      this.projectShortName = new FieldBean("projectShortName", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalProjectShortName(issue)));
      this.assigneeName = new FieldBean("assigneeName", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalAssigneeName(issue)));
      this.reporterName = new FieldBean("reporterName", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalReporterName(issue)));
      // Links and attachments become list beans holding IssueLink and FileUrl objects, not
      // strings.
      this.links = new FieldListBean("links", evalLinks(issue));
      this.attachments = new FieldListBean("attachments", evalAttachments(issue));
      this.fixedInBuild = new FieldBean("fixedInBuild", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalFixedInBuild(issue)));
      this.permittedGroup = new FieldBean("permittedGroup", jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalPermittedGroup(issue)));
      // Custom fields are evaluated last, still inside this session.
      this.field = evalField(issue);
    } catch (Throwable $t) {
      if ($isNew) {
        // Aborts only a session that this constructor opened.
        TransientStoreUtil.abort($t, $session);
      }
      if ($t instanceof RuntimeException) {
        throw ((RuntimeException) $t);
      }
      // Checked throwables are wrapped so that callers see only unchecked exceptions.
      throw new RuntimeException($t);
    } finally {
      if ($isNew) {
        // Commits only when no session existed before this constructor ran.
        TransientStoreUtil.commit($session);
      }
    }
  }

  private static String evalPriority(final Entity issue) {
    // Returns the numeric "priority" of the linked priority entity as text, for example 3 becomes
    // "3". It gives "-1" when that property has no value, and null when the issue has no priority.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "priority"), null)) ? (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "priority"), "priority", Integer.class, -1) + "" : null;
  }

  private static String evalType(final Entity issue) {
    // Returns the type's name, or null when the issue has no type.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "type"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "type"), "name", String.class, null) : null;
  }

  private static String evalState(final Entity issue) {
    // Returns the state's name, or null when the issue has no state.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "state"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "state"), "name", String.class, null) : null;
  }

  private static String evalSubsystem(final Entity issue) {
    // Returns "<no subsystem>" when a subsystem is linked but has no name, and null when none is
    // linked.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "subsystem"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "subsystem"), "name", String.class, "<no subsystem>") : null;
  }

  private static String evalAffectsVersion(final Entity issue) {
    // Joins the names of the affected versions with commas, for example versions "1.0" and "2.0"
    // give "1.0,2.0"; an unnamed version appears as "<no version>".
    String version = IterableUtils.join(Sequence.fromIterable(new StaticTypedIterableDecorator<Entity>("Version", AssociationSemantics.getToMany(issue, "affectsVersions"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>");
      }
    }), ",");
    // An empty join becomes null, whereas evalFixedVersion returns its join unchanged.
    return StringUtils.isEmpty(version) ? null : version;
  }

  private static String evalId(final Entity issue) {
    // The displayed id is computed by IssueImpl.getId, not read from a stored property.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  private static String evalFixedVersion(final Entity issue) {
    // Same comma join as evalAffectsVersion, applied to the "fixVersions" association.
    return IterableUtils.join(Sequence.fromIterable(new StaticTypedIterableDecorator<Entity>("Version", AssociationSemantics.getToMany(issue, "fixVersions"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>");
      }
    }), ",");
  }

  private static String evalProjectShortName(final Entity issue) {
    // The project's "shortName", read with no null check on the project reference.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null);
  }

  private static String evalAssigneeName(final Entity issue) {
    // Returns the assignee's login, "<no user>" when the login has no value, or null when no one
    // is assigned.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "assignee"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "assignee"), "login", String.class, "<no user>") : null;
  }

  private static String evalReporterName(final Entity issue) {
    // Returns the reporter's login, with no null check on the reference and "<no user>" as the
    // default.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>");
  }

  private static List<IssueLink> evalLinks(final Entity issue) {
    // Each entity in "issueLinks2" is typed as IssueLink and wrapped in an IssueLink bean, keeping
    // the association's order.
    return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(new StaticTypedIterableDecorator<Entity>("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, IssueLink>() {
      public IssueLink select(Entity it) {
        return new IssueLink(it);
      }
    }));
  }

  private static List<FileUrl> evalAttachments(final Entity issue) {
    // Attachments are first passed through IssueAttachmentImpl.applyPermissions. Each remaining
    // attachment then becomes a FileUrl holding its persistent file URL and its "name".
    return ListSequence.fromListWithValues(new ArrayList<FileUrl>(), Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, FileUrl>() {
      public FileUrl select(Entity it) {
        return new FileUrl(UrlUtil.getPersistentFileUrl(it, null, null, false), (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
      }
    }));
  }

  private static String evalFixedInBuild(final Entity issue) {
    // Returns "Next build" when the fixed-in build has no name.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "fixedInBuild"), "name", String.class, "Next build");
  }

  private static String evalPermittedGroup(final Entity issue) {
    // Returns "All Users" when a linked group has no name, and null when no group is linked.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, "All Users") : null;
  }

  private static List<Field> evalField(final Entity issue) {
    // Only the custom fields that getAccessibleCustomFields returns are listed, each built as a
    // Field inside this session.
    return ListSequence.fromListWithValues(new ArrayList<Field>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).select(new ISelector<Entity, Field>() {
      public Field select(Entity it) {
        return new Field(issue, it);
      }
    }));
  }
}
