/*
 * Builds an XML-bound snapshot of one issue entity for REST output. The constructor reads plain
 * properties straight from the entity and fills every other field through a private static eval
 * helper. All reads run inside a transient store session, which the constructor opens and finishes
 * only when the calling thread has none. Most field-based values go through suppliedValues and
 * suppliedValue, which find the project's field for a named supplied-field bean and return the
 * issue's values in it. The helpers then turn those entities into names, logins or comma-joined
 * strings, and a no-argument constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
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

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

/**
 * JAXB requires a non-empty propOrder to name every mapped property, so a field added to this
 * class must also be added to this list, or the class is rejected when the JAXB context is built.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "issue", propOrder = {"votes", "jiraId", "resolved", "historyUpdated", "updated", "created", "description", "summary", "numberInProject", "commentsCount", "fixedInBuild", "permittedGroup", "reporterName", "assigneeName", "projectShortName", "fixedVersion", "id", "affectsVersion", "subsystem", "state", "type", "priority", "links", "attachments", "field"})
@XmlSeeAlso({})
public class IssueOld {
  // Primitive, so it is always written, unlike the boxed and String attributes below, which JAXB
  // leaves out when they are null.
  @XmlAttribute
  private long numberInProject;

  @XmlAttribute
  private String summary;

  @XmlAttribute
  private String description;

  // Boxed so that a missing timestamp stays null and the attribute is omitted rather than written
  // as 0; updated, historyUpdated and resolved follow the same rule.
  @XmlAttribute
  private Long created;

  @XmlAttribute
  private Long updated;

  @XmlAttribute
  private Long historyUpdated;

  @XmlAttribute
  private Long resolved;

  @XmlAttribute
  private String jiraId;

  @XmlAttribute
  private int votes;

  @XmlAttribute
  private String priority;

  @XmlAttribute
  private String type;

  @XmlAttribute
  private String state;

  @XmlAttribute
  private String subsystem;

  @XmlAttribute
  private String affectsVersion;

  @XmlAttribute
  private String id;

  @XmlAttribute
  private String fixedVersion;

  @XmlAttribute
  private String projectShortName;

  @XmlAttribute
  private String assigneeName;

  @XmlAttribute
  private String reporterName;

  // Written as one <links> element holding an <issueLink> child for each entry.
  @XmlElementWrapper(name = "links")
  @XmlElements({@XmlElement(name = "issueLink")})
  private List<IssueLink> links;

  // Written as one <attachments> element holding a <fileUrl> child per attachment that passed the
  // permission filter.
  @XmlElementWrapper(name = "attachments")
  @XmlElements({@XmlElement(name = "fileUrl")})
  private List<FileUrl> attachments;

  @XmlAttribute
  private String permittedGroup;

  @XmlAttribute
  private String fixedInBuild;

  // No wrapper element, so each entry appears as its own <field> element directly under <issue>.
  @XmlElements({@XmlElement(name = "field")})
  private List<Field> field;

  @XmlAttribute
  private long commentsCount;

  // JAXB instantiates the class reflectively through this constructor, which leaves every field at
  // its default.
  public IssueOld() {
  }

  public IssueOld(final Entity issue) {
    // Captured before beginTransientSession so the constructor knows whether it owns the session;
    // only an owned session is aborted on failure and committed in finally, and an enclosing
    // session is left to its caller.
    final boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("IssueOld_0");
    try {

      final Entity entity = issue;
      this.numberInProject = (Long) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
      this.summary = (String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null);
      this.description = (String) PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
      this.created = (Long) PrimitiveAssociationSemantics.get(entity, "created", null);
      this.updated = (Long) PrimitiveAssociationSemantics.get(entity, "updated", null);
      this.historyUpdated = (Long) PrimitiveAssociationSemantics.get(entity, "historyUpdated", null);
      this.resolved = (Long) PrimitiveAssociationSemantics.get(entity, "resolved", null);
      this.jiraId = (String) PrimitiveAssociationSemantics.get(entity, "jiraId", String.class, null);
      this.votes = (Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null);
      // Each eval helper only reads the issue and returns a value, so none depends on another's
      // result and the order of these assignments carries no meaning.
      this.priority = evalPriority(issue);
      this.type = evalType(issue);
      this.state = evalState(issue);
      this.subsystem = evalSubsystem(issue);
      this.affectsVersion = evalAffectsVersion(issue);
      this.id = evalId(issue);
      this.fixedVersion = evalFixedVersion(issue);
      this.projectShortName = evalProjectShortName(issue);
      this.assigneeName = evalAssigneeName(issue);
      this.reporterName = evalReporterName(issue);
      this.links = evalLinks(issue);
      this.attachments = evalAttachments(issue);
      this.permittedGroup = evalPermittedGroup(issue);
      this.fixedInBuild = evalFixedInBuild(issue);
      this.field = evalField(issue);
      this.commentsCount = evalCommentsCount(issue);
    } catch (Throwable t) {
      if (newTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      // Runtime exceptions propagate unchanged; checked exceptions and errors are wrapped in a
      // RuntimeException, so the constructor declares no throws clause.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }

  }

  // Null when the issue has no priority. Otherwise the priority's zero-based position in the
  // project's priority bundle as a decimal string, e.g. "3", the number REST issue creation takes.
  private static String evalPriority(final Entity issue) {
    final Entity priority = suppliedValue(issue, "issuePriority");
    // The bundle is looked up only when the issue has a priority, so an issue without one never
    // touches the project field.
    final Entity bundle = (!EntityOperations.equals(priority, null) ? AssociationSemantics.getToOne(((BaseSuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "bundle") : null);
    // The index follows the bundle's sorted order: with a sorted bundle of Show-stopper, Critical
    // and Major, an issue at Major gives indexOf 2, written as "2", so reordering the bundle
    // changes the number for the same priority.
    return ((!EntityOperations.equals(priority, null) ? Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getSorted(bundle)).toListSequence().indexOf(priority) + "" : null));
  }

  /**
   * The issue's values in its project's field of the supplied field bean; empty when the project
   * has no such field.
   */
  private static Iterable<Entity> suppliedValues(final Entity issue, String supplier) {
    Entity field = ((BaseSuppliedField) ServiceLocator.getBean(supplier)).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    // A null project field means the issue's project has no field for this supplier; an empty
    // Field query is returned instead of null so callers can iterate without a check.
    if (EntityOperations.equals(field, null)) {
      return QueryOperations.<Entity>empty("Field");
    }
    // The cast through the raw Iterable only changes the static element type to Entity for
    // callers; the values come from the field's prototype.
    return (Iterable<Entity>) (Iterable) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"));
  }

  // Single-valued fields use only the first value; the callers compare the result with null before
  // reading anything from it.
  private static Entity suppliedValue(final Entity issue, String supplier) {
    return Sequence.fromIterable(suppliedValues(issue, supplier)).first();
  }

  // Null when the issue has no type value, otherwise that value's name; evalState and
  // evalSubsystem follow the same pattern for their suppliers.
  private static String evalType(final Entity issue) {
    final Entity type = suppliedValue(issue, "issueType");
    return ((!EntityOperations.equals(type, null) ? (String) PrimitiveAssociationSemantics.get(type, "name", String.class, null) : null));
  }

  private static String evalState(final Entity issue) {
    final Entity issueState = suppliedValue(issue, "issueState");
    return ((!EntityOperations.equals(issueState, null) ? (String) PrimitiveAssociationSemantics.get(issueState, "name", String.class, null) : null));
  }

  private static String evalSubsystem(final Entity issue) {
    final Entity subsystem = suppliedValue(issue, "issueSubsystem");
    return ((!EntityOperations.equals(subsystem, null) ? (String) PrimitiveAssociationSemantics.get(subsystem, "name", String.class, "<no subsystem>") : null));
  }

  // Joins the names of all affected versions with commas, so versions 1.0 and 2.1 give "1.0,2.1";
  // an empty join result is turned into null so the attribute is omitted.
  private static String evalAffectsVersion(final Entity issue) {
    String version = IterableUtils.join(Sequence.fromIterable(suppliedValues(issue, "issueAffectedVersions")).select(new ISelector<Entity, String>() {
      public String select(Entity version) {
        return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>");
      }
    }), ",");
    return (StringUtils.isEmpty(version) ? null : version);
  }

  private static String evalId(final Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  // Same comma join as evalAffectsVersion over the fix versions, but the result is returned as is,
  // with no mapping of an empty string to null.
  private static String evalFixedVersion(final Entity issue) {
    return IterableUtils.join(Sequence.fromIterable(suppliedValues(issue, "issueFixVersions")).select(new ISelector<Entity, String>() {
      public String select(Entity version) {
        return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>");
      }
    }), ",");
  }

  // Read from the issue's project entity directly rather than through a supplied field.
  private static String evalProjectShortName(final Entity issue) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null);
  }

  // Null when the issue has no assignee value; otherwise the assignee's login, fetched through the
  // issueAssignee supplier.
  private static String evalAssigneeName(final Entity issue) {
    return ((!EntityOperations.equals(suppliedValue(issue, "issueAssignee"), null) ? (String) PrimitiveAssociationSemantics.get(suppliedValue(issue, "issueAssignee"), "login", String.class, "<no user>") : null));
  }

  // The reporter comes from the issue's direct reporter association, not from a supplied field.
  private static String evalReporterName(final Entity issue) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>");
  }

  // Only links returned by getAccessibleNonDraftLinks are included, each wrapped in an IssueLink
  // and copied into a new ArrayList for JAXB.
  private static List<IssueLink> evalLinks(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, IssueLink>() {
      public IssueLink select(LinkImpl it) {
        return new IssueLink(it);
      }
    }));
  }

  // Attachments pass through IssueAttachmentImpl.applyPermissions before mapping, so the list
  // holds only those it keeps; each becomes a FileUrl built from its persistent file URL and its
  // name.
  private static List<FileUrl> evalAttachments(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<FileUrl>(), Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, FileUrl>() {
      public FileUrl select(Entity attachment) {
        return new FileUrl(UrlUtil.getPersistentFileUrl(attachment, null, null, false), (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));
      }
    }));
  }

  // Null when the issue has no permitted group, which leaves the attribute out; otherwise the
  // group's name.
  private static String evalPermittedGroup(final Entity issue) {
    return ((!EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), null) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, "All Users") : null));
  }

  // Name of the first value in the project's fix-build field, looked up through the issueFixBuild
  // supplier.
  private static String evalFixedInBuild(final Entity issue) {
    return (String) PrimitiveAssociationSemantics.get(suppliedValue(issue, "issueFixBuild"), "name", String.class, "Next build");
  }

  // One Field for each custom field that getAccessibleCustomFields returns; each Field is built
  // from both the issue and that field entity.
  private static List<Field> evalField(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<Field>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).select(new ISelector<Entity, Field>() {
      public Field select(Entity icpv) {
        return new Field(issue, icpv);
      }
    }));
  }

  // The count is taken from IssueImpl rather than worked out here.
  private static long evalCommentsCount(final Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue);
  }
}
