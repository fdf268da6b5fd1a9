/*
 * Builds the JAXB "issue" element for one issue entity. The constructor reads the entity once and
 * fills three id attributes and three lists; after that the object only serves getters for
 * marshalling. Every part is checked by name against the caller's shouldIncludeField filter:
 * "comment", "tag", "links", "attachments", "voterName", or a simple or custom field name.
 * evalField first gathers plain values into an ordered map, drops empty and excluded ones, then
 * appends links, custom fields, voters and attachments in that order. wikifyDescription and
 * useGlobalLinks are passed on to the description and to each Comment.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.joda.time.DateTimeFieldType;

import webr.framework.textBuilder.TBuilderContext;

@XmlRootElement(name = "issue")
@XmlType(name = "Issue")
public class Issue {
  /**
   * Issue id as returned by IssueImpl.getId. It differs from entityId, which is the type
   * converter's string form of the entity.
   */
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "entityId")
  private String entityId;
  @XmlAttribute(name = "jiraId")
  private String jiraId;
  /**
   * Holds a mix of IssueField kinds (SingleField, LinkField, MultiUserField, CustomFieldValue,
   * AttachmentField) in the order evalField appends them.
   */
  @XmlElement(name = "field")
  private List<IssueField> field;
  /**
   * Built from evalComment's result, which is null rather than a list when the filter rejects
   * "comment".
   */
  @XmlElement(name = "comment")
  private List<Comment> comment;
  /**
   * Built from evalTag's result, which is null rather than a list when the filter rejects "tag".
   */
  @XmlElement(name = "tag")
  private List<IssueTag> tag;

  public Issue() {
    // Empty constructor is required by JAXB
  }

  /**
   * Every eval method gets the same four arguments, even those that use none of them.
   * shouldIncludeField maps a field name to whether that field is emitted.
   */
  public Issue(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    this.id = evalId(issue, wikifyDescription, useGlobalLinks, shouldIncludeField);
    this.entityId = evalEntityId(issue, wikifyDescription, useGlobalLinks, shouldIncludeField);
    this.jiraId = evalJiraId(issue, wikifyDescription, useGlobalLinks, shouldIncludeField);

    this.field = ListSequence.fromListWithValues(new ArrayList<IssueField>(), evalField(issue, wikifyDescription, useGlobalLinks, shouldIncludeField));
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), evalComment(issue, wikifyDescription, useGlobalLinks, shouldIncludeField));
    this.tag = ListSequence.fromListWithValues(new ArrayList<IssueTag>(), evalTag(issue, wikifyDescription, useGlobalLinks, shouldIncludeField));
  }

  public String getId() {
    return this.id;
  }

  public String getEntityId() {
    return this.entityId;
  }

  public String getJiraId() {
    return this.jiraId;
  }

  public List<IssueField> getField() {
    return this.field;
  }

  public List<Comment> getComment() {
    return this.comment;
  }

  public List<IssueTag> getTag() {
    return this.tag;
  }

  /**
   * Asks the persistent Issue class for this entity's id; the other three arguments are unused.
   */
  private String evalId(final Entity issue, boolean wikifyDescription, boolean useGlobalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  /**
   * Looks up the typeConvertManager bean on each call and returns its string form of the entity.
   */
  private String evalEntityId(final Entity issue, boolean wikifyDescription, boolean useGlobalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issue);
  }

  /**
   * The default is null, so an issue without a jiraId yields a null attribute, which JAXB leaves
   * out of the output.
   */
  private String evalJiraId(final Entity issue, boolean wikifyDescription, boolean useGlobalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return (String) PrimitiveAssociationSemantics.get(issue, "jiraId", String.class, null);
  }

  /**
   * Simple fields go into a LinkedHashMap with access order off, so they come out in the order
   * they were registered. Each value is handed to RestUtil.setNameIfNeeded as a supplier, together
   * with the map and the filter.
   */
  private List<IssueField> evalField(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    final List<IssueField> result = ListSequence.fromList(new ArrayList<IssueField>());
    final Map<String, String> simpleFields = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
    RestUtil.setNameIfNeeded("projectShortName", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("numberInProject", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return String.valueOf((Object) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("summary", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    // With wikifyDescription set, the raw description blob runs through the wiki processor. The
    // processor is bound to this issue, its attribute filter, expanded exceptions and the
    // useGlobalLinks choice, and its output is written between an indent and a newline. Otherwise
    // the blob text is returned as stored.
    RestUtil.setNameIfNeeded("description", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (wikifyDescription ? ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor((String) PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).setIssueLinkissue(issue).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue)).setCharismaWikiProcessor_exceptionsExpanded(true).setIssueLinkuseGlobalLinks(useGlobalLinks).processSafe(builderContext));
            builderContext.appendNewLine();
          }
        }, false) : (String) PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("created", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "created", null));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("updated", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "updated", null));
      }
    }, simpleFields, shouldIncludeField);
    // Passes "<no user>" as the default login, whereas updaterFullName below passes null as its
    // default.
    RestUtil.setNameIfNeeded("updaterName", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>");
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("updaterFullName", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "fullName", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    // Yields the timestamp only when resolved is not null. An unresolved issue gives null, which
    // the isNotEmpty check below drops; a stored value of 1500 gives "1500".
    RestUtil.setNameIfNeeded("resolved", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond()) ? String.valueOf((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)) : null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("reporterName", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>");
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("reporterFullName", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "fullName", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    // The count comes from IssueImpl.getCommentsCount, not from the list evalComment builds, so it
    // does not depend on the "comment" filter.
    RestUtil.setNameIfNeeded("commentsCount", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return String.valueOf(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("votes", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return String.valueOf((Object) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null));
      }
    }, simpleFields, shouldIncludeField);
    // With no permitted group the value is null and the field is dropped. With a group, its name
    // is read, with the locale's all-users group name passed as the default.
    RestUtil.setNameIfNeeded("permittedGroup", new _FunctionTypes._return_P0_E0<String>() {

      @Override
      public String invoke() {
        return (!(EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) : null);
      }
    }, simpleFields, shouldIncludeField);

    // Second pass over the map: an entry survives only if its value is non-null and non-empty and
    // the filter accepts its name. Each survivor becomes a SingleField with the same name and
    // value.
    ListSequence.fromList(result).addSequence(MapSequence.fromMap(simpleFields).where(new IWhereFilter<IMapping<String, String>>() {

      public boolean accept(IMapping<String, String> it) {
        return Issue.isNotEmpty_l4fh8_a0a0a0a0a0a0a0s0j(it.value()) && shouldIncludeField.invoke(it.key());
      }
    }).select(new ISelector<IMapping<String, String>, SingleField>() {

      public SingleField select(IMapping<String, String> it) {
        return new SingleField(it.key(), it.value());
      }
    }));

    // The filter is checked first, so with "links" excluded the accessible non-draft links are
    // never queried. LinkField is added only when at least one such link exists.
    if (shouldIncludeField.invoke("links") && Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).isNotEmpty()) {
      ListSequence.fromList(result).addElement(new LinkField(issue));
    }

    // A custom field is emitted only when its prototype has at least one value on this issue and
    // the filter accepts the prototype's name. Prototypes whose type is UserFieldType become a
    // MultiUserField of those values cast to User; every other type becomes a CustomFieldValue.
    ListSequence.fromList(result).addSequence(Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(it, "prototype"))).isNotEmpty() && shouldIncludeField.invoke(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, null));
      }
    }).select(new ISelector<Entity, IssueField>() {

      public IssueField select(Entity it) {
        return (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof UserFieldType ? new MultiUserField((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, null), Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(it, "prototype"))).select(new ISelector<Object, Entity>() {

          public Entity select(Object it) {
            return (Entity) DnqUtils.cast(it, "User");
          }
        })) : new CustomFieldValue(issue, it));
      }
    }));

    // Voters appear only when three things hold: VIEW_VOTERS is accessible on this issue, at least
    // one voter exists, and the filter accepts "voterName".
    String voterName = "voterName";
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.VIEW_VOTERS, issue) && !(QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "voters"))) && shouldIncludeField.invoke(voterName)) {
      ListSequence.fromList(result).addElement(new MultiUserField(voterName, AssociationSemantics.getToMany(issue, "voters")));
    }

    // Attachments are narrowed by IssueAttachmentImpl.applyPermissions before the emptiness check.
    // An issue whose attachments are all filtered out therefore gets no attachment field.
    if (shouldIncludeField.invoke("attachments")) {
      Iterable<Entity> attachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue));
      if (!(QueryOperations.isEmpty(attachments))) {
        ListSequence.fromList(result).addElement(new AttachmentField(attachments));
      }
    }

    return result;
  }

  /**
   * Takes the comments IssueImpl.getAccessibleComments returns (called with false) and keeps those
   * IssueCommentImpl.isAccessible also accepts. Each is wrapped in a Comment with the same wiki
   * and link flags. Returns null, not an empty list, when the filter rejects "comment".
   */
  private List<Comment> evalComment(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<Comment> result = null;
    if (shouldIncludeField.invoke("comment")) {
      result = ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(false, issue)).where(new IWhereFilter<Entity>() {

        public boolean accept(Entity it) {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
        }
      }).select(new ISelector<Entity, Comment>() {

        public Comment select(Entity it) {
          return new Comment(it, wikifyDescription, useGlobalLinks);
        }
      }));
    }
    return result;
  }

  /**
   * Wraps each tag IssueImpl.getTags returns in an IssueTag, with no further filter here. Returns
   * null when "tag" is excluded.
   */
  private List<IssueTag> evalTag(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<IssueTag> result = null;
    if (shouldIncludeField.invoke("tag")) {
      result = ListSequence.fromListWithValues(new ArrayList<IssueTag>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(issue)).select(new ISelector<Entity, IssueTag>() {

        public IssueTag select(Entity it) {
          return new IssueTag(it);
        }
      }));
    }
    return result;
  }

  /**
   * True only for a non-null string of length at least one. Both "" and null fail, so such simple
   * fields never reach the output.
   */
  public static boolean isNotEmpty_l4fh8_a0a0a0a0a0a0a0s0j(String value) {
    return value != null && value.length() > 0;
  }
}
