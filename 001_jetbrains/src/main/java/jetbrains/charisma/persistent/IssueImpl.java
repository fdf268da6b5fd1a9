/*
 * Implements the persistence behaviour of issue entities. Most instance methods take the issue
 * entity as their last argument, and a single shared instance, registered under the "Issue" type,
 * is looked up through DnqUtils for each call. New issues are created through the static
 * constructors, which lead into init; init enforces the license issue limit and fills in defaults,
 * while the copy constructor and createCopy build new issues from existing ones. The hooks
 * beforeWorkflow and afterWorkflow keep derived state consistent: issue numbers and project trace
 * keys when an issue moves, required custom fields, timestamps, comment counts, and the cluster id
 * and vote totals shared by issues joined through duplicate links. Static helpers resolve readable
 * ids such as "ABC-12" through a shared id cache, and two thread-local flags let one thread switch
 * off timestamp stamping or duplicate processing.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;
import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.util.EntityIdSet;
import jetbrains.charisma.event.EventImportUtil;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.IdentityLocalizationObject;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.notifications.analyzer.EventMergingJobProcessor;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;

import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds no per-issue state, because every value is read from or written to the entity that is
 * passed in. Calls between issues reach the registered instance through
 * DnqUtils.getPersistentClassInstance rather than through this, so they go through whatever
 * instance is registered for "Issue".
 */
public class IssueImpl extends BasePersistentClassImpl {

  /**
   * Type key used both to register this instance in run() and to create entities in the static
   * constructors; the two must agree or getPersistentClassInstance(null, __ENTITY_TYPE__) would
   * not find this class.
   */
  private static String __ENTITY_TYPE__ = "Issue";
  /**
   * Per-thread switch read by isUpdateEnabled. A stored TRUE stops update() from stamping
   * "updated"/"updatedBy". setUpdateEnabled(true) removes the entry instead of storing FALSE, so
   * an enabled thread keeps no value at all.
   */
  private static final ThreadLocal<Boolean> DISABLE_UPDATE = new ThreadLocal<Boolean>();
  /**
   * Per-thread switch read by isDuplicatesProcessingEnabled. While it holds TRUE, afterWorkflow
   * skips recomputing the duplicate cluster and the votes of a non-draft, non-deleted issue.
   */
  private static final ThreadLocal<Boolean> DISABLE_DUPLICATES_PROCESSING = new ThreadLocal<Boolean>();

  /**
   * Registration must happen before any static constructor or getPersistentClassInstance lookup
   * for "Issue", because those calls go through the registered instance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the raw entity, then lets init run the license and disk checks and set defaults. If
   * init throws, trace is never reached. trace runs last so the logged id is built from the
   * initialised fields; at this point numberInProject is still 0, so a non-draft logs as
   * "<shortName>-???".
   */
  protected Entity _constructor(Entity reporter,Entity project,String entityType) {
    Entity entity = super._constructor(entityType);
    IssueImpl.this.init(reporter, project, entity);
    IssueImpl.this.trace("New issue created", entity);
    return entity;
  }

  /**
   * Builds a new issue that takes over the source issue's content. Summary and description are
   * copied. Comments, links, attachments and issue-targeted events are re-attached to the new
   * entity, and work items are copied. The reporter and project come from the source and pass
   * through the normal constructor, so the license limit and the default custom field values apply
   * first, and copyCustomFields then overwrites those defaults with the source's values.
   */
  protected Entity _constructor(final Entity copy,String entityType) {
    final Entity entity = _constructor(AssociationSemantics.getToOne(copy, "reporter"), AssociationSemantics.getToOne(copy, "project"), entityType);
    PrimitiveAssociationSemantics.set(entity, "summary", (Comparable)PrimitiveAssociationSemantics.get(copy, "summary", String.class, null), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "description", PrimitiveAssociationSemantics.getBlobAsString(copy, "description"));
    // The tags are rewritten only when the two tag sets differ in either direction. When the new
    // issue already holds exactly the source's tags, for example after init applied the same tags,
    // nothing is cleared or recreated.
    if (!((QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "tags")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "tags"))))) && (QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "tags")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "tags"))))))) {
      UndirectedAssociationSemantics.clearManyToMany(entity, "tags", "issues");
      Sequence.fromIterable(AssociationSemantics.getToMany(copy, "tags")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(entity, "tags", "issues", it);
        }
      });
    }
    // Uses the source's permitted group, with "securedIssues" as the inverse link. A source
    // without a group leaves the new issue unsecured.
    UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(copy, "permittedGroup"), "securedIssues", "permittedGroup", entity);
    // Follows the same rule as the tags above. When the comment sets differ, the new issue's
    // comments are cleared and every comment of the source is attached through the comments/issue
    // aggregation.
    if (!((QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "comments")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "comments"))))) && (QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "comments")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "comments"))))))) {
      AggregationAssociationSemantics.clearOneToMany(entity, "comments");
      Sequence.fromIterable(AssociationSemantics.getToMany(copy, "comments")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          AggregationAssociationSemantics.createOneToMany(entity, "comments", "issue", it);
        }
      });
    }
    // Links and attachments are moved, not duplicated, so the source ends up without them;
    // createCopy instead uses the copy variants.
    IssueLinkPrototypeUtil.moveAllLinksTo(copy, entity);
    IssueAttachmentImpl.moveAttachments(copy, entity);
    ((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).copyCustomFields(copy, entity);
    // Only events whose target entity has type "Issue" are retargeted to the new entity. Events
    // that target other entity types are left as they are.
    Sequence.fromIterable(EventMethods.getPersistentEvents(copy)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (IssueImpl.isEqualNullSafe(((PersistentEventImpl)DnqUtils.getPersistentClassInstance(it, "PersistentEvent")).getTarget(it).getType(), "Issue")) {
          ((PersistentEventImpl)DnqUtils.getPersistentClassInstance(it, "PersistentEvent")).resetTarget(entity, it);
        }
      }
    });
    // Work items are handled last, after the new issue has its project and custom fields.
    BaseWorkItemImpl.copyWorkItems(copy, entity);
    return entity;
  }

  /**
   * Only incoming links named "reporter" and "updatedBy" get a custom description. Its builder
   * lists the linked issues under a localized heading and passes on hasMore. Any other link name
   * gets the default IncomingLinkViolation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("reporter".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {

        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.reporter_of", new Object[]{}), linkedEntities, hasMore);
            }
          });
        }

      };
    }
    if ("updatedBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {

        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.user_who_has_updated", new Object[]{}), linkedEntities, hasMore);
            }
          });
        }

      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * The four properties created, numberInProject, summary and updated are required only for issues
   * that are not drafts, so a draft may be saved with an empty summary and a zero number. Every
   * other property is reported as optional here.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    final Entity entity_f = entity;
    if (name.equals("created")) {
      return !((boolean)((boolean)IssueImpl.this.isDraft(entity_f)));
    }
    if (name.equals("numberInProject")) {
      return !((boolean)((boolean)IssueImpl.this.isDraft(entity_f)));
    }
    if (name.equals("summary")) {
      return !((boolean)((boolean)IssueImpl.this.isDraft(entity_f)));
    }
    if (name.equals("updated")) {
      return !((boolean)((boolean)IssueImpl.this.isDraft(entity_f)));
    }
    return false;
  }

  /**
   * Built from the old values of project and numberInProject, so an issue moved in the current
   * transaction still shows its persisted id; for example, project shortName "ABC" and number 12
   * give "ABC-12" until the move is flushed.
   */
  public String getDisplayName(Entity entity) {
    final Entity entity_f = entity;
    super.getDisplayName(entity);
    return ((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getOldValue((TransientEntity)entity_f, "project"), "shortName", String.class, null)) + "-" + ((Long)PrimitiveAssociationSemantics.getOldValue((TransientEntity)entity_f, "numberInProject", Long.class, null));
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    final Entity entity_f = entity;
    super.executeBeforeFlushTrigger(entity_f);
  }

  /**
   * The issues joined through the duplicate link type in both directions are collected before
   * clearAllLinks runs, because afterwards they can no longer be reached from this issue. Each
   * former neighbour then has its vote total recomputed, since it lost this issue from its
   * cluster.
   */
  private void markDeleted(final Entity entity) {
    final Set<Entity> rec = new HashSet<Entity>();
    final Entity duplicate = ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate();
    Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(duplicate, "IssueLinkPrototype")).getDirectedLink(LinkDirection.BOTH, duplicate))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        rec.add(it);
      }
    });
    IssueLinkPrototypeUtil.clearAllLinks(entity, LinkDirection.BOTH);
    for (Entity it : rec) {
      ((IssueImpl)DnqUtils.getPersistentClassInstance(it, "Issue")).recountVotes(it);
    }
  }

  /**
   * Climbs through getParentIssue until an issue has no non-draft parent. An issue without a
   * parent is returned as its own root.
   */
  public Entity getRootIssue(final Entity entity) {
    Entity root = entity;
    while (!(EntityOperations.equals(((IssueImpl)DnqUtils.getPersistentClassInstance(root, "Issue")).getParentIssue(root), null))) {
      root = ((IssueImpl)DnqUtils.getPersistentClassInstance(root, "Issue")).getParentIssue(root);
    }
    return root;
  }

  /**
   * Looks along the inward side of the subtask link type and returns the first linked issue that
   * is not a draft. Draft parents are skipped, and null is returned when only drafts, or nothing
   * at all, are linked.
   */
  public Entity getParentIssue(final Entity entity) {
    for (Entity issue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask())))) {
      if (!(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
        return issue;
      }
    }
    return null;
  }

  /**
   * Uses the outward side of the subtask link. An empty transient result short-cuts to an
   * immutable empty list. Otherwise drafts are filtered out of the result.
   */
  public Iterable<Entity> getSubtasks(final Entity entity) {
    final Iterable<Entity> result = IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()));
    if (result instanceof TransientEntityIterable && QueryOperations.isEmpty(result)) {
      return Collections.emptyList();
    } else {
      return Sequence.fromIterable(result).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !((IssueImpl)DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it);
        }
      });
    }
  }

  /**
   * Delegates to the copy constructor, so the source loses its comments, links, attachments and
   * issue events to the returned issue.
   */
  public Entity clone(Entity entity) {
    final Entity entity_f = entity;
    Entity issue = IssueImpl.constructor(entity_f);
    return issue;
  }

  /**
   * Requires CREATE_ISSUE in the source's project for the current user; otherwise it throws a
   * LogicException before anything is created. The new issue is reported by the current user, not
   * by the source's reporter.
   */
  public Entity createCopy(final Entity entity) {
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(entity, "project"), CurrentUserResidence.getResident()))) {
      throw new LogicException("You are not permitted to create issue.");
    }
    // The holder lets the anonymous tag visitor below assign into the new issue while the outer
    // variable stays final.
    final Wrappers._T<Entity> issue = new Wrappers._T<Entity>(null);
    try {
      ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      issue.value = constructor(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(entity, "project"));
      PrimitiveAssociationSemantics.set(issue.value, "summary", (Comparable)PrimitiveAssociationSemantics.get(entity, "summary", String.class, null), String.class);
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue.value, "description", PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
      // Copies every tag except the one whose name equals IssueTagImpl.getStar(), so the star tag
      // does not carry over to the copy.
      Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "tags"), "IssueTag", new UnaryNot(new PropertyEqual("name", IssueTagImpl.getStar())))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(issue.value, "tags", "issues", it);
        }
      });
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(entity, "permittedGroup"), "securedIssues", "permittedGroup", issue.value);
      ((IssueImpl)DnqUtils.getPersistentClassInstance(issue.value, "Issue")).copyCustomFields(entity, issue.value);
      // Unlike the copy constructor, links and attachments are copied here, so the source keeps
      // its own.
      IssueLinkPrototypeUtil.copyLinksToIssue(entity, issue.value);
      IssueAttachmentImpl.copyAttchments(entity, issue.value);
      // When the project's time tracking settings name a timeSpent field, that field's value is
      // set to null on the copy. A project without settings, or settings without that field, skips
      // this step.
      Entity tts = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "project"), "timeTrackingSettings");
      if (!(EntityOperations.equals(tts, null))) {
        Entity timeSpent = AssociationSemantics.getToOne(tts, "timeSpent");
        if (!(EntityOperations.equals(timeSpent, null))) {
          ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(timeSpent, "prototype"), "CustomFieldPrototype")).setValue(issue.value, null, AssociationSemantics.getToOne(timeSpent, "prototype"));
        }
      }
      // The copy gets the source's draftOwner, so copying a draft yields another draft of the same
      // owner, and copying a reported issue yields a reported issue.
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(entity, "draftOwner"), "draft", "draftOwner", issue.value);
      // The flush runs inside the try, so the changes are written while the rule engine still
      // ignores this thread.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
    return issue.value;
  }

  /**
   * Guarded by isTraceEnabled, so getId, and the id formatting it performs, runs only when trace
   * logging is enabled.
   */
  private void trace(String msg, Entity entity) {
    if (log.isTraceEnabled()) {
      log.trace("[" + ((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity) + "] " + msg);
    }
  }

  /**
   * Resets a draft to a blank state. A non-draft throws a RuntimeException before anything
   * changes.
   */
  public void clear(final Entity entity) {
    final Entity entity_f = entity;
    ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).trace("Clear issue", entity_f);
    if (!(IssueImpl.this.isDraft(entity_f))) {
      throw new RuntimeException("Can only clear a draft issue");
    }
    // Each attachment is first unlinked from the issue and then removed as an entity, so no
    // attachment survives the clear.
    Sequence.fromIterable(AssociationSemantics.getToMany(entity_f, "attachments")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(entity, "attachments", it);
        EntityOperations.remove(it);
      }
    });
    AggregationAssociationSemantics.clearOneToMany(entity_f, "comments");
    IssueLinkPrototypeUtil.clearAllLinks(entity_f, LinkDirection.BOTH);
    UndirectedAssociationSemantics.clearManyToMany(entity_f, "tags", "issues");
    // Passing null as the group detaches the issue from any permitted group.
    UndirectedAssociationSemantics.setManyToOne(null, "securedIssues", "permittedGroup", entity_f);
    ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).init(AssociationSemantics.getToOne(entity_f, "reporter"), null, entity_f);
  }

  /**
   * The license check runs while holding the monitor of the license checker bean, so concurrent
   * creations see the issue count one at a time. getIssueCount() equal to Long.MAX_VALUE means no
   * limit and skips the count query. When the count of all "Issue" entities reaches the limit, a
   * ConstraintsValidationException is thrown, without the entity attached if the entity is already
   * removed.
   */
  private void init(final Entity reporter,final Entity project,final Entity entity) {
    synchronized ((CharismaLicenseCheckerContainer)ServiceLocator.getBean("charismaLicenseChecker")) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
      long permittedIssues = CharismaLicenseChecker.getIssueCount();
      if (permittedIssues != Long.MAX_VALUE && QueryOperations.getSize(QueryOperations.queryGetAll("Issue")) >= permittedIssues) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Can_t_create_issue_due_to_license_restrictions_issues_limit_exceeded", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Can_t_create_issue_due_to_license_restrictions_issues_limit_exceeded", new Object[]{}), (TransientEntity)entity)));
      }
    }
    DirectedAssociationSemantics.setToOne(entity, "reporter", reporter);
    PrimitiveAssociationSemantics.set(entity, "summary", null, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "description", null);
    // A new issue starts with zero votes and numberInProject 0. The real number is assigned later
    // by resetNumberInProject once the issue is not a draft.
    PrimitiveAssociationSemantics.set(entity, "votes", 0, Integer.class);
    // With a null project, as clear() passes, the issue is placed in the current user's draft
    // initial project instead.
    if (EntityOperations.equals(project, null)) {
      AggregationAssociationSemantics.setManyToOne(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraftInitialProject(CurrentUserResidence.getResident()), "issues", "project", entity);
    } else {
      AggregationAssociationSemantics.setManyToOne(project, "issues", "project", entity);
    }
    PrimitiveAssociationSemantics.set(entity, "numberInProject", 0, Long.class);
    // created and updated share one timestamp, so a freshly initialised issue has updated minus
    // created equal to 0. updatedBy is the current user, which may differ from the reporter.
    Long now = System.currentTimeMillis();
    Entity loggedInUser = CurrentUserResidence.getResident();
    PrimitiveAssociationSemantics.set(entity, "updated", now);
    DirectedAssociationSemantics.setToOne(entity, "updatedBy", loggedInUser);
    PrimitiveAssociationSemantics.set(entity, "created", now);
    // Defaults are applied after the project is set, because setDefaultCustomFieldValues queries
    // the custom fields of the issue's current project.
    IssueImpl.this.setDefaultCustomFieldValues(entity);
  }

  /**
   * Each carriage return and each line feed in the summary becomes one space, so "a\r\nb" is
   * stored as "a  b". A null or empty summary or description is stored as null.
   */
  public void setSummaryAndDescription(String summary, String description, Entity entity) {
    final Entity entity_f = entity;
    PrimitiveAssociationSemantics.set(entity_f, "summary", (!(IssueImpl.isEmptySummary(summary))) ? summary.replaceAll("\\r|\\n", " ") : null, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity_f, "description", (!(IssueImpl.isEmptyDescription(description)) ? description : null));
  }

  /**
   * Throws a localized "summary is required" error when the summary is null or empty.
   * Whitespace-only text passes, because isEmptyText checks only for null and zero length.
   */
  public void checkSummary(final Entity entity) {
    final Entity entity_f = entity;
    if ((boolean)((boolean)IssueImpl.isEmptyText((String)PrimitiveAssociationSemantics.get(entity_f, "summary", String.class, null)))) {
      throw new LocalizedLogicException(new LocalizationObject("Errors.Summary_is_required", new Object[]{}));
    }
  }

  /**
   * Returns the localized draft label for drafts, "<shortName>-<number>" such as "ABC-12" for
   * numbered issues, and "<shortName>-???" while numberInProject is 0 or below.
   */
  public String getId(Entity entity) {
    final Entity entity_f = entity;
    StringBuilder builder = new StringBuilder();
    IssueImpl.this.appendId(builder, entity);
    return builder.toString();
  }

  /**
   * Runs the command with the current user as the principal.
   */
  public void applyCommand(String command, Entity entity) {
    final String command_f = command;
    final Entity entity_f = entity;
    ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).applyCommand(command_f, CurrentUserResidence.getResident(), entity_f);
  }

  /**
   * For the duration of the call, runAs is installed as a temporary server principal, and the
   * finally block removes it. The command text is parsed against a context whose only selected
   * issue is this one.
   */
  public void applyCommand(String command, Entity runAs, Entity entity) {
    final String command_f = command;
    final Entity entity_f = entity;
    final Entity runAs_f = runAs;
    try {
      ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(runAs_f);
      Context context = new Context();
      context.setSelectedIssues(QueryOperations.singleton(entity_f));
      ICommandList commandList = CommandUtil.parse(command_f, context);
      // When any command fails to parse, nothing is executed. The error begins with an "invalid
      // command" line, followed by one line per failed command, with that command's text
      // HTML-escaped.
      if (commandList.hasErrors()) {
        CompositeLocalizationObject errors = new CompositeLocalizationObject();
        IdentityLocalizationObject newLine = new IdentityLocalizationObject("\n");
        errors.append(new LocalizationObject("Issue.Command_{0}_is_invalid", new Object[]{command_f}));
        errors.append(newLine);
        for (ICommand cmd : Sequence.fromIterable(commandList.getCommands())) {
          if (cmd.isError()) {
            errors.append(new LocalizationObject("Issue.Unknown_command_{0}", new Object[]{BaseHtmlStringUtil.html(cmd.getText())}));
            errors.append(newLine);
          }
        }
        throw new LocalizedLogicException(errors);
      }
      commandList.execute(false);
    } finally {
      ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * The local id is unique only within the entity type. Duplicate cluster ids are stored as this
   * value plus one, so a stored 0 can mean "not in a cluster".
   */
  public long getPersistentLocalId(Entity entity) {
    return entity.getId().getLocalId();
  }

  /**
   * True when the issue is the link's source.
   */
  public boolean isOutward(Entity link, Entity entity) {
    // A link has a "source" and a "target" end. The issue counts as outward when it is the source
    // end.
    return EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), entity);
  }

  /**
   * The other end of the link.
   */
  public Entity getLinkedIssue(Entity link, Entity entity) {
    // Any link whose source is not this issue is treated as pointing at it, so the source end is
    // returned.
    return (isOutward(link, entity) ? AssociationSemantics.getToOne(link, "target") : AssociationSemantics.getToOne(link, "source"));
  }

  /**
   * An issue is a draft exactly while it has a draftOwner. Removing the owner turns it into a
   * reported issue.
   */
  public boolean isDraft(Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null));
  }

  public Entity getDraftOwner(Entity entity) {
    return AssociationSemantics.getToOne(entity, "draftOwner");
  }

  /**
   * True when the draftOwner link was changed in the current transaction, in either direction.
   */
  public boolean isDraftOwnerChanged(final Entity entity) {
    final Entity entity_f = entity;
    return EntityOperations.hasChanges((TransientEntity)entity_f, "draftOwner");
  }

  /**
   * Requires all three at once: no draft owner, already saved before the current transaction, and
   * the deleted flag false.
   */
  public boolean isReported(final Entity entity) {
    final Entity entity_f = entity;
    return !((boolean)((boolean)((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).isDraft(entity_f))) && !(EntityOperations.isNew(entity_f)) && !((Boolean)PrimitiveAssociationSemantics.get(entity_f, "deleted", Boolean.class, null));
  }

  /**
   * True when the issue has no owner now and either lost its draftOwner link in this transaction
   * or is new. That covers both publishing an existing draft and creating an issue directly as
   * reported.
   */
  public boolean becomesReported(final Entity entity) {
    final Entity entity_f = entity;
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "draftOwner"), null)) && ((!(EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getRemovedLinks((TransientEntity) entity_f, "draftOwner")), null)) || EntityOperations.isNew(entity_f)));
  }

  /**
   * Uses the first project trace key when one exists, so a moved issue keeps the id it had in an
   * earlier project. Otherwise it returns the same value as getId.
   */
  public String getFirstId(Entity entity) {
    final Entity entity_f = entity;
    StringBuilder builder = new StringBuilder();
    IssueImpl.this.appendFirstId(builder, entity);
    return builder.toString();
  }

  /**
   * Returns "<id>: <summary>", for example "ABC-12: Crash on start". The builder is sized as the
   * summary length plus 16 characters for the id and separator.
   */
  public String getTitle(Entity entity) {
    final Entity entity_f = entity;
    String summary = ((String)PrimitiveAssociationSemantics.get(entity_f, "summary", String.class, null));
    int summaryLength = (!(IssueImpl.isEmptySummary(summary)) ? summary.length() : 0);
    StringBuilder builder = new StringBuilder(summaryLength + 16);
    IssueImpl.this.appendId(builder, entity);
    builder.append(": ");
    builder.append(summary);
    return builder.toString();
  }

  /**
   * A summary longer than maxLength is cut to maxLength - 3 characters and followed by "...". For
   * example, maxLength 10 with a 25-character summary keeps 7 characters plus "...", which is 10
   * characters after the ": ". Summaries up to maxLength are appended whole.
   */
  public String getTitle(int maxLength, Entity entity) {
    final int maxLength_f = maxLength;
    final Entity entity_f = entity;
    String summary = ((String)PrimitiveAssociationSemantics.get(entity_f, "summary", String.class, null));
    int length = (summary == null ? 0 : summary.length());
    int summaryLength = (!(IssueImpl.isEmptySummary(summary)) ? (length > maxLength_f ? maxLength_f : length) : 0);
    StringBuilder builder = new StringBuilder(summaryLength + 16);
    IssueImpl.this.appendId(builder, entity_f);
    builder.append(": ");
    if (length > maxLength_f) {
      builder.append(StringUtils.substring(summary, 0, summaryLength - 3));
      builder.append("...");
    } else {
      builder.append(summary);
    }
    return builder.toString();
  }

  /**
   * A null description becomes "". The raw markup is cut to maxLen characters before the wiki
   * processor renders it, so the limit applies to source text, not to the rendered output.
   */
  public String getWikiDescription(final int maxLen, final Entity entity) {
    String description = ((PrimitiveAssociationSemantics.getBlobAsString(entity, "description") == null) ? "" : PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
    description = ((description.length() > maxLen) ? description.substring(0, maxLen) : description);
    description = CharismaWikiProcessor.getInstance().createProcessor(description).processSafe();
    return description;
  }

  /*package*/ void update(Entity entity) {
    final Entity entity_f = entity;
    Entity currentUser = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(currentUser, null)) && IssueImpl.isUpdateEnabled() && !((boolean)((boolean)((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).isSystem(currentUser)))) {
      PrimitiveAssociationSemantics.set(entity_f, "updated", System.currentTimeMillis());
      DirectedAssociationSemantics.setToOne(entity_f, "updatedBy", currentUser);
    }
  }

  /**
   * Falls back to "created" when "updated" is null.
   */
  public Long getPubDate(Entity entity) {
    final Entity entity_f = entity;
    return ((DateTimeOperations.isNull((Long)PrimitiveAssociationSemantics.get(entity_f, "updated", null))) ? (Long)PrimitiveAssociationSemantics.get(entity_f, "created", null) : (Long)PrimitiveAssociationSemantics.get(entity_f, "updated", null));
  }

  /**
   * True when a "resolved" timestamp is set.
   */
  public boolean isResolved(final Entity entity) {
    final Entity entity_f = entity;
    return DateTimeOperations.compare((Long)PrimitiveAssociationSemantics.get(entity_f, "resolved", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond());
  }

  /**
   * True only when both the summary and the description are null or empty.
   */
  public boolean isEmptySummaryAndDescription(final Entity entity) {
    final Entity entity_f = entity;
    return (IssueImpl.isEmptySummary((String)PrimitiveAssociationSemantics.get(entity_f, "summary", String.class, null))) && (IssueImpl.isEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(entity_f, "description")));
  }

  public boolean hasAttachments(Entity entity) {
    final Entity entity_f = entity;
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity_f, "attachments")));
  }

  /**
   * Falls back to "updated" when no separate history timestamp was stored. getHistoryUpdatedBy
   * applies the same fallback to the user.
   */
  public Long getHistoryUpdated(Entity entity) {
    Long result = (Long) PrimitiveAssociationSemantics.get(entity, "historyUpdated", null);
    return DateTimeOperations.isNull(result) ? (Long) PrimitiveAssociationSemantics.get(entity, "updated", null) : result;
  }

  public Entity getHistoryUpdatedBy(Entity entity) {
    Entity updatedBy = AssociationSemantics.getToOne(entity, "historyUpdatedBy");
    return EntityOperations.equals(updatedBy, null) ? AssociationSemantics.getToOne(entity, "updatedBy") : updatedBy;
  }

  /**
   * Converts the operation entity through OperationImpl.toOperation and uses the current user.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    return isAccessible(OperationImpl.toOperation(operation), entity);
  }

  public boolean isAccessible(Entity operation, Entity user, Entity entity) {
    return isAccessible(OperationImpl.toOperation(operation), user, entity);
  }

  /**
   * Checks access for the current user, as returned by CurrentUserResidence.
   */
  public boolean isAccessible(Operation operation, Entity entity) {
    final Operation operation_f = operation;
    final Entity entity_f = entity;
    return IssueImpl.this.isAccessible(operation_f, CurrentUserResidence.getResident(), entity_f);
  }

  /**
   * Evaluates the rules in order. A null user is refused. A draft can be reached only by its
   * owner. An issue without a project can be reached only by its reporter.
   */
  public boolean isAccessible(Operation operation, Entity user, final Entity entity) {
    final Operation operation_f = operation;
    final Entity user_f = user;
    final Entity entity_f = entity;
    if (EntityOperations.equals(user_f, null)) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "draftOwner"), null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "draftOwner"), user_f))) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "project"), null))) {
      // A reporter who may still create issues in the project gets READ, UPDATE, UPDATE_WATCHES,
      // VIEW_WATCHERS and LINK on their own issue, even without issue permissions in the project.
      // For example, a reporter with CREATE but no READ can still open their own issue.
      if ((EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "reporter"), user_f)) && ((UserImpl)DnqUtils.getPersistentClassInstance(user_f, "User")).hasPermission("Issue", Operation.CREATE, AssociationSemantics.getToOne(entity_f, "project"), user_f) && ((operation_f == Operation.READ) || (operation_f == Operation.UPDATE) || (operation_f == Operation.UPDATE_WATCHES) || (operation_f == Operation.VIEW_WATCHERS) || (operation_f == Operation.LINK))) {
        return true;
      }
      // Everyone else needs two things: visibility, meaning no permitted group, being the
      // reporter, or belonging to the group; and the project permission for this specific
      // operation.
      return (((EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "permittedGroup"), null)) || (EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "reporter"), user_f)) || ((UserImpl)DnqUtils.getPersistentClassInstance(user_f, "User")).isInGroup(AssociationSemantics.getToOne(entity_f, "permittedGroup"), user_f))) && (((UserImpl)DnqUtils.getPersistentClassInstance(user_f, "User")).hasPermission("Issue", operation_f, AssociationSemantics.getToOne(entity_f, "project"), user_f));
    }
    return EntityOperations.equals(user_f, AssociationSemantics.getToOne(entity_f, "reporter"));
  }

  /**
   * A cluster value of 0 means the issue stands alone, so only the issue itself is returned.
   * Otherwise every Issue with the same stored cluster id is returned, the root included. This
   * reflects flushed properties, not unflushed links.
   */
  public Iterable<Entity> getDuplicateCluster(final Entity entity) {
    final Entity entity_f = entity;
    long cluster = (Long)PrimitiveAssociationSemantics.get(entity_f, "duplicateCluster", Long.class, null);
    if (cluster == 0) {
      return QueryOperations.<Entity>singleton(entity_f);
    } else {
      return QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster));
    }
  }

  /**
   * Depth-first walk along the outward duplicate links. The visited set, keyed by local id, stops
   * cycles, and each issue reached for the first time is appended to output before its own
   * neighbours. The starting issue is marked as visited but not added; the caller adds it.
   */
  private void recursiveDuplicateSearch(final List<Entity> output, final LongHashSet visited, Entity entity) {
    final Entity entity_f = entity;
    visited.add(IssueImpl.this.getPersistentLocalId(entity_f));
    DirectedLink duplicates = ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    for (Entity issue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity_f, duplicates))) {
      if (!(visited.contains(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue)))) {
        ListSequence.fromList(output).addElement(issue);
        ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).recursiveDuplicateSearch(output, visited, issue);
      }
    }
  }

  /**
   * Returns the root found by getRootDuplicate together with the cluster as currently linked, root
   * first. Because it walks links rather than reading the stored duplicateCluster property,
   * changes not yet flushed are included. The list is cached per root in the request data holder
   * when one exists, so later calls in the same request reuse it.
   */
  private Tuples._2<Entity, List<Entity>> getDuplicateClusterUnflushed(final Entity entity) {
    final Entity root = IssueImpl.this.getRootDuplicate(entity);

    List<Entity> cached = ((IssueImpl)DnqUtils.getPersistentClassInstance(root, "Issue")).getCachedDuplicateClusterUnflushed(root);
    if (cached != null) {
      return MultiTuple.<Entity,List<Entity>>from(root, cached);
    } else {
      final List<Entity> result = ListSequence.fromList(new ArrayList<Entity>());
      ListSequence.fromList(result).addElement(root);
      ((IssueImpl)DnqUtils.getPersistentClassInstance(root, "Issue")).recursiveDuplicateSearch(result, new LongHashSet(), root);
      ((IssueImpl)DnqUtils.getPersistentClassInstance(root, "Issue")).setCachedDuplicateClusterUnflushed(result, root);
      return MultiTuple.<Entity,List<Entity>>from(root, result);
    }
  }

  /**
   * Returns null both when no request data holder exists and when the holder has nothing cached
   * for this root. Either way the caller walks the links.
   */
  private List<Entity> getCachedDuplicateClusterUnflushed(final Entity entity) {
    final Entity entity_f = entity;
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto == null) {
      return null;
    }
    return dto.getDuplicateClusterUnflushed(entity_f);
  }

  /**
   * Without a request data holder the cluster is not cached, so each call walks the links again.
   */
  private void setCachedDuplicateClusterUnflushed(List<Entity> cluster, final Entity entity) {
    final Entity entity_f = entity;
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null) {
      dto.setDuplicateClusterUnflushed(entity_f, cluster);
    }
  }

  /**
   * Collects the users whose votes count for this issue. For a duplicate root with a cluster,
   * component is the set of cluster issues that have voters, and rep is the set of cluster issues
   * with a different reporter; both exclude issues the root's reporter voted on. Otherwise
   * component is just this issue, or nothing when its reporter voted on it. The result is the
   * distinct voters of component joined with the distinct reporters of rep.
   */
  public Iterable<Entity> getAllVoters(Map<Entity, Entity> voteFor, Entity entity) {
    final Map<Entity, Entity> voteFor_f = voteFor;
    final Entity entity_f = entity;
    Iterable<Entity> component;
    Iterable<Entity> rep;
    long cluster = 0;
    Entity reporter = AssociationSemantics.getToOne(entity_f, "reporter");
    if ((((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).isDuplicateRoot(entity_f)) && !((cluster = (Long)PrimitiveAssociationSemantics.get(entity_f, "duplicateCluster", Long.class, null)) == 0)) {
      component = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), AssociationSemantics.getToMany(reporter, "votedIssues")), "Issue", new LinkNotNull("voters"));
      rep = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), AssociationSemantics.getToMany(reporter, "votedIssues")), "Issue", new UnaryNot(new LinkEqual("reporter", reporter)));
    } else {
      component = (QueryOperations.contains(AssociationSemantics.getToMany(entity_f, "voters"), reporter) ? QueryOperations.<Entity>empty("Issue") : QueryOperations.<Entity>singleton(entity_f));
      rep = QueryOperations.<Entity>empty("Issue");
    }
    // When a map is given, each user is mapped to the issue their vote is counted through. Voters
    // overwrite earlier entries, so the last issue visited wins. Reporters of non-root issues are
    // added only where no entry exists yet.
    if (voteFor_f != null) {
      for (Entity issue : Sequence.fromIterable(component)) {
        for (Entity user : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters"))) {
          MapSequence.fromMap(voteFor_f).put(user, issue);
        }
        // The reporter mapping is skipped when no cluster is in play, or when the issue is the
        // root itself (cluster id equals its local id plus one).
        if (!((cluster == 0) || (cluster == (((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue) + 1)))) {
          Entity dupReporter = AssociationSemantics.getToOne(issue, "reporter");
          if (EntityOperations.equals(MapSequence.fromMap(voteFor_f).get(dupReporter), null)) {
            MapSequence.fromMap(voteFor_f).put(dupReporter, issue);
          }
        }
      }
      for (Entity issue : Sequence.fromIterable(rep)) {
        Entity dupReporter = AssociationSemantics.getToOne(issue, "reporter");
        if (EntityOperations.equals(MapSequence.fromMap(voteFor_f).get(dupReporter), null)) {
          MapSequence.fromMap(voteFor_f).put(dupReporter, issue);
        }
      }
    }
    return QueryOperations.union(QueryOperations.selectManyDistinct(component, "voters"), QueryOperations.selectDistinct(rep, "reporter"));
  }

  /**
   * Walks the issue's duplicate cluster. For every issue that carries at least one tag with a
   * watch rule accepted by predicate, collector receives (issue, tag) for each such tag, and those
   * tags form the flattened result.
   */
  public Iterable<Entity> getDuplicateMatchedTags(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate, final _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector, Entity entity) {
    final Entity entity_f = entity;
    Iterable<Entity> issues = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getDuplicateCluster(entity_f)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(it, "tags")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity tag) {
            return !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(predicate)));
          }
        })));
      }
    });
    return Sequence.fromIterable(issues).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(final Entity issue) {
        Iterable<Entity> tags = Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity tag) {
            return !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(predicate)));
          }
        });
        Sequence.fromIterable(tags).visitAll(new IVisitor<Entity>() {
          public void visit(Entity tag) {
            collector.invoke(issue, tag);
          }
        });
        return tags;
      }
    });
  }

  /**
   * Limits the stored duplicate cluster, or this issue alone when it has none, to issues that
   * carry the given tag.
   */
  public Iterable<Entity> getDuplicatesWithTag(Entity tag, Entity entity) {
    final Entity tag_f = tag;
    final Entity entity_f = entity;
    return QueryOperations.query(((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getDuplicateCluster(entity_f), "Issue", new LinkEqual("tags", tag_f));
  }

  /**
   * The root of a cluster stores its own local id plus one. For example, a root with local id 41
   * and each member of its cluster store 42, so only the issue with local id 41 matches here. A
   * stored 0 means no cluster.
   */
  public boolean isDuplicateRoot(Entity entity) {
    final Entity entity_f = entity;
    long cluster = (Long)PrimitiveAssociationSemantics.get(entity_f, "duplicateCluster", Long.class, null);
    if (cluster == 0) {
      return false;
    }
    return (cluster == ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getPersistentLocalId(entity_f) + 1);
  }

  public boolean isInDuplicateCluster(Entity entity) {
    final Entity entity_f = entity;
    return (Long)PrimitiveAssociationSemantics.get(entity_f, "duplicateCluster", Long.class, null) > 0;
  }

  /**
   * Returns the first issue reached along the inward side of the duplicate link, the same
   * direction in which the root search climbs, or null when there is none.
   */
  public Entity getDuplicates(Entity entity) {
    final Entity entity_f = entity;
    return QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(entity_f, ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate())));
  }

  /**
   * Climbs the inward duplicate links depth-first. was collects every issue already visited, and a
   * neighbour already in it is skipped. The recursive call never returns null, so the first
   * unvisited neighbour decides the result. Example: A duplicates B and B duplicates C, so A's
   * root is C. With a cycle A to B to A, B's only neighbour A is already visited, so B is returned
   * as the root.
   */
  private Entity duplicatesRootSearch(Set<Entity> was, final Entity entity) {
    final Entity entity_f = entity;
    final DirectedLink duplicatedParent = ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    for (Entity duplicatedIssue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity_f, duplicatedParent))) {
      if (!(EntityOperations.equals(duplicatedIssue, null))) {
        if (was == null) {
          was = new java.util.HashSet<Entity>();
        }
        was.add(entity_f);
        if (!(was.contains(duplicatedIssue))) {
          Entity root = ((IssueImpl)DnqUtils.getPersistentClassInstance(duplicatedIssue, "Issue")).duplicatesRootSearch(was, duplicatedIssue);
          if (!(EntityOperations.equals(root, null))) {
            return root;
          }
        }
      }
    }
    return entity_f;
  }

  /**
   * Starts the root search with no visited set; duplicatesRootSearch creates it at the first
   * neighbour.
   */
  public Entity getRootDuplicate(Entity entity) {
    final Entity entity_f = entity;
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).duplicatesRootSearch(null, entity_f);
  }

  /**
   * The raw comments link is checked first as a cheap test, and only then the permission-filtered
   * query. Comments flagged as deleted count here, because exceptDeleted is false.
   */
  public boolean hasComments(Entity entity) {
    final Entity entity_f = entity;
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity_f, "comments"))) && !(QueryOperations.isEmpty(IssueImpl.this.getAccessibleComments(false, entity_f)));
  }

  public boolean hasTags(Entity entity) {
    final Entity entity_f = entity;
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity_f, "tags")));
  }

  /**
   * Uses the READ_COMMENT permission of the current user in the issue's project.
   */
  public long getCommentsCount(Entity entity) {
    final Entity entity_f = entity;
    Entity me = CurrentUserResidence.getResident();
    boolean canReadComments = ((UserImpl)DnqUtils.getPersistentClassInstance(me, "User")).hasPermission(Permission.READ_COMMENT, AssociationSemantics.getToOne(entity_f, "project"), me);
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getCommentsCount(canReadComments, entity);
  }

  /**
   * The stored commentsCount is trusted only when the reader may read comments and the value is 0
   * or more. A null count, or the -1 written by updateCommentsCount when a secured comment exists,
   * falls back to counting the accessible non-deleted comments with a query.
   */
  public long getCommentsCount(boolean canReadComments, final Entity entity) {
    if (canReadComments) {
      Integer c = (Integer)PrimitiveAssociationSemantics.get(entity, "commentsCount", Integer.class, null);
      if (c != null && c >= 0) {
        return c;
      }
    }
    return QueryOperations.getSize(IssueImpl.this.getAccessibleComments(true, canReadComments, entity));
  }

  public Iterable<Entity> getComments(Entity entity) {
    return getComments(true, entity);
  }

  /**
   * Finds comments through their "threadIssue" link, not through the issue's "comments"
   * aggregation. With exceptDeleted, only comments whose deleted flag is exactly TRUE are dropped.
   */
  private Iterable<Entity> getComments(boolean exceptDeleted,final Entity entity) {
    Iterable<Entity> issueComments = QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", entity));
    if (exceptDeleted) {
      issueComments = QueryOperations.query(issueComments, "IssueComment", new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)));
    }
    return issueComments;
  }

  public Iterable<Entity> getAccessibleComments(boolean exceptDeleted, Entity entity) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).getAccessibleComments(exceptDeleted, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("IssueComment", Operation.READ, AssociationSemantics.getToOne(entity, "project"), CurrentUserResidence.getResident()), entity);
  }

  /**
   * Without comment read permission, the user sees only comments they authored. With it,
   * IssueCommentImpl.applyPermissions filters the comments.
   */
  private Iterable<Entity> getAccessibleComments(boolean exceptDeleted, boolean canReadComments, final Entity entity) {
    Iterable<Entity> issueComments = getComments(exceptDeleted, entity);
    Entity currentUser = CurrentUserResidence.getResident();
    if (!(canReadComments)) {
      return QueryOperations.query(issueComments, "IssueComment", new LinkEqual("author", currentUser));
    } else {
      return IssueCommentImpl.applyPermissions(issueComments);
    }
  }

  public Iterable<Entity> getAccessibleCommentsSorted(Entity entity) {
    return getAccessibleCommentsSorted(true, entity);
  }

  /**
   * Includes deleted comments and sorts by "created", ascending when asc is true. The permission
   * filtering matches getAccessibleComments.
   */
  public Iterable<Entity> getAccessibleCommentsSorted(boolean asc,final Entity entity) {
    Iterable<Entity> issueComments = QueryOperations.query(getComments(false, entity), "IssueComment", new SortByProperty(null, "created", asc));
    Entity currentUser = CurrentUserResidence.getResident();
    boolean canReadComments = ((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission("IssueComment", Operation.READ, AssociationSemantics.getToOne(entity, "project"), currentUser);
    if (!(canReadComments)) {
      return QueryOperations.query(issueComments, "IssueComment", new LinkEqual("author", currentUser));
    } else {
      return IssueCommentImpl.applyPermissions(issueComments);
    }
  }

  /**
   * Offers the projects where the current user holds CREATE_ISSUE for a new issue and UPDATE_ISSUE
   * for an existing one.
   */
  public Iterable<Entity> getPossibleProjects(Entity entity) {
    final Entity entity_f = entity;
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects((EntityOperations.isNew(entity_f) ? Permission.CREATE_ISSUE : Permission.UPDATE_ISSUE), CurrentUserResidence.getResident());
  }

  public String getJIRAUri(Entity entity) {
    final Entity entity_f = entity;
    return IssueImpl.this.getJIRAUri("", entity_f);
  }

  /**
   * Returns null when the issue has no "jiraId", when there are no integration settings, or when
   * no "jiraUrl" is set. jiraId only gates the result; the path uses the issue's first id. One
   * trailing slash is dropped from the base before "/browse/<firstId>?disableRedirect" and append
   * are added.
   */
  public String getJIRAUri(String append, Entity entity) {
    final String append_f = append;
    final Entity entity_f = entity;
    if ((PrimitiveAssociationSemantics.get(entity_f, "jiraId", String.class, null)) == null) {
      return null;
    }
    Entity jis = JiraIntegrationSettingsImpl.getInstanceDontCreate();
    if (EntityOperations.equals(jis, null)) {
      return null;
    }
    String jiraUrl = (String)PrimitiveAssociationSemantics.get(jis, "jiraUrl", String.class, null);
    if (jiraUrl == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    if (!(jiraUrl.endsWith("/"))) {
      builder.append(jiraUrl);
    } else {
      builder.append(jiraUrl.substring(0, jiraUrl.length() - 1));
    }
    builder.append("/browse/");
    IssueImpl.this.appendFirstId(builder, entity_f);
    builder.append("?disableRedirect");
    builder.append(append_f);
    return builder.toString();
  }

  /**
   * A moved issue is addressed by its first trace key, which holds the project and number it had
   * before the move. An issue with no trace key falls back to the current id.
   */
  private void appendFirstId(final StringBuilder builder, Entity entity) {
    Entity firstKey = QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "projectTrace"));
    if (EntityOperations.equals(firstKey, null)) {
      IssueImpl.this.appendId(builder, entity);
    } else {
      ((IssueKeyImpl)DnqUtils.getPersistentClassInstance(firstKey, "IssueKey")).appendId(builder, firstKey);
    }
  }

  /**
   * For every ProjectCustomField of the issue's current project, the field's default values are
   * written through its prototype. A null project finds no fields here.
   */
  private void setDefaultCustomFieldValues(Entity entity) {
    for (final Entity cf : Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", AssociationSemantics.getToOne(entity, "project"))))) {
      ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(entity, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getDefaultValues(cf), AssociationSemantics.getToOne(cf, "prototype"));
    }
  }

  /**
   * The user argument is not consulted. The result equals getInternalUrl without a project key.
   */
  public String getUrl(final Entity user, Entity entity) {
    final Entity entity_f = entity;
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getInternalUrl(null, entity);
  }

  /**
   * Drafts have no URL and throw an IllegalStateException with a localized message. A non-local
   * builder thread context is opened for URL generation and closed in finally, even when
   * generation fails.
   */
  public String getUrl(Entity entity) {
    final Entity entity_f = entity;
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).isDraft(entity_f)) {
      throw new IllegalStateException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Can_t_get_url_for_not_reported_issue", new Object[]{}));
    }
    String url;
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      url = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", IssueImpl.this.getId(entity_f), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))});
    } finally {
      BuilderThreadContext.close();
    }
    return url;
  }

  /**
   * Adds a "projectKey" query parameter beside "issueId" only when projectKey is not null.
   */
  public String getInternalUrl(String projectKey, Entity entity) {
    final String projectKey_f = projectKey;
    final Entity entity_f = entity;
    return (projectKey_f != null ? (String) UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", IssueImpl.this.getId(entity_f), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", projectKey_f, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))}) : (String) UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", IssueImpl.this.getId(entity_f), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))}));
  }

  /**
   * Collects the distinct watch rules of all the issue's tags, keeps those matching at least one
   * of the given rule types, and returns their distinct owners that can READ this issue.
   */
  public Iterable<Entity> getTagWatchers(RuleType[] ruleTypes, Entity entity) {
    final RuleType[] ruleTypes_f = ruleTypes;
    final Entity entity_f = entity;
    Iterable<Entity> watchRules = QueryOperations.selectManyDistinct(AssociationSemantics.getToMany(entity_f, "tags"), "watchRules");
    Iterable<Entity> filteredRules = null;
    for (final RuleType ruleType : ruleTypes_f) {
      filteredRules = QueryOperations.union(Sequence.fromIterable(watchRules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(it, "WatchRule")).is(ruleType, it);
        }
      }), filteredRules);
    }
    return Sequence.fromIterable(QueryOperations.selectDistinct(filteredRules, "owner")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return IssueImpl.this.isAccessible(Operation.READ, it, entity_f);
      }
    });
  }

  /**
   * Returns an empty map when the issue is not in a duplicate cluster. Otherwise it covers the
   * other cluster issues visible to the current user in the projects where they may view watchers,
   * and maps every tag watcher of such an issue to it; a watcher seen on several issues keeps the
   * last one.
   */
  public Map<Entity, Entity> getDuplicatesTagWatchers(RuleType[] ruleTypes, final Entity entity) {
    final RuleType[] ruleTypes_f = ruleTypes;
    final Entity entity_f = entity;
    long cluster = (Long)PrimitiveAssociationSemantics.get(entity_f, "duplicateCluster", Long.class, null);
    if (cluster == 0) {
      return Collections.emptyMap();
    }

    final Map<Entity, Entity> result = MapSequence.fromMap(new HashMap<Entity, Entity>());
    final Entity me = CurrentUserResidence.getResident();
    for (final Entity issue : Sequence.fromIterable(QueryOperations.exclude(((UserImpl)DnqUtils.getPersistentClassInstance(me, "User")).applyPermissions(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), ((UserImpl)DnqUtils.getPersistentClassInstance(me, "User")).getProjectsNullable(Permission.VIEW_WATCHERS, me), me), QueryOperations.<Entity>singleton(entity_f)))) {
      for (Entity user : Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getTagWatchers(ruleTypes_f, issue))) {
        MapSequence.fromMap(result).put(user, issue);
      }
    }
    return result;
  }

  public Iterable<Entity> getAccessibleCustomFields(Entity user, final Entity entity) {
    final Entity user_f = user;
    final Entity entity_f = entity;
    return Sequence.fromIterable(((ProjectImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity_f, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(entity_f, "project"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(entity_f, user_f, it);
      }
    });
  }

  public Iterable<Entity> getAccessibleCustomFields(Entity entity) {
    final Entity entity_f = entity;
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getAccessibleCustomFields(CurrentUserResidence.getResident(), entity);
  }

  /**
   * Each prototype's "readPermissionName" is turned into a Permission constant by Enum.valueOf,
   * which throws IllegalArgumentException for a name that is not a constant. The prototypes the
   * current user may read are sorted ascending by "ordinal".
   */
  public Iterable<Entity> getReadAccessiblePrototypes(final Entity entity) {
    final Entity entity_f = entity;
    return QueryOperations.query(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity_f, "project"), "prototypes")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Enum.valueOf(Permission.class, (String)PrimitiveAssociationSemantics.get(it, "readPermissionName", String.class, null)), AssociationSemantics.getToOne(entity_f, "project"), CurrentUserResidence.getResident());
      }
    }), "AbstractCustomFieldPrototype", new SortByProperty(null, "ordinal", true));
  }

  /**
   * For a duplicate root, voting on or reporting any issue in the cluster counts as a vote. For
   * any other issue only a direct vote on it counts.
   */
  public boolean hasVote(Entity user, final Entity entity) {
    final Entity user_f = user;
    final Entity entity_f = entity;
    return IssueImpl.this.isDuplicateRoot(entity_f) ? !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.union(AssociationSemantics.getToMany(user_f, "votedIssues"), QueryOperations.query(null, "Issue", new LinkEqual("reporter", user_f))), IssueImpl.this.getDuplicateCluster(entity_f)))) : Sequence.fromIterable(AssociationSemantics.getToMany(user_f, "votedIssues")).contains(entity_f);
  }

  /**
   * The reporter, guests, and users who already have a vote cannot vote.
   */
  public boolean canVote(final Entity currentUser, final Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) && !((boolean)((boolean)((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser))) && !((boolean)((boolean)((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity)));
  }

  public boolean canChangeProject(Entity entity) {
    final Entity entity_f = entity;
    return (IssueImpl.this.isDraft(entity_f)) || (IssueImpl.this.isAccessible(Operation.PRIVATE_UPDATE, entity_f));
  }

  /**
   * Mirrors canVote, except the user must already hold a vote.
   */
  public boolean canUnvote(final Entity currentUser,final Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) && !((boolean)((boolean)((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser))) && ((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity);
  }

  /**
   * Returns a localized reason when voting is refused, for the reporter or a guest. It returns
   * null after a vote or unvote, and also when vote or unvote decided to do nothing.
   */
  public String toggleVote(Entity entity) {
    final Entity entity_f = entity;
    Entity currentUser = CurrentUserResidence.getResident();
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).hasVote(currentUser, entity)) {
      unvote(currentUser, entity_f);
    } else {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "reporter"), currentUser)) {
        return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_vote_for_an_issue_that_you_reported", new Object[]{});
      } else if (((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
        return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Guest_can_t_vote_for_issues", new Object[]{});
      } else {
        vote(currentUser, entity_f);
      }
    }
    return null;
  }

  /**
   * The stored count is incremented directly. recountVotes may later replace it with the
   * cluster-wide total.
   */
  public void vote(Entity currentUser, Entity entity) {
    final Entity currentUser_f = currentUser;
    final Entity entity_f = entity;
    if (IssueImpl.this.canVote(currentUser_f, entity_f)) {
      UndirectedAssociationSemantics.createManyToMany(entity_f, "voters", "votedIssues", currentUser_f);
      PrimitiveAssociationSemantics.set(entity_f, "votes", (Integer)PrimitiveAssociationSemantics.get(entity_f, "votes", Integer.class, null) + 1, Integer.class);
    }
  }

  /**
   * Removes only the direct voter link. A vote that counts through a duplicate in the cluster is
   * handled in updateVotesForDuplicates.
   */
  public void unvote(Entity currentUser, Entity entity) {
    final Entity currentUser_f = currentUser;
    final Entity entity_f = entity;
    if (IssueImpl.this.canUnvote(currentUser_f, entity_f)) {
      UndirectedAssociationSemantics.removeManyToMany(entity_f, "voters", "votedIssues", currentUser_f);
      PrimitiveAssociationSemantics.set(entity_f, "votes", (Integer)PrimitiveAssociationSemantics.get(entity_f, "votes", Integer.class, null) - 1, Integer.class);
    }
  }

  /**
   * Runs at most once per issue per request when a request data holder exists; the holder is
   * marked only after the count is stored.
   */
  private void recountVotes(final Entity entity) {
    final Entity entity_f = entity;
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null && dto.areVotesRecountedFor(entity_f)) {
      return;
    }
    DirectedLink duplicates = ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    // An issue that has an inward duplicate link is not a root.
    if (!(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getLinkedIssues(entity_f, duplicates)))) {
      // if this is not the root, store only own voters
      PrimitiveAssociationSemantics.set(entity_f, "votes", AssociationSemantics.getToManySize(entity_f, "voters"), Integer.class);
    } else {
      // count distinct voters and reporters across the whole cluster (reporter can be null!)
      final Iterable<Entity> cluster = ListSequence.fromList(((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getDuplicateClusterUnflushed(entity_f)._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });
      Entity reporter = AssociationSemantics.getToOne(entity_f, "reporter");
      // A missing root reporter becomes -1, so no voter or reporter matches it and nobody is
      // excluded.
      long reporterId = ((EntityOperations.equals(reporter, null)) ? -1 : ((UserImpl)DnqUtils.getPersistentClassInstance(reporter, "User")).getPersistentLocalId(reporter));
      // Duplicates are removed by user local id. Example: root reported by U1, and a duplicate
      // reported by U2 with voters U3 and U1; the set becomes {U2, U3}, so votes is 2.
      final LongHashSet votersAndReporters = new LongHashSet();
      for (final Entity issue : Sequence.fromIterable(cluster)) {
        for (Entity user : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters"))) {
          long userId = ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).getPersistentLocalId(user);
          if (userId != reporterId) {
            // we do not count ourselves
            votersAndReporters.add(userId);
          }
        }
        long userId = ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "reporter"), "User")).getPersistentLocalId(AssociationSemantics.getToOne(issue, "reporter"));
        if (userId != reporterId) {
          // we do not count ourselves
          votersAndReporters.add(userId);
        }
      }
      PrimitiveAssociationSemantics.set(entity_f, "votes", votersAndReporters.size(), Integer.class);
    }
    if (dto != null) {
      dto.votesRecountedFor(entity_f);
    }
  }

  public Entity getProject(Entity entity) {
    final Entity entity_f = entity;
    return AssociationSemantics.getToOne(entity_f, "project");
  }

  /**
   * Returns the issue's tags after IssueTagImpl.applyPermissions has filtered them for the given
   * user.
   */
  public Iterable<Entity> getTags(final Entity user, final Entity entity) {
    final Entity user_f = user;
    final Entity entity_f = entity;
    return IssueTagImpl.applyPermissions(user_f, AssociationSemantics.getToMany(entity_f, "tags"));
  }

  public Iterable<Entity> getTags(Entity entity) {
    final Entity entity_f = entity;
    return IssueImpl.this.getTags(CurrentUserResidence.getResident(), entity_f);
  }

  /**
   * Uses the current user's star tag, fetched with getTag(..., false, ...), which may return null,
   * as the tag to exclude.
   */
  public List<Entity> getExplicitTags(Entity entity) {
    final Entity entity_f = entity;
    Entity loggedInUser = CurrentUserResidence.getResident();
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getExplicitTags(((UserImpl)DnqUtils.getPersistentClassInstance(loggedInUser, "User")).getTag(IssueTagImpl.getStar(), false, loggedInUser), loggedInUser, entity);
  }

  /**
   * Keeps the tags the user may read as folders and leaves out the star tag. The result is
   * materialised as a list.
   */
  public List<Entity> getExplicitTags(final Entity star, final Entity user, final Entity entity) {
    final Entity star_f = star;
    final Entity user_f = user;
    final Entity entity_f = entity;
    return Sequence.fromIterable(AssociationSemantics.getToMany(entity_f, "tags")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, user_f, it) && !(EntityOperations.equals(it, star_f));
      }
    }).toListSequence();
  }

  public List<Entity> getExplicitTags(Entity user, Entity entity) {
    final Entity user_f = user;
    final Entity entity_f = entity;
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getExplicitTags(((UserImpl)DnqUtils.getPersistentClassInstance(user_f, "User")).getTag(IssueTagImpl.getStar(), false, user_f), user_f, entity);
  }

  /**
   * Matches tags by exact name and keeps only those the current user can read as folders.
   */
  public boolean hasTag(String name, Entity entity) {
    final String name_f = name;
    final Entity entity_f = entity;
    return !(QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity_f, "tags"), "IssueTag", new PropertyEqual("name", name_f))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(it, "IssueFolder")).isFolderAccessible(Operation.READ, it);
      }
    })));
  }

  public boolean isStarred(Entity entity) {
    final Entity entity_f = entity;
    Entity star = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTag(IssueTagImpl.getStar(), false, CurrentUserResidence.getResident());
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).hasTag(star, entity_f);
  }

  /**
   * Returns false for a null tag without looking at the issue's tags.
   */
  public boolean hasTag(@Nullable Entity tag, Entity entity) {
    final Entity tag_f = tag;
    final Entity entity_f = entity;
    if (EntityOperations.equals(tag_f, null)) {
      return false;
    }
    return QueryOperations.contains(AssociationSemantics.getToMany(entity_f, "tags"), tag_f);
  }

  /**
   * True when the reporter is the last updater and the issue was last updated within the merge
   * wait after creation. Any other updater gives false.
   */
  public boolean isUpdatedOnlyInstantly(Entity entity) {
    final Entity entity_f = entity;
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "updatedBy"), AssociationSemantics.getToOne(entity_f, "reporter"))) {
      // not very good, issue may be changed after create, so if user is reporter, check is rather weak.
      long diff = ((Long)PrimitiveAssociationSemantics.get(entity_f, "updated", null) - (Long)PrimitiveAssociationSemantics.get(entity_f, "created", null));
      return diff < EventMergingJobProcessor.getTimeToWaitBeforeMerge();
    }
    return false;
  }

  /**
   * Returns true when the user was already recorded. Otherwise it records the user and returns
   * false, so only the first call per user sees false.
   */
  public boolean addAndCheckIfNotified(Entity user, Entity entity) {
    final Entity user_f = user;
    final Entity entity_f = entity;
    if (QueryOperations.contains(AssociationSemantics.getToMany(entity_f, "notifiedUsers"), user_f)) {
      return true;
    }
    DirectedAssociationSemantics.createToMany(entity_f, "notifiedUsers", user_f);
    return false;
  }

  public Iterable<Entity> getAttachments(Entity entity) {
    final Entity entity_f = entity;
    return AssociationSemantics.getToMany(entity_f, "attachments");
  }

  /**
   * Clears only the link from the issue; the attachment entities themselves are not removed here.
   */
  public void clearAttachments(Entity entity) {
    final Entity entity_f = entity;
    DirectedAssociationSemantics.clearToMany(entity_f, "attachments");
  }

  public Iterable<Entity> getAttachments(String name, Entity entity) {
    final String name_f = name;
    final Entity entity_f = entity;
    return QueryOperations.query(AssociationSemantics.getToMany(entity_f, "attachments"), "IssueAttachment", new PropertyEqual("name", name_f));
  }

  /**
   * Sets both sides: the issue's "attachments" list and the attachment's "issue" link.
   */
  public void addAttachment(Entity attachment, Entity entity) {
    final Entity attachment_f = attachment;
    final Entity entity_f = entity;
    DirectedAssociationSemantics.createToMany(entity_f, "attachments", attachment_f);
    DirectedAssociationSemantics.setToOne(attachment_f, "issue", entity_f);
  }

  /**
   * Keeps the attachment entity but unlinks it, drops its content blob, and marks it "removed".
   * clear() deletes attachment entities instead.
   */
  public void removeAttachment(Entity attachment, Entity entity) {
    final Entity attachment_f = attachment;
    final Entity entity_f = entity;
    DirectedAssociationSemantics.removeToMany(entity_f, "attachments", attachment_f);
    PrimitiveAssociationSemantics.setBlob(attachment_f, "content", (InputStream) null);
    PrimitiveAssociationSemantics.set(attachment_f, "removed", true, Boolean.class);
  }

  /**
   * Looks only at comments added in the current transaction. It is true for the first one that
   * someone other than u last updated and that u can READ.
   */
  public boolean hasNotOwnVisibleCommentsAdd(final Entity u,Entity entity) {
    final Entity u_f = u;
    final Entity entity_f = entity;
    for (Entity it : AssociationSemantics.getAddedLinks((TransientEntity) entity_f, "comments")) {
      if ((!(EntityOperations.equals(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(it, "IssueComment")).getUpdatedBy(it), u_f)) && ((IssueCommentImpl)DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(u_f, Operation.READ, it))) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when any tag added or removed in the current transaction is readable by u as a folder.
   * Changes to tags u cannot see are ignored.
   */
  public boolean hasTagsChanges(final Entity u,Entity entity) {
    final Entity u_f = u;
    final Entity entity_f = entity;
    for (Entity it : AssociationSemantics.getAddedLinks((TransientEntity) entity_f, "tags")) {
      if (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, u_f, it)) {
        return true;
      }
    }
    for (Entity it : AssociationSemantics.getRemovedLinks((TransientEntity) entity_f, "tags")) {
      if (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, u_f, it)) {
        return true;
      }
    }
    return false;
  }

  public Entity addTag(String name, Entity entity) {
    final String name_f = name;
    final Entity entity_f = entity;
    return IssueTagImpl.addTag(entity_f, name_f);
  }

  public Entity removeTag(String name, Entity entity) {
    final String name_f = name;
    final Entity entity_f = entity;
    return IssueTagImpl.removeTag(entity_f, name_f);
  }

  /**
   * The changed-property names are the prototype ids of the custom fields u can read, so changes
   * to fields hidden from u are not reported.
   */
  public boolean hasPropertiesChanges(final Entity user, final Entity entity) {
    final Entity user_f = user;
    final Entity entity_f = entity;
    List<String> properties = new ArrayList<String>();
    for (Entity pcf : Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getAccessibleCustomFields(user_f, entity))) {
      properties.add(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(pcf, "prototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(pcf, "prototype")));
    }
    return EntityOperations.hasChanges((TransientEntity) entity_f, properties.toArray(new String[properties.size()]));
  }

  public boolean hasSummaryOrDescriptionChanges(final Entity entity) {
    final Entity entity_f = entity;
    return (EntityOperations.hasChanges((TransientEntity) entity_f, "summary")) || (EntityOperations.hasChanges((TransientEntity) entity_f, "description"));
  }

  /**
   * Besides whatever the comment constructor links, "threadIssue" is set explicitly, because
   * getComments finds comments through that link.
   */
  public void addComment(String text, Entity entity) {
    final String text_f = text;
    final Entity entity_f = entity;
    Entity comment = IssueCommentImpl.constructor(text_f, CurrentUserResidence.getResident(), entity_f);
    DirectedAssociationSemantics.setToOne(comment, "threadIssue", entity_f);
  }

  /**
   * Uses the project's "fromEmail" and falls back to the global "smtpFrom" when it is null or
   * empty.
   */
  public String getNotificationEmail(Entity entity) {
    final Entity entity_f = entity;
    String fromEmail = ((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity_f, "project"), "fromEmail", String.class, null));
    if (fromEmail == null || fromEmail.length() == 0) {
      fromEmail = (String)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null);
    }
    return fromEmail;
  }

  /**
   * The sender name falls back the same way, from the project's "fromPersonal" to the global
   * "smtpFromPersonal", and the address comes from getNotificationEmail.
   */
  public void sendMail(String email, final String cc, final String subject, final String body, Entity entity) {
    final String email_f = email;
    final Entity entity_f = entity;
    String fromPersonal = ((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity_f, "project"), "fromPersonal", String.class, null));
    if (fromPersonal == null || fromPersonal.length() == 0) {
      fromPersonal = (String)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "smtpFromPersonal", String.class, null);
    }
    String fromEmail = ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).getNotificationEmail(entity);
    ((SendingEmailController)ServiceLocator.getBean("sendingEmailController")).trySendMail(entity, fromPersonal, fromEmail, email_f, cc, subject, body);
  }

  public void sendMail(String email, final String subject, final String body, final Entity entity) {
    final String email_f = email;
    final Entity entity_f = entity;
    ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).sendMail(email_f, null, subject, body, entity);
  }

  /**
   * Passes the given sender fields on as they are, without the project or global fallbacks.
   */
  public void sendMail(String fromPersonal, String fromEmail, String email, String cc, final String subject, final String body, Entity entity) {
    final String fromPersonal_f = fromPersonal;
    final String fromEmail_f = fromEmail;
    final String email_f = email;
    final String cc_f = cc;
    final Entity entity_f = entity;
  ((SendingEmailController)ServiceLocator.getBean("sendingEmailController")).trySendMail(entity_f, fromPersonal_f, fromEmail_f, email_f, cc_f, subject, body);
  }

  /**
   * Renders the wiki text with scripts disabled, in the context of this issue, with workflow mode
   * on and the issue's attribute filter. The result is wrapped in the builder's indent and a
   * trailing new line.
   */
  public String wikify(final String text,final Entity entity) {
    final Entity entity_f = entity;
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(text)).setCharismaWikiProcessor_noJS(true).setIssueLinkissue(entity_f).setCharismaWikiProcessor_fromWorkflow(true).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(entity_f)).processSafe(builderContext));
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * An issue moving back to a project where it already has a trace key gets its old number back.
   * Otherwise it draws the project's next number, or 0 when there is no project.
   */
  private void assignIssueNumberToMovedIssue(final Entity entity) {
    Entity project = AssociationSemantics.getToOne(entity, "project");
    Entity issueKey = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "projectTrace"), "IssueKey", new LinkEqual("project", project)));
    if (EntityOperations.equals(issueKey, null)) {
      PrimitiveAssociationSemantics.set(entity, "numberInProject", (long) (EntityOperations.equals(project, null) ? 0 : ((ProjectImpl)DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project)), Long.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "numberInProject", (Long)PrimitiveAssociationSemantics.get(issueKey, "numberInProject", Long.class, null), Long.class);
    }
  }

  /**
   * Each field of the previous project first moves its value over to the new project. Afterwards,
   * every field of the new project that cannot be empty and still has no value gets its default
   * values.
   */
  private void clearFieldsOnMovedIssue(final Entity entity) {
    Entity prevProject = AssociationSemantics.getOldValue((TransientEntity) entity, "project");
    if (!(EntityOperations.equals(prevProject, null))) {
      Sequence.fromIterable(AssociationSemantics.getToMany(prevProject, "fields")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).moveValue(entity, AssociationSemantics.getToOne(entity, "project"), it);
        }
      });
    }
    Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((boolean)((boolean)(Boolean)PrimitiveAssociationSemantics.get(it, "canBeEmpty", Boolean.class, null))) && (Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getValues(entity, AssociationSemantics.getToOne(it, "prototype"))).isEmpty());
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValues(entity, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getDefaultValues(it), AssociationSemantics.getToOne(it, "prototype"));
      }
    });
  }

  /**
   * Takes the next number of the issue's current project.
   */
  private void resetNumberInProject(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "numberInProject", (long) ((ProjectImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "project"), "Project")).nextIssueNumber(AssociationSemantics.getToOne(entity, "project")), Long.class);
  }

  /**
   * Drafts get only the localized draft label. A number of 0 or below, still unassigned, prints as
   * "???", for example "ABC-???".
   */
  private void appendId(final StringBuilder builder,Entity entity) {
    final Entity entity_f = entity;
    if (IssueImpl.this.isDraft(entity_f)) {
      builder.append(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Draft", new Object[]{}));
      return;
    }
    builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null));
    builder.append('-');
    long numberInProject = ((Long)PrimitiveAssociationSemantics.get(entity_f, "numberInProject", Long.class, null));
    if (numberInProject <= 0) {
      builder.append("???");
    } else {
      builder.append(numberInProject);
    }
  }

  /**
   * Runs in afterWorkflow and decides which issues need their vote totals recomputed after
   * duplicate links or votes changed. The HashSet merges repeated entries, and null entries are
   * skipped at the end.
   */
  private void updateVotesForDuplicates(final Entity entity) {
    final Set<Entity> toRecount = new HashSet<Entity>();
    DirectedLink duplicates = ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    // The issue this one duplicated before the transaction, taken from the links removed on the
    // inward duplicate side.
    Entity oldDup = QueryOperations.getFirst(IssueLinkPrototypeUtil.getRemoveLinkedIssues(entity, duplicates));
    if (!(EntityOperations.equals(oldDup, null))) {
      try {
        // reload the previous duplicate; it may already be removed in the database
        oldDup = DnqUtils.fromPersistentId(DnqUtils.toPersistentId(oldDup));
      } catch (EntityRemovedInDatabaseException eride) {
        oldDup = null;
      }
    }
    Entity newDup = QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates));
    // A drop in "votes" while the current user is no longer among the voters is treated as this
    // user withdrawing. The user's direct votes are then removed from every issue in the cluster
    // that still lists them, and those issues are recounted.
    if (((Integer)PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "votes", Integer.class, null)) > ((Integer)PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null)) && !(QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), CurrentUserResidence.getResident()))) {
      final Iterable<Entity> cluster = ListSequence.fromList(((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateClusterUnflushed(entity)._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });
      Sequence.fromIterable(cluster).visitAll(new IVisitor<Entity>() {
        public void visit(Entity issue) {
          if ((Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).isNotEmpty() || !(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) issue, "voters")))) && Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).contains(CurrentUserResidence.getResident())) {
            UndirectedAssociationSemantics.removeManyToMany(issue, "voters", "votedIssues", CurrentUserResidence.getResident());
            toRecount.add(issue);
          }
        }
      });
    }
    // Handled only when the duplicate target changed. The old root is recounted if it still
    // exists. The new root is recounted if there was an old target or the issue had votes before.
    // The issue itself is recounted when it joins or leaves duplicate status.
    if (!(EntityOperations.equals(oldDup, newDup))) {
      if (!(EntityOperations.equals(oldDup, null)) && !(EntityOperations.isRemoved(oldDup))) {
        toRecount.add(((IssueImpl)DnqUtils.getPersistentClassInstance(oldDup, "Issue")).getRootDuplicate(oldDup));
      }
      if ((!(EntityOperations.equals(oldDup, null)) || (((Integer)PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "votes", Integer.class, null)) != 0)) && !(EntityOperations.equals(newDup, null))) {
        toRecount.add(((IssueImpl)DnqUtils.getPersistentClassInstance(newDup, "Issue")).getRootDuplicate(newDup));
      }
      if ((EntityOperations.equals(newDup, null)) || (EntityOperations.equals(oldDup, null))) {
        toRecount.add(entity);
      }
    }
    if (EntityOperations.hasChanges((TransientEntity) entity, "voters")) {
      toRecount.add(entity);
    }
    // The issue's current root is always recounted.
    toRecount.add(IssueImpl.this.getRootDuplicate(entity));
    for (Entity issue : toRecount) {
      if (!(EntityOperations.equals(issue, null))) {
        ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).recountVotes(issue);
      }
    }
  }

  /**
   * Counts the non-deleted comments reached through the "comments" link; a missing deleted flag
   * reads as false. Example: three comments with one deleted and none secured store and return 2.
   * The first non-deleted comment with a permitted group stops the count, and -1 is stored and
   * returned.
   */
  public int updateCommentsCount(final Entity entity) {
    int result = 0;
    for (Entity comment : AssociationSemantics.getToMany(entity, "comments")) {
      if (!((boolean)((boolean)(Boolean)PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false)))) {
        result++;
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(comment, "permittedGroup"), null))) {
          // check if there is at least one secured comment.
          PrimitiveAssociationSemantics.set(entity, "commentsCount", -1, Integer.class);
          return -1;
        }
      }
    }
    PrimitiveAssociationSemantics.set(entity, "commentsCount", result, Integer.class);
    return result;
  }

  /**
   * Does nothing unless the issue's links changed. The cluster is rebuilt from the live links,
   * leaving out null and removed issues. With one issue or none left, only the root's
   * duplicateCluster is cleared.
   */
  private void updateDuplicateCluster(final Entity entity) {
    if (IssueLinkPrototypeUtil.hasLinksChanges(entity)) {
      Tuples._2<Entity, List<Entity>> duplicateCluster = getDuplicateClusterUnflushed(entity);
      final Entity root = duplicateCluster._0();
      Iterable<Entity> cluster = ListSequence.fromList(duplicateCluster._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });
      if (QueryOperations.getSize(cluster) <= 1) {
        PrimitiveAssociationSemantics.set(root, "duplicateCluster", null, Long.class);
      } else {
        // All members receive the root's local id plus one. Issues that already carry that id in
        // the store are left untouched, so only newcomers are written.
        final long clusterId = ((IssueImpl)DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root) + 1;
        Iterable<Entity> markedCluster = QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", clusterId));
        // Instantiates the stored-cluster query to reach its underlying iterable. EMPTY means
        // nobody carries the id yet, so every member is written.
        EntityIterableBase clusterInstance = (EntityIterableBase)((EntityIterable)((TreeKeepingEntityIterable)(Object)markedCluster).instantiate()).getSource();
        if (clusterInstance != EntityIterableBase.EMPTY) {
          EntityIdSet clusterSet = clusterInstance.toSet((PersistentStoreTransaction)((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getCurrentTransaction());
          // Each member is looked up by this issue's entity type id together with its own local
          // id.
          int issueTypeId = entity.getId().getTypeId();
          for (Entity issue : Sequence.fromIterable(cluster)) {
            if (!(clusterSet.contains(issueTypeId, ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue)))) {
              PrimitiveAssociationSemantics.set(issue, "duplicateCluster", clusterId, Long.class);
            }
          }
        } else {
          for (Entity issue : Sequence.fromIterable(cluster)) {
            PrimitiveAssociationSemantics.set(issue, "duplicateCluster", clusterId, Long.class);
          }
        }
      }
    }
  }

  /**
   * Returns at once for removed issues. The aggregation-cycle check runs next, before any derived
   * state is touched.
   */
  public void afterWorkflow(Entity entity) {
    final Entity entity_f = entity;
    if (EntityOperations.isRemoved(entity_f)) {
      return;
    }

    // Check issue links for aggregation cycles
    IssueLinkPrototypeUtil.assertNoAggregationLinkCycles(entity_f);

    // if updating permitted group from group to All users, need to remove security
    // or if adding new issue with All users permitted group
    if ((EntityOperations.isNew(entity_f) || EntityOperations.hasChanges((TransientEntity) entity_f, new String[]{"permittedGroup"})) && EntityOperations.equals(AssociationSemantics.getToOne(entity_f, "permittedGroup"), (Entity)ServiceLocator.getBean("allUsersGroup"))) {
      // Choosing the all-users group as permitted group, on a new issue or through a change,
      // clears the group, so such issues are stored as unsecured.
      UndirectedAssociationSemantics.setManyToOne(null, "securedIssues", "permittedGroup", entity_f);
    }
    // Changes limited to reporter, trace, tags, timestamps, voters, votes, notified users, cluster
    // id or "tmp" do not stamp "updated"/"updatedBy". New issues are skipped, because init already
    // stamped them.
    if ((!(EntityOperations.isNew(entity_f)) && EntityOperations.hasChangesExcepting((TransientEntity) entity_f, new String[]{"reporter", "projectTrace", "tags", "updated", "updatedBy", "voters", "votes", "notifiedUsers", "duplicateCluster", "tmp"}))) {
      update(entity_f);
    }
    IssueStateService.updateResolvedDateAndUntag(entity_f);

    // Drafts skip deletion, duplicate and comment-count handling.
    if (!(((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).isDraft(entity_f))) {
      // deleted processing
      if ((Boolean) PrimitiveAssociationSemantics.get(entity_f, "deleted", Boolean.class, null)) {
        // markDeleted runs only in the transaction where "deleted" was switched on.
        if (EntityOperations.hasChanges((TransientEntity) entity_f, "deleted")) {
          IssueImpl.this.markDeleted(entity_f);
        }
      }
      else {
        // duplicate processing
        if (IssueImpl.isDuplicatesProcessingEnabled()) {
          // The cluster is recomputed before the votes. Both use getDuplicateClusterUnflushed,
          // which shares the cached cluster when a request holder exists.
          IssueImpl.this.updateDuplicateCluster(entity_f);
        
          IssueImpl.this.updateVotesForDuplicates(entity_f);
        }
        // Recounts only when the comments changed and nothing was added.
        if ((EntityOperations.hasChanges((TransientEntity) entity_f, "comments")) && QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) entity_f, "comments"))) {
          IssueImpl.this.updateCommentsCount(entity_f);
        }
      }
    }
  }

  /**
   * Returns at once for removed issues. A new issue, or a change to summary or description,
   * re-applies the same normalisation as setSummaryAndDescription.
   */
  public void beforeWorkflow(Entity entity) {
    final Entity entity_f = entity;
    if (EntityOperations.isRemoved(entity_f)) {
      return;
    }
    final boolean isNew = EntityOperations.isNew(entity_f);
    if ((isNew || EntityOperations.hasChanges((TransientEntity) entity_f, "summary")) || EntityOperations.hasChanges((TransientEntity) entity_f, "description")) {
      ((IssueImpl)DnqUtils.getPersistentClassInstance(entity_f, "Issue")).setSummaryAndDescription(((String)PrimitiveAssociationSemantics.get(entity_f, "summary", String.class, null)), PrimitiveAssociationSemantics.getBlobAsString(entity_f, "description"), entity_f);
    }
    final boolean projectChanged = EntityOperations.hasChanges((TransientEntity) entity_f, "project");
    final boolean isDraft = IssueImpl.this.isDraft(entity_f);

    // A newly chosen permitted group must be allowed by the license; otherwise a
    // ConstraintsValidationException with a localized message is thrown.
    if (EntityOperations.hasChanges((TransientEntity) entity_f, "permittedGroup")) {
      // check if permitted group allowed
      if (!(PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.getToOne(entity_f, "permittedGroup")))) {
        throw (EntityOperations.isRemoved(entity_f) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_set_permitted_group_to_issue_due_to_license_restrictions", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_set_permitted_group_to_issue_due_to_license_restrictions", new Object[]{}), (TransientEntity) entity_f)));
      }
    }

    // Project data is reset before the number check below, so a moved issue already carries the
    // number assigned for its new project.
    if (projectChanged) {
      resetProjectData(isDraft, isNew, entity_f);
    }
    // reset id on draft owner changes
    if (!(isDraft) && (isNew || EntityOperations.hasChanges((TransientEntity) entity_f, "draftOwner"))) {
      if ((Long) PrimitiveAssociationSemantics.get(entity_f, "numberInProject", Long.class, null) == 0) {
        IssueImpl.this.resetNumberInProject(entity_f);
      }
      else {
        Sequence.fromIterable(QueryOperations.query(null, "IssueKey", new And(new LinkEqual("project", AssociationSemantics.getToOne(entity_f, "project")), new PropertyEqual("numberInProject", (Long) PrimitiveAssociationSemantics.get(entity_f, "numberInProject", Long.class, null))))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
        ((ObjectCache)ServiceLocator.getBean("issueIdCache")).remove(IssueImpl.this.getId(entity_f));
      }
    }
    // Runs after every move and numbering step, so required custom fields are checked against the
    // final project.
    IssueImpl.this.checkNotNullableCustomFields(entity_f);

    IssueStateService.updateResolvedDateAndUntag(entity_f);
  }

  /**
   * A draft with no summary or description simply takes the new project's defaults. A draft with
   * content, when not new, moves its field values.
   */
  public void resetProjectData(final boolean isDraft, final boolean isNew, final Entity entity) {
    if (isDraft) {
      if ((boolean)((boolean)((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).isEmptySummaryAndDescription(entity))) {
        ((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).setDefaultCustomFieldValues(entity);
      } else {
        if (!(isNew)) {
          IssueImpl.this.clearFieldsOnMovedIssue(entity);
        }
      }
    } else {
      // A saved reported issue moves its field values and takes its number in the new project. The
      // final step records the old project and number as a trace key unless one already exists.
      // Example: ABC-12 moved to project XYZ keeps a key for ABC and 12, so fromId("ABC-12") still
      // finds it.
      if (!(isNew)) {
        ((IssueImpl)DnqUtils.getPersistentClassInstance(entity, "Issue")).clearFieldsOnMovedIssue(entity);
        IssueImpl.this.assignIssueNumberToMovedIssue(entity);
        Entity oldProject = AssociationSemantics.getOldValue((TransientEntity) entity, "project");
        if (!(EntityOperations.equals(oldProject, null)) && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "projectTrace"), "IssueKey", new LinkEqual("project", oldProject)))) {
          final Entity oldProject_f = oldProject;
          DirectedAssociationSemantics.createToMany(entity, "projectTrace", IssueKeyImpl.constructor(oldProject_f, ((Long)PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "numberInProject", Long.class, null))));
        }
      }
    }
    // Runs in every case, so comments always follow the issue's current project.
    IssueImpl.this.moveComments(entity);
  }

  /**
   * Fields whose "canBeEmpty" is not TRUE, null included, must hold a value. The first empty one
   * throws, and the message names the issue id and the field.
   */
  private void checkNotNullableCustomFields(final Entity entity) {
    for (Entity notNullableCf : Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new And(new LinkEqual("project", AssociationSemantics.getToOne(entity, "project")), new UnaryNot(new PropertyEqual("canBeEmpty", Boolean.TRUE)))))) {
      if (Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(notNullableCf, "prototype"), "AbstractCustomFieldPrototype")).getValues(entity, AssociationSemantics.getToOne(notNullableCf, "prototype"))).isEmpty()) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Issue_{0}_has_empty_value_for_field_{1}", new Object[]{IssueImpl.this.getId(entity), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(notNullableCf, "prototype"), "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Issue.Issue_{0}_has_empty_value_for_field_{1}", new Object[]{IssueImpl.this.getId(entity), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(notNullableCf, "prototype"), "name", String.class, null)}), (TransientEntity) entity)));
      }
    }
  }

  /**
   * Sets each comment's project to the issue's current project. The query over "threadIssue" runs
   * only when the "comments" link had at least one comment.
   */
  private void moveComments(final Entity entity) {
    boolean hasComments = false;
    for (Entity comment : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "comments"))) {
      DirectedAssociationSemantics.setToOne(comment, "project", AssociationSemantics.getToOne(entity, "project"));
      hasComments = true;
    }
    if (hasComments) {
      for (Entity comment : Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", entity)))) {
        DirectedAssociationSemantics.setToOne(comment, "project", AssociationSemantics.getToOne(entity, "project"));
      }
    }
  }

  /**
   * Iterates the fields of the source's project and copies each value onto the target, skipping
   * fields without a prototype.
   */
  private void copyCustomFields(final Entity from, final Entity entity) {
    Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(from, "project"), "fields")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        final Entity prototype = AssociationSemantics.getToOne(it, "prototype");
        if (!(EntityOperations.equals(prototype, null))) {
          ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(entity, ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(from, prototype), prototype);
        }
      }
    });
  }

  /**
   * Goes through the registered instance, so run() must have been called before the first issue is
   * created.
   */
  public static Entity constructor(Entity reporter, Entity project) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(reporter, project, __ENTITY_TYPE__);
  }

  private static Entity constructor(Entity copy) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(copy, __ENTITY_TYPE__);
  }

  /**
   * Returns null for a null id. First it tries the shared id cache, guarded by a lock on the
   * cache. A cached id is trusted only if the entity still exists in the store and in the current
   * session and is not flagged deleted; otherwise the entry is evicted.
   */
  public static Entity fromId(String id) {
    final String id_f = id;
    if (id_f == null) {
      return null;
    }
    Entity result = null;
    final ObjectCache<String, EntityId> idCache = (ObjectCache)ServiceLocator.getBean("issueIdCache");
    EntityId resultId;
    synchronized (idCache) {
      resultId = idCache.tryKey(id_f);
    }
    if (resultId != null) {
      Entity entity = ((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getEntity(resultId);
      if (!(EntityOperations.isRemoved(entity))) {

        entity = DnqUtils.getCurrentTransientSession().getEntity(resultId);
        if ((EntityOperations.isRemoved(entity)) || ((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(entity, "Issue"), "deleted", Boolean.class, null))) {
          removeIssueFromCache(idCache, id_f);
        } else {
          result = DnqUtils.cast(entity, "Issue");
        }
      } else {
        removeIssueFromCache(idCache, id_f);
      }
    }
    if (EntityOperations.equals(result, null)) {
      // "ABC-12" splits into the project shortName "ABC" and the number 12. Only the first two
      // parts are used, and ids with fewer than two parts, unknown projects or numbers below 1
      // return null.
      String[] parts = id_f.split("-");
      if (parts.length < 2) {
        return null;
      }
      final Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", parts[0])));
      if (EntityOperations.equals(project, null)) {
        return null;
      }
      final long numberInProject = IssueImpl.parseNumberInProject(parts[1]);
      if (numberInProject < 1) {
        return null;
      }
      result = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject)), new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)))));
      // When no live issue holds this number, a trace key with the same project and number leads
      // to the issue that has since moved away.
      if (EntityOperations.equals(result, null)) {
        Entity key = QueryOperations.getFirst(QueryOperations.query(null, "IssueKey", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject))));
        if (!(EntityOperations.equals(key, null))) {
          result = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new LinkEqual("projectTrace", key), new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)))));
        }
      }
      if (!(EntityOperations.equals(result, null))) {
        // Only a successful lookup is cached, and an entry another thread stored in the meantime
        // is kept.
        synchronized (idCache) {
          if (idCache.getObject(id_f) == null) {
            idCache.cacheObject(id_f, result.getId());
          }
        }
      }
    }
    return result;
  }

  private static void removeIssueFromCache(final ObjectCache<String, EntityId> idCache, String id) {
    final String id_f = id;
    synchronized (idCache) {
      idCache.remove(id_f);
    }
  }

  /**
   * Keeps issues that have no draft owner and whose deleted flag is not TRUE.
   */
  public static Iterable<Entity> excludeDraftsAndDeleted(Iterable<Entity> issues) {
    final Iterable<Entity> issues_f = issues;
    return QueryOperations.query(issues_f, "Issue", new And(new LinkEqual("draftOwner", null), new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE))));
  }

  /**
   * Returns issues matching a partly typed id, with no permission filtering and no sort order.
   * Without a dash part, a number such as "12" searches the number prefix in the preferred
   * project, or in every project when none is given, while text such as "AB" takes all issues of
   * the projects whose shortName starts with it.
   */
  public static Iterable<Entity> getIssuesByPrefixUnsecuredUnsorted(String prefix, Entity preferableProject) {
    final String prefix_f = prefix;
    final Entity preferableProject_f = preferableProject;
    Iterable<Entity> result = QueryOperations.empty("Issue");
    if (prefix_f == null) {
      return result;
    }
    String[] prefixes = prefix_f.split("-");
    // Java's split drops trailing empty strings, so "-" yields no parts and an empty result, while
    // "ABC-" yields just "ABC" and takes the branch without a dash.
    if (prefixes.length == 0) {
      return result;
    }
    if (((prefix_f.indexOf("-") == -1) || (prefixes.length == 1))) {
      final long numericPrefix = IssueImpl.parseNumberInProject(prefixes[0]);
      if (numericPrefix <= 0) {
        for (Entity p : Sequence.fromIterable(QueryOperations.query(null, "Project", new PropertyStartsWith("shortName", prefixes[0])))) {
          result = QueryOperations.concat(result, AssociationSemantics.getToMany(p, "issues"));
        }
      } else {
        for (Entity p : Sequence.fromIterable((EntityOperations.equals(preferableProject_f, null) ? QueryOperations.queryGetAll("Project") : QueryOperations.<Entity>singleton(preferableProject_f)))) {
          result = QueryOperations.concat(result, ((ProjectImpl)DnqUtils.getPersistentClassInstance(p, "Project")).getIssuesByNumberPrefix(numericPrefix, p));
        }
      }
    } else {
      // "ABC-1" needs a project named exactly "ABC" and a number of 1 or more, and then takes its
      // issues by number prefix 1.
      Iterable<Entity> projects = QueryOperations.query(null, "Project", new PropertyEqual("shortName", prefixes[0]));
      if (QueryOperations.isEmpty(projects)) {
        return result;
      }
      long numberInProject = IssueImpl.parseNumberInProject(prefixes[1]);
      if (numberInProject <= 0) {
        return result;
      }
      for (Entity p : Sequence.fromIterable(projects)) {
        result = QueryOperations.concat(result, ((ProjectImpl)DnqUtils.getPersistentClassInstance(p, "Project")).getIssuesByNumberPrefix(numberInProject, p));
      }
    }
    return result;
  }

  /**
   * Any parse failure, a null or non-numeric string included, becomes -1. Callers treat values of
   * 0 or below as no number.
   */
  private static long parseNumberInProject(final String numStr) {
    final String numStr_f = numStr;
    try {
      return Long.parseLong(numStr_f);
    } catch (Exception e) {
      return -1;
    }
  }

  public static Iterable<Entity> getIssuesWithAttachments() {
    return QueryOperations.query(null, "Issue", new LinkNotNull("attachments"));
  }

  public static void setUpdateEnabled(boolean value) {
    final boolean value_f = value;
    if (value_f) {
      IssueImpl.DISABLE_UPDATE.remove();
    } else {
      IssueImpl.DISABLE_UPDATE.set(Boolean.TRUE);
    }
  }

  public static void setDuplicatesProcessingEnabled(boolean value) {
    final boolean value_f = value;
    if (value_f) {
      IssueImpl.DISABLE_DUPLICATES_PROCESSING.remove();
    } else {
      IssueImpl.DISABLE_DUPLICATES_PROCESSING.set(Boolean.TRUE);
    }
  }

  public static boolean isUpdateEnabled() {
    Boolean b = IssueImpl.DISABLE_UPDATE.get();
    return (b == null || !b);
  }

  public static boolean isDuplicatesProcessingEnabled() {
    final Boolean disabled = IssueImpl.DISABLE_DUPLICATES_PROCESSING.get();
    return disabled == null || !disabled;
  }

  /**
   * Unlike the plain constructor, this assigns the project's next number immediately instead of
   * waiting for beforeWorkflow.
   */
  public static Entity createIssueWithNumberInProject(Entity reporter, Entity project) {
    final Entity reporter_f = reporter;
    final Entity project_f = project;
    Entity issue = IssueImpl.constructor(reporter_f, project_f);
    ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).resetNumberInProject(issue);
    return issue;
  }

  public static Entity createDraft(Entity owner, Entity project) {
    final Entity owner_f = owner;
    final Entity project_f = project;
    return IssueImpl.createDraft(owner_f, project_f, false);
  }

  /**
   * The owner link makes the new issue a draft, and "tmp" stores the given flag.
   */
  public static Entity createDraft(Entity owner, Entity project, boolean tmp) {
    Entity issue = IssueImpl.constructor(owner, project);
    UndirectedAssociationSemantics.setManyToOne(owner, "draft", "draftOwner", issue);
    PrimitiveAssociationSemantics.set(issue, "tmp", tmp, Boolean.class);
    return issue;
  }

  public static Iterable<Entity> getDrafts(Entity project) {
    final Entity project_f = project;
    return QueryOperations.query(null, "Issue", new And(new LinkEqual("project", project_f), new UnaryNot(new LinkEqual("draftOwner", null))));
  }

  public static Iterable<Entity> getNonDrafts() {
    return QueryOperations.query(null, "Issue", new LinkEqual("draftOwner", null));
  }

  private static boolean isEqualNullSafe(Object first, Object second) {
    final Object first_f = first;
    final Object second_f = second;
    return (first_f != null ? first_f.equals(second_f) : first_f == second_f);
  }

  /**
   * Only null and "" count as empty; a string of spaces does not.
   */
  public static boolean isEmptyText(String text) {
    final String text_f = text;
    return !(text_f != null && !text_f.isEmpty());
  }

  public static boolean isEmptyDescription(String text) {
    return IssueImpl.isEmptyText(text);
  }

  public static boolean isEmptySummary(String text) {
    return IssueImpl.isEmptyText(text);
  }
  public List<Entity> getMergedHistory(Entity entity) {
    return getMergedHistory(entity, ListSequence.fromList(EntityOperations.getHistory(entity)).toListSequence());
  }

  public static Iterable<Entity> removeDrafts(Iterable<Entity> results) {
    return QueryOperations.query(results, "Issue", new LinkEqual("draftOwner", null));
  }

  /**
   * Walks the reversed history and groups consecutive snapshots. A group ends when a snapshot
   * comes at least the send wait after the group's first snapshot, or comes from another user, and
   * the group's last snapshot is kept. Example with a 10-unit wait: s1 at 0, s2 at 1 and s3 at
   * 100, all by one user, keep s2. s3 is then merged into the issue itself when the issue's own
   * time is within the wait, so the result is [s2].
   */
  public static List<Entity> getMergedHistory(final Entity issue, List<Entity> _history) {
    final Iterator<Entity> i = Sequence.fromIterable(QueryOperations.reverse(_history)).iterator();
    List<Entity> mergedHistory = ListSequence.fromList(new ArrayList<Entity>());
    if (i.hasNext()) {
      Entity prev = i.next();
      Entity next = prev;
      outer:
      while (true) {
        Long prevHistoryUpdated = EventImportUtil.getHistoryUpdated(prev);
        Entity prevHistoryUpdatedBy = EventImportUtil.getHistoryUpdatedBy(prev);
        boolean last;
        do {
          last = !(i.hasNext());
          Entity oldNext = next;
          // After the last snapshot the issue itself serves as the next point, so the final group
          // is closed against the current state.
          next = last ? issue : i.next();
          long timeDiff = EventImportUtil.getHistoryUpdated(next) - prevHistoryUpdated;
          // a new group starts after a pause or when another user made the change
          if (timeDiff >= NotificationJobProcessor.getTimeToWaitBeforeSend() || !(EntityOperations.equals(EventImportUtil.getHistoryUpdatedBy(next), prevHistoryUpdatedBy))) {
            ListSequence.fromList(mergedHistory).addElement(oldNext);
            if (last) {
              return mergedHistory;
            }
            prev = next;
            continue outer;
          }
        } while (!(last));
        return mergedHistory;
      }
    }
    return mergedHistory;
  }

  protected static Log log = LogFactory.getLog(IssueImpl.class);
}
