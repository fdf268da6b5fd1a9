/*
 * Builds a JAXB-marshallable snapshot of one issue entity for the REST layer. The entity
 * constructor calls each eval method once to fill the id and jiraId attributes, a list of plain
 * name/value fields, and optional link, version, custom-field and attachment sections. The
 * no-argument constructor leaves everything null for unmarshalling. Each optional section stays
 * null when the issue has nothing for it, and JAXB writes no element for a null field. All
 * sections share the element name field and are written in propOrder order.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

/**
 * Six members are marshalled under the same element name field, so readers tell them apart by
 * content rather than by tag; propOrder fixes the order in which the groups appear.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "IssueNew", propOrder = {"id",
                                         "jiraId",
                                         "field",
                                         "field1",
                                         "field2",
                                         "field3",
                                         "field4",
                                         "field5"})
public class IssueNew {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "jiraId")
  private String jiraId;
  // Plain name/value pairs, already stripped of null or empty values by evalSimpleFields.
  @XmlElements(value = {@XmlElement(name = "field")})
  private List<SingleField> field;
  // Null unless the issue has at least one accessible non-draft link.
  @XmlElement(name = "field")
  private LinkField field1;
  // Affected versions; null when the issue lists none.
  @XmlElement(name = "field")
  private MultiField field2;
  // Fixed versions; null when the issue lists none.
  @XmlElement(name = "field")
  private MultiField field3;
  // Only custom fields whose prototype yields at least one value for this issue.
  @XmlElements(value = {@XmlElement(name = "field")})
  private List<CustomField> field4;
  // Null unless the attachment query, after applyPermissions, is non-empty.
  @XmlElement(name = "field")
  private AttachmentField field5;

  // Used by JAXB when unmarshalling; all fields stay null.
  public IssueNew() {
  }

  // Copying the lazy sequences from evalSimpleFields and evalCustomFields into new ArrayLists
  // evaluates them now and gives JAXB concrete List fields.
  public IssueNew(Entity issue) {
    this.id = evalId(issue);
    this.jiraId = evalJiraId(issue);
    this.field = ListSequence.fromListWithValues(new ArrayList<SingleField>(), evalSimpleFields(issue));
    this.field1 = evalLinkField(issue);
    this.field2 = evalAffectsVersionField(issue);
    this.field3 = evalFixVersionField(issue);
    this.field4 = ListSequence.fromListWithValues(new ArrayList<CustomField>(), evalCustomFields(issue));
    this.field5 = evalAttachmentField(issue);
  }

  private String evalId(final Entity issue) {
    // Resolves the persistent Issue class for the entity and asks it for the issue id, which
    // becomes the id attribute.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  private String evalJiraId(final Entity issue) {
    return (String) PrimitiveAssociationSemantics.get(issue, "jiraId", String.class, null);
  }

  private Iterable<SingleField> evalSimpleFields(final Entity issue) {
    // Insertion order (access order false) makes the emitted fields follow the order of the put
    // calls below.
    Map<String, String> simpleFields = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
    MapSequence.fromMap(simpleFields).put("projectShortName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null));
    MapSequence.fromMap(simpleFields).put("numberInProject", String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null)));
    MapSequence.fromMap(simpleFields).put("summary", (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
    MapSequence.fromMap(simpleFields).put("description", PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
    MapSequence.fromMap(simpleFields).put("created", String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "created", null)));
    MapSequence.fromMap(simpleFields).put("updated", String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)));
    // Updater and reporter use the fallback argument <no user> for the login.
    MapSequence.fromMap(simpleFields).put("updaterName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>"));
    // resolved is turned into a string only when the compare reports it differs from null, e.g.
    // 1500 gives "1500"; otherwise null is stored and the filter below drops it.
    MapSequence.fromMap(simpleFields).put("resolved", DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond()) ? String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)) : null);
    MapSequence.fromMap(simpleFields).put("reporterName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"));
    // Optional references (assignee, subsystem, fixedInBuild, permittedGroup) store null when the
    // reference is absent, so the filter removes them; fallback text such as Next build or All
    // Users applies only when the reference exists.
    MapSequence.fromMap(simpleFields).put("assigneeName", !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "assignee"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "assignee"), "login", String.class, "<no user>") : null);
    MapSequence.fromMap(simpleFields).put("type", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "type"), "name", String.class, null));
    // A priority entity without a priority value yields the fallback -1, stored as "-1".
    MapSequence.fromMap(simpleFields).put("priority", String.valueOf((Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "priority"), "priority", Integer.class, Integer.valueOf(-1))));
    MapSequence.fromMap(simpleFields).put("state", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "state"), "name", String.class, null));
    MapSequence.fromMap(simpleFields).put("subsystem", !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "subsystem"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "subsystem"), "name", String.class, "<no subsystem>") : null);
    MapSequence.fromMap(simpleFields).put("commentsCount", String.valueOf(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue)));
    MapSequence.fromMap(simpleFields).put("fixedInBuild", !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "fixedInBuild"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "fixedInBuild"), "name", String.class, "Next build") : null);
    MapSequence.fromMap(simpleFields).put("votes", String.valueOf((Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
    MapSequence.fromMap(simpleFields).put("permittedGroup", !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, "All Users") : null);
    // Keeps only entries whose value is non-null and non-empty, then wraps each as a SingleField
    // named by its key.
    return MapSequence.fromMap(simpleFields).
        where(new IWhereFilter<IMapping<String, String>>() {
          public boolean accept(IMapping<String, String> it) {
            return StringUtils.isNotEmpty(it.value());
          }
        }).
        select(new ISelector<IMapping<String, String>, SingleField>() {
          public SingleField select(IMapping<String, String> it) {
            return new SingleField(it.key(), it.value());
          }
        });
  }

  private LinkField evalLinkField(final Entity issue) {
    LinkField linkField = null;
    // Only accessible, non-draft links count, so an issue whose links are all drafts or hidden
    // gets no link section.
    if (Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).isNotEmpty()) {
      linkField = new LinkField(issue);
    }
    return linkField;
  }

  private MultiField evalAffectsVersionField(final Entity issue) {
    MultiField affectsVersionField = null;
    // The to-many association is read twice, once to test for emptiness and once to map each
    // version to its name, with <no version> as fallback; the element name is affectsVersion.
    if (Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "affectsVersions"))).isNotEmpty()) {
      affectsVersionField = new MultiField("affectsVersion", Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "affectsVersions"))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>");
        }
      }));
    }
    return affectsVersionField;
  }

  private MultiField evalFixVersionField(final Entity issue) {
    MultiField fixVersionField = null;
    // Same pattern as the affected versions, reading fixVersions and naming the element
    // fixedVersion.
    if (Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "fixVersions"))).isNotEmpty()) {
      fixVersionField = new MultiField("fixedVersion", Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "fixVersions"))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>");
        }
      }));
    }
    return fixVersionField;
  }

  private Iterable<CustomField> evalCustomFields(final Entity issue) {
    // Starts from the custom fields the Issue class reports as accessible for this issue and keeps
    // one only if its prototype returns at least one value for the issue; each survivor becomes a
    // CustomField built from the issue and that field entity.
    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).
        where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(it, "prototype"))).isNotEmpty();
          }
        }).
        select(new ISelector<Entity, CustomField>() {
          public CustomField select(Entity it) {
            return new CustomField(issue, it);
          }
        });
  }

  private AttachmentField evalAttachmentField(final Entity issue) {
    AttachmentField attachmentField = null;
    // applyPermissions narrows the attachment query before the emptiness test, so whether the
    // section appears depends on the attachments left after that step.
    if (!(QueryOperations.isEmpty(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))))) {
      attachmentField = new AttachmentField(issue);
    }
    return attachmentField;
  }
}
