/*
 * Implements the persistent behaviour of Project entities. Static constructors create a project
 * through the registered instance, and `init` checks the license before setting the name, short
 * name and creator. Before each flush, the name and short name are validated. New projects get
 * auto-attached custom fields, and renamed projects get their default "unassigned" saved query
 * rewritten. A per-project sequence hands out issue numbers. Access checks delegate to the user's
 * permission checks. `deleteProject` removes issues and then issue keys in batched transactions
 * before removing the project itself.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.persistence.security.RoleImpl;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.FieldRelatedUserConstraintValidationException;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class ProjectImpl extends IssueFolderImpl {
  /**
   * Entity type key used to register this instance and to fetch it again through DnqUtils in the
   * static constructors.
   */
  private static String __ENTITY_TYPE__ = "Project";

  /**
   * Registers this object as the persistent class instance for "Project". The static constructors
   * and the casts through getPersistentClassInstance resolve to whatever was registered here.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the base entity and then initializes it with the current resident user as creator. A
   * failing license check in init surfaces after the base entity already exists.
   */
  protected Entity _constructor(String name, String shortName, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    init(name, shortName, CurrentUserResidence.getResident(), entity);
    return entity;
  }

  /**
   * Same as the other constructor, but the creator is passed in explicitly instead of being taken
   * from the current resident.
   */
  protected Entity _constructor(String name, String shortName, Entity createdBy, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    init(name, shortName, createdBy, entity);
    return entity;
  }

  /**
   * Gives readable messages when something still points at a project through the createdBy or
   * leader link. Any other link name gets a plain violation built from the name alone, with no
   * custom description.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("createdBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutCreatorOf(entity);
            }
          });
        }
      };
    } else if ("leader".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutLeaderOf(entity);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * Detaches this project from every UserRole that lists it. A role whose project list becomes
   * empty has its role link cleared and is then removed. The lead's saved query is deleted and the
   * deletion is logged, and only after that does the superclass destructor run.
   */
  public void destructor(final Entity entity) {
    Sequence.fromIterable(QueryOperations.query(null, "UserRole", new LinkEqual("projects", entity))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(it, "projects", entity);
        if (Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).isEmpty()) {
          DirectedAssociationSemantics.setToOne(it, "role", null);
          EntityOperations.remove(it);
        }
      }
    });
    ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).deleteRelatedQueries(entity);
    SecurityLog.info("project " + PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()) + " deleted");
    super.destructor(entity);
  }

  /**
   * The text is built from the stored old values of name and shortName, so during a rename it
   * shows the pre-change name, for example "Demo (DM)". The superclass result is not used.
   */
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    return PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "name", String.class, IssueFolderImpl.getNullName()) + " (" + PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "shortName", String.class, null) + ")";
  }

  /**
   * Looks up the default saved query by three values: the leader's search request, the short name
   * and the assignee field's null-value text. The query is removed only if one was found.
   */
  private void deleteRelatedQueries(Entity entity) {
    Entity unassignedInProject = DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(SearchRequestImpl.getSearchRequest(AssociationSemantics.getToOne(entity, "leader"), false), PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null), PrimitiveAssociationSemantics.get(IssueAssigneeService.getAssigneeField(entity), "nullValueText", String.class, null), false);
    if (!EntityOperations.equals(unassignedInProject, null)) {
      EntityOperations.remove(unassignedInProject);
    }
  }

  /**
   * Keeps the project lead's "unassigned in project" saved query in step with a rename. The query
   * is found under the old key, then its name and query text are rebuilt from the new short name.
   */
  private void updateRelatedQueries(Entity entity) {
    String undefinedAssignee = PrimitiveAssociationSemantics.get(IssueAssigneeService.getAssigneeField(entity), "nullValueText", String.class, null);
    // The saved query is still keyed by the old leader and short name
    Entity unassignedInProject = DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(SearchRequestImpl.getSearchRequest(EntityOperations.hasChanges((TransientEntity) entity, "leader") ? AssociationSemantics.getOldValue((TransientEntity) entity, "leader") : AssociationSemantics.getToOne(entity, "leader")), PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "shortName", String.class, null), undefinedAssignee, false);
    if (!EntityOperations.equals(unassignedInProject, null)) {
      // Both the localized title and the query string embed the current short name, so renaming
      // the project ID from "DM" to "DMX" rewrites both.
      PrimitiveAssociationSemantics.set(unassignedInProject, "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.unassigned_in_project_name", PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null)), String.class);
      PrimitiveAssociationSemantics.set(unassignedInProject, "query", DefaultSavedQueriesContainer.getUnassignedInProjectQuery(PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null), undefinedAssignee), String.class);
    }
  }

  public String getName(Entity entity) {
    return "Project";
  }

  /**
   * All checks run only when both name and shortName are non-empty. In order, the block trims the
   * name, rejects reserved prefixes and forbidden path characters, and creates auto fields for a
   * new project or rewrites saved queries for a renamed one. Last, it checks the short-name
   * pattern.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (isNotEmptyName(PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName())) && isNotEmptyShortName(PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null))) {
      // Trimming happens before the prefix check, so a name of " $t$-x" becomes "$t$-x" and is
      // then rejected.
      PrimitiveAssociationSemantics.set(entity, "name", trimOrNull(PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName())), String.class);
      // Applied only to new projects or changed names, so an existing project that already has
      // such a name passes unrelated edits.
      if ((EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "name")) && (PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()).startsWith("$t$-") || PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()).startsWith("$s$-"))) {
        throw new ConstraintsValidationException(new FieldRelatedUserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project_name_can_not_start_with_{0}-_or_with_{1}-", "$t$", "$s$"), (TransientEntity) entity, "name"));
      }
      Constraints.assertNoForbiddenPathChars(entity, "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.name"));
      if (EntityOperations.isNew(entity)) {
        // For a new project, each auto-attached prototype not already among the prototypes of the
        // project's fields is asked, through its type, for this project's custom field. Excluding
        // the prototypes already present keeps one field per prototype.
        for (Entity customFieldPrototype : Sequence.fromIterable(QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("autoAttached", true)), QueryOperations.selectDistinct(AssociationSemantics.getToMany(entity, "fields"), "prototype")))) {
          ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getType(customFieldPrototype).getProjectCustomField(entity, customFieldPrototype);
        }
      } else if (EntityOperations.hasChanges((TransientEntity) entity, "shortName") || EntityOperations.hasChanges((TransientEntity) entity, "name")) {
        ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).updateRelatedQueries(entity);
      }
      // Short names must be one or more ASCII letters, digits or underscores, the same pattern as
      // PROJECT_SHORT_NAME_REGEX. "MY_PRJ1" passes; "MY-PRJ" or "É1" raise an error tied to the
      // shortName field.
      if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "shortName")) {
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[a-zA-Z0-9_]+");
        boolean matches = pattern.matcher(PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null)).matches();
        if (!(matches)) {
          throw new ConstraintsValidationException(new FieldRelatedUserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Forbidden_characters_in_project_ID_Only_letters_digits_and_underscore_are_allowed"), (TransientEntity) entity, "shortName"));
        }
      }
    }
  }

  /**
   * Increments the per-project sequence. If the increment yields 0, it increments once more, so 0
   * is never returned as an issue number; a fresh sequence answering 0 therefore gives 1.
   */
  public long nextIssueNumber(Entity entity) {
    long result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    if (result == 0) {
      result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    }
    return result;
  }

  /**
   * Overwrites the stored sequence value, which the next call to nextIssueNumber then increments.
   */
  public void setNextIssueNumber(long next, Entity entity) {
    PrimitiveAssociationSemantics.setSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator", next);
  }

  /**
   * With fieldsSorted set, fields are ordered by their own ordinal. Otherwise they are ordered by
   * the ordinal of their linked CustomFieldPrototype, ascending in both cases.
   */
  public Iterable<Entity> getSortedFields(Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "fieldsSorted", Boolean.class, null)) {
      return QueryOperations.query(AssociationSemantics.getToMany(entity, "fields"), "ProjectCustomField", new SortByProperty(null, "ordinal", true));
    } else {
      return QueryOperations.query(AssociationSemantics.getToMany(entity, "fields"), "ProjectCustomField", new SortByLinkProperty(null, "CustomFieldPrototype", "ordinal", "prototype", true));
    }
  }

  /**
   * Checks the request-scoped IssueRequestDataHolder first. On a miss it queries through
   * getProjectCustomFieldRaw and stores the result, null included. With no holder in the current
   * request, every call queries.
   */
  public Entity getProjectCustomField(String name, Entity entity) {
    IssueRequestDataHolder data = IssueRequestDataHolder.get();

    if (data != null && data.hasProjectCustomField(entity, name)) {
      return data.getProjectCustomField(entity, name);
    }
    Entity result = ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).getProjectCustomFieldRaw(name, entity);

    if (data != null) {
      data.setProjectCustomField(entity, name, result);
    }
    return result;
  }

  /**
   * Searches all ProjectCustomField entities for one linked to this project whose prototype's name
   * equals the given name, and takes the first match.
   */
  public Entity getProjectCustomFieldRaw(String name, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(null, "ProjectCustomField", new And(new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype"), new LinkEqual("project", entity))));
  }

  /**
   * Searches only this project's own fields collection for the field whose prototype link is the
   * given prototype.
   */
  public Entity getProjectCustomField(Entity prototype, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
  }

  /**
   * Reads the sequence without incrementing it, unlike nextIssueNumber.
   */
  public long getNextIssueNumber(Entity entity) {
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  public String getQuery(Entity entity) {
    return new QueryBuilder().appendProject(entity).toQuery();
  }

  /**
   * Joins the notificationsConfig base URL, "/editProject/" and the short name; for short name DM
   * the result ends in /editProject/DM.
   */
  public String getSettingsUrl(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null) + "/editProject/" + PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null);
  }

  /**
   * Builds the Issues page URI with folderId set to the short name, p set to the page number and q
   * set to the query text. Each value is converted by the typeConvertManager bean.
   */
  public String getUrlUnsafe(String query, Integer pageNum, Entity entity) {
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  /**
   * A null user falls back to the current resident. If that is also null, no permission filter is
   * applied. Otherwise the project's issues are intersected with all issues the user may see. The
   * optional sort is by the UPDATED field within the given context.
   */
  public Iterable<Entity> getIssues(Entity user, Context context, boolean sort, Entity entity) {
    if (EntityOperations.equals(user, null)) {
      user = CurrentUserResidence.getResident();
    }
    final Entity project = entity;
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", project));
    if (!EntityOperations.equals(user, null)) {
      issues = QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), user), issues);
    }
    if (sort) {
      issues = SortPropertiesUtil.sort(issues, Sequence.<SortProperty>singleton(new FieldSort(PredefinedField.UPDATED, null)), context);
    }
    return issues;
  }

  /**
   * The project argument plays no part: any user in the store with that exact login is found.
   */
  public Entity getUser(String login, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }

  public boolean isArchived(Entity entity) {
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "archived", Boolean.class, null);
  }

  public boolean isAccessible(Entity operation, Entity entity) {
    return isAccessible(OperationImpl.toOperation(operation), entity);
  }

  public boolean isAccessible(Operation operation, Entity entity) {
    return isAccessible(operation, CurrentUserResidence.getResident(), entity);
  }

  /**
   * A project not yet saved is accessible for any operation. Otherwise the user's permission check
   * for the "Project" type decides.
   */
  public boolean isAccessible(Operation operation, Entity user, Entity entity) {
    if (EntityOperations.isNew(entity)) {
      return true;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Project", operation, entity, user);
  }

  /**
   * A new project needs the current user's CREATE_PROJECT permission; an existing one needs UPDATE
   * access.
   */
  public boolean isEditAccessible(Entity entity) {
    boolean result;
    if (EntityOperations.isNew(entity)) {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident());
    } else {
      result = ((boolean) isAccessible(Operation.UPDATE, entity));
    }
    return result;
  }

  /**
   * READ maps to the READ_ISSUE permission on this project, and SHARE is always denied. Any other
   * operation goes through the three-argument isAccessible.
   */
  public boolean isFolderAccessible(Operation operation, Entity user, Entity entity) {
    boolean result;
    if (operation == Operation.READ) {
      result = ((boolean) ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_ISSUE, entity, user));
    } else {
      if (operation == Operation.SHARE) {
        result = ((boolean) false);
      } else {
        result = ((boolean) ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).isAccessible(operation, user, entity));
      }
    }
    return result;
  }

  /**
   * Collects the issues whose number starts with the digits of n. First comes the exact match,
   * then for each extra digit the range n·10^k through n·10^k + 10^k − 1. The loop stops once the
   * range start reaches the sequence value. For example, with n=12 and a sequence at 500, it
   * collects 12, then 120..129, and stops at 1200.
   */
  public Iterable<Entity> getIssuesByNumberPrefix(long n, Entity entity) {
    Iterable<Entity> result = QueryOperations.query(AssociationSemantics.getToMany(entity, "issues"), "Issue", new PropertyEqual("numberInProject", n));
    long max = PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    long step = 1;
    while (true) {
      n *= 10;
      step *= 10;
      if (n >= max) {
        break;
      }
      result = QueryOperations.concat(result, QueryOperations.query(AssociationSemantics.getToMany(entity, "issues"), "Issue", new And(new PropertyRange("numberInProject", n, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(n + step, Long.class)))));
    }
    return result;
  }

  /**
   * The license check runs before any property is set. Creation is logged with the requested name.
   */
  private void init(String name, String shortName, Entity createdBy, Entity entity) {
    checkLicense(entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "shortName", shortName, String.class);
    DirectedAssociationSemantics.setToOne(entity, "createdBy", createdBy);
    SecurityLog.info("project " + name + " created");
  }

  public Iterable<Entity> getQueryProjects(Entity entity) {
    return QueryOperations.singleton(entity);
  }

  public boolean isNotUnpinned(Entity user, Entity entity) {
    return ProjectPinImpl.isPinned(user, entity);
  }

  public void setPinned(Entity user, Boolean value, Entity entity) {
    ProjectPinImpl.setPinned(user, entity, value);
  }

  public String getTitle(Entity entity) {

    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project", PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()));
  }

  /**
   * Matches the pattern the before-flush trigger applies to short names.
   */
  public static final String PROJECT_SHORT_NAME_REGEX = "[a-zA-Z0-9_]+";

  /**
   * Depends on run() having registered the Project instance, because the call is dispatched
   * through that instance.
   */
  public static Entity constructor(String name, String shortName) {
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, __ENTITY_TYPE__);
  }

  public static Entity constructor(String name, String shortName, Entity createdBy) {
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, createdBy, __ENTITY_TYPE__);
  }

  /**
   * Returns null for a null short name without querying. Otherwise it returns the first Project
   * whose shortName equals the argument exactly.
   */
  public static Entity findProject(String shortName) {
    if (shortName == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));
  }

  public static Entity findReadableProject(@Nullable String shortName) {
    return findProjectSecured(shortName, Permission.READ_ISSUE);
  }

  public static Entity findProjectSecured(@Nullable String shortName, Entity toCheck) {
    return findProjectSecured(shortName, RoleImpl.fromDeprecated(toCheck));
  }

  /**
   * Returns null for a null or unknown short name. For an existing project, UserImpl.checkAccess
   * is given a check that the current user holds toCheck on it, together with the localized
   * "project with key not found" message.
   */
  public static Entity findProjectSecured(@Nullable String shortName, final Permission toCheck) {
    if (shortName == null) {
      return null;
    }
    final Entity project = findProject(shortName);
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(toCheck, project, CurrentUserResidence.getResident());
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project_with_key_{0}_is_not_found", shortName));
    return project;
  }

  /**
   * The check is synchronized on the license checker container bean, so concurrent callers count
   * projects one at a time. A limit of Integer.MAX_VALUE means no limit and returns before
   * counting. Otherwise the count of all Project entities is compared with the limit: with 10
   * allowed and 10 present, the check fails.
   */
  public static void checkLicense(Entity p) {
    synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
      int allowedProjects = CharismaLicenseChecker.getProjectCount();
      if (allowedProjects == Integer.MAX_VALUE) {
        return;
      }
      long currentProjects = QueryOperations.getSize(QueryOperations.queryGetAll("Project"));
      if (currentProjects >= allowedProjects) {
        // When p is removed, the error carries only the message. Otherwise it is also tied to p as
        // a transient entity.
        throw (EntityOperations.isRemoved(p) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Can_t_create_project_due_to_license_restrictions_projects_limit_exceeded"))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Can_t_create_project_due_to_license_restrictions_projects_limit_exceeded"), (TransientEntity) p)));
      }
    }
  }

  /**
   * Runs the license check with no entity and turns any exception into false.
   */
  public static boolean licenseAllowToCreateProject() {
    try {
      checkLicense(null);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Removes issues 20 at a time and then issue keys 100 at a time, each batch in its own new
   * transaction. Finally it removes the project in the current session and flushes. Text indexing
   * is suspended and this thread is ignored by the rule engine for the whole run; both are
   * restored in finally blocks even if a batch fails.
   */
  public static void deleteProject(final Entity p) {
    final String name = (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
    SecurityLog.info("project " + name + " scheduled for deletion");
    // A mutable wrapper lets the transaction bodies report whether they removed anything. A loop
    // ends after a transaction that finds nothing to remove.
    final Wrappers._boolean goon = new Wrappers._boolean();
    goon.value = true;
    try {
      TextIndexOperations.getTextIndexManager().suspendIndexing();
      try {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        int c = 0;
        // Issues are removed in bunches, each in its own transaction
        while (goon.value) {
          // Cleared before each batch, so only a batch that actually removes something keeps the
          // loop going.
          goon.value = false;
          _Txn.runNew(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "Issue", new LinkEqual("project", p)), 20))) {
                goon.value = true;
                EntityOperations.remove(issue);
              }
            }
          });
          // Progress is logged every 50 batches. The count c·20 assumes full batches, for example
          // 1000 after 50 batches.
          if (++c % 50 == 0) {
            SecurityLog.info(c * 20 + " issues deleted in project " + name);
          }
        }
        c = 0;
        goon.value = true;
        while (goon.value) {
          goon.value = false;
          _Txn.runNew(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              for (Entity issueKey : Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "IssueKey", new LinkEqual("project", p)), 100))) {
                goon.value = true;
                EntityOperations.remove(issueKey);
              }
            }
          });
          // Logged every 10 key batches, for example 1000 keys after 10 batches.
          if (++c % 10 == 0) {
            SecurityLog.info(c * 100 + " issue keys deleted in project " + name);
          }
        }
        // Runs only after both loops have found nothing more to remove for this project.
        EntityOperations.remove(p);
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }

  /**
   * Null passes through unchanged; any other string loses its leading and trailing whitespace.
   */
  public static String trimOrNull(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * True only for a non-null string of at least one character; whitespace alone counts as
   * non-empty.
   */
  public static boolean isNotEmptyName(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same test as isNotEmptyName, applied to the short name.
   */
  public static boolean isNotEmptyShortName(String str) {
    return str != null && str.length() > 0;
  }
}
