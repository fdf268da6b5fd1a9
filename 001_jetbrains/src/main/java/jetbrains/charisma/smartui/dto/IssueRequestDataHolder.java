/*
 * Caches per-user and per-search-request data for the length of one HTTP request, so issue-list
 * rendering does not look up the same permissions, custom-field metadata or display flags again
 * for every issue. A single instance lives as a servlet request attribute keyed by the class name:
 * get() creates it on first use and getDontCreate() only returns one that already exists. Both
 * return null outside request processing. The constructor reads the current user's settings once.
 * All other values are computed lazily on first access and then kept in maps or nullable fields,
 * keyed by entity id or by project local id.
 */
package jetbrains.charisma.smartui.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

import webr.framework.controller.BaseApplication;

public class IssueRequestDataHolder {
  /**
   * Request-attribute key under which the single instance for the current request is stored.
   */
  private static String NAME = IssueRequestDataHolder.class.getName();

  /**
   * Codes stored in the per-project permission sets built by initPermissions.
   */
  private static int READ_COMMENT = 1;
  private static int CREATE_COMMENT = 2;

  protected static Log log = LogFactory.getLog(IssueRequestDataHolder.class);

  /**
   * Maps a project local id to the comment permission codes the current user holds there.
   */
  private LongHashMap<LongHashSet> projectPermissions = new LongHashMap<LongHashSet>();
  private LongHashMap<Entity> projectPriority = new LongHashMap<Entity>();
  private Map<EntityId, String> pcfToName = new HashMap<EntityId, String>();
  private Map<EntityId, CustomFieldEditorDTO> pcfToEditor = new HashMap<EntityId, CustomFieldEditorDTO>();
  private Map<EntityId, CustomFieldType> nameToType = new HashMap<EntityId, CustomFieldType>();
  private LongHashMap<List<Entity>> projectToVisibleFields = new LongHashMap<List<Entity>>();
  private Map<EntityId, Entity> projectCustomFieldPrototypes = new HashMap<EntityId, Entity>();
  /**
   * Maps an issue's persistent local id to a duplicate cluster supplied by callers. Nothing here
   * computes it.
   */
  private LongHashMap<List<Entity>> duplicateClustersUnflushed = new LongHashMap<List<Entity>>();
  private LongHashSet votesRecounted = new LongHashSet();
  /**
   * Keys are the project id string, '#', and the field name. A value may be null when the lookup
   * found nothing.
   */
  private StringHashMap<Entity> projectCustomFields = new StringHashMap<Entity>();
  /**
   * Stays null until initWatchRules is called. setWatchRuleByWatchFolder and
   * getWatchRuleByWatchFolder need that call first.
   */
  private Map<Entity,Entity> watchFoldersToWatchRules = null;

  /**
   * Boolean wrappers in which null means "not read yet". The first is…Mode call fixes the value
   * for the rest of the request, whatever search request later calls pass.
   */
  private Boolean summaryMode;
  private Boolean hierarchyMode;
  private Boolean descriptionMode;
  private Boolean propertiesMode;
  private Boolean byVisible;

  private Entity propertyVisibility;
  private Boolean priorityVisible;

  /**
   * The first issue passed to isVerticalPropertiesIssuePriorityField, and that issue's priority
   * custom field.
   */
  private Entity verticalPropertiesIssue;
  private Entity verticalPropertiesIssuePriorityField;

  private Entity star;

  private Boolean sidebarHidden;

  /**
   * Filled once by the constructor from the current resident user and never refreshed during the
   * request.
   */
  private Entity myMe;
  private DateTimeZone myMyTimeZone;
  private String myDateFieldFormat;
  private boolean myMyExceptionCollapsed;
  private boolean myHasAccessToCommands;
  private boolean myIsGuest;
  private boolean myVerticalProperties;

  /**
   * Runs only through get(). Every current-user value is read here eagerly, so a holder created
   * with no resident user cannot compute them. Vertical properties start enabled.
   */
  private IssueRequestDataHolder() {
    setMe(CurrentUserResidence.getResident());
    setMyTimeZone(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).getTimeZone(getMe()));
    setDateFieldFormat(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).getDateFieldFormat(getMe()));
    setMyExceptionCollapsed((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getMe(), "profile"), "exceptionsCollapsed", Boolean.class, null));
    setHasAccessToCommands(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasAccessToCommands(getMe()));
    setIsGuest(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).isGuest(getMe()));
    setVerticalProperties(true);
  }

  /**
   * Resolves the field's prototype and asks it for its type, then caches that type by field id. If
   * the type is still null, it throws IllegalStateException instead of returning null.
   */
  @NotNull
  public CustomFieldType getCustomFieldType(Entity field) {
    EntityId id = field.getId();

    CustomFieldType type = nameToType.get(id);

    if (type == null) {
      type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
      nameToType.put(id, type);
    }
    CustomFieldType type1 = type;
    if (type1 == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/dto/IssueRequestDataHolder", "getCustomFieldType"));
    }

    return type1;
  }

  /**
   * Both checks share one lazily built permission set per project. A null project yields false.
   */
  public boolean hasReadCommentPermission(Entity project) {
    return hasPermission(project, READ_COMMENT);
  }

  public boolean hasCreateCommentPermission(Entity project) {
    return hasPermission(project, CREATE_COMMENT);
  }

  /**
   * Caches the first search request's visibility entity. A null association is not remembered, so
   * it is looked up again on the next call.
   */
  public Entity getPropertyVisibility(Entity searchRequest) {
    if (EntityOperations.equals(propertyVisibility, null)) {
      propertyVisibility = AssociationSemantics.getToOne(searchRequest, "propertyVisibility");
    }
    return propertyVisibility;
  }

  /**
   * True when the search request's detail level equals SUMMARY. The answer is cached, so later
   * calls return the first result.
   */
  public boolean isSummaryMode(Entity searchRequest) {
    if (summaryMode == null) {
      summaryMode = EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest), DetailLevelImpl.SUMMARY.get());
    }
    return summaryMode;
  }

  /**
   * Reads the stored showHierarchy flag once. If the stored value is null, unboxing it in the
   * return would fail.
   */
  public boolean isHierarchyMode(Entity searchRequest) {
    if (hierarchyMode == null) {
      hierarchyMode = (Boolean) PrimitiveAssociationSemantics.get(searchRequest, "showHierarchy", Boolean.class, null);
    }
    return hierarchyMode;
  }

  /**
   * Writes the persisted flag and also updates the cache, so later isHierarchyMode calls see the
   * new value without reading the entity again.
   */
  public void setHierarchyMode(Entity searchRequest, boolean value) {
    PrimitiveAssociationSemantics.set(searchRequest, "showHierarchy", Boolean.valueOf(value), Boolean.class);
    this.hierarchyMode = value;
  }

  public boolean isDescriptionMode(Entity searchRequest) {
    if (descriptionMode == null) {
      descriptionMode = EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest), DetailLevelImpl.DESCRIPTION.get());
    }
    return descriptionMode;
  }

  public boolean isPropertiesMode(Entity searchRequest) {
    if (propertiesMode == null) {
      propertiesMode = EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest), DetailLevelImpl.PROPERTIES.get());
    }
    return propertiesMode;
  }

  /**
   * Visibility of the predefined BY field, taken from the property visibility of the first search
   * request passed in.
   */
  public boolean isByVisible(Entity searchRequest) {
    if (byVisible == null) {
      byVisible = PredefinedField.BY.isVisible(getPropertyVisibility(searchRequest));
    }
    return byVisible;
  }

  /**
   * Returns an empty, uncached list when the issue or its project is null. Otherwise it keeps the
   * issue's accessible custom fields whose prototype the DTO marks visible and whose type is not
   * read-only, and caches that list per project. Because of the cache, the visibility argument
   * only matters on the first call for each project.
   */
  public List<Entity> getVisibleFields(Entity issue, final PropertyVisibilityDTO visibility) {
    if (EntityOperations.equals(issue, null) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), null)) {
      return Collections.emptyList();
    }

    long projectId = getEntityLocalId(AssociationSemantics.getToOne(issue, "project"));
    List<Entity> fields = projectToVisibleFields.get(projectId);

    if (fields == null) {
      fields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity field) {
          return visibility.isVisible(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field)) && !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field)) instanceof ReadOnlyFieldType);
        }
      }).toListSequence();
      projectToVisibleFields.put(projectId, fields);
    }

    return fields;
  }

  /**
   * Caches the type-dependent id of each project custom field, keyed by entity id.
   */
  public String getProjectCustomFieldName(Entity field) {
    EntityId id = field.getId();
    String name = pcfToName.get(id);

    if (name == null) {
      name = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getTypeDependentId(field);
      pcfToName.put(id, name);
    }

    return name;
  }

  /**
   * Builds one editor DTO per field id from the field's editor template name. The name and data
   * getters below share that same instance.
   */
  private CustomFieldEditorDTO getProjectCustomFieldEditorDto(Entity field) {
    EntityId id = field.getId();
    CustomFieldEditorDTO dto = pcfToEditor.get(id);

    if (dto == null) {
      String name = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getEditorTemplateName(field);
      dto = new CustomFieldEditorDTO(name, field);
      pcfToEditor.put(id, dto);
    }

    return dto;
  }

  public Object getProjectCustomFieldEditorData(Entity field) {
    return getProjectCustomFieldEditorDto(field).data;
  }

  public String getProjectCustomFieldEditor(Entity field) {
    return getProjectCustomFieldEditorDto(field).name;
  }

  /**
   * Returns null for a null project. A null priority field is stored but still counts as a miss,
   * so IssuePriorityService is asked again on every call for that project.
   */
  @Nullable
  public Entity getPriority(@Nullable Entity project) {
    if (EntityOperations.equals(project, null)) return null;

    long projectId = getEntityLocalId(project);
    Entity field = projectPriority.get(projectId);

    if (EntityOperations.equals(field, null)) {
      field = IssuePriorityService.getPriorityField(project);
      projectPriority.put(projectId, field);
    }
    return field;
  }

  /**
   * Takes the prototype of the first field passed and checks it against the search request's
   * property visibility. That single result answers every later call, whatever field is given.
   */
  public boolean isPriorityVisible(Entity searchRequest, Entity field) {
    if (priorityVisible == null) {
      priorityVisible = ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(getPropertyVisibility(searchRequest), "PropertyVisibility")).isVisible(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), getPropertyVisibility(searchRequest));
    }
    return priorityVisible;
  }

  /**
   * Example: a user who may read but not create comments gets the set {1}, so the create check
   * returns false without asking UserImpl again.
   */
  private boolean hasPermission(Entity project, int permission) {
    if (EntityOperations.equals(project, null)) return false;

    long projectId = getEntityLocalId(project);
    LongHashSet permissions = projectPermissions.get(projectId);

    if (permissions == null) {
      permissions = initPermissions(project);
      projectPermissions.put(projectId, permissions);
    }

    return permissions.contains(permission);
  }

  /**
   * Makes exactly two permission queries for the current user on the project and records the code
   * of each that is granted.
   */
  private LongHashSet initPermissions(Entity project) {
    LongHashSet permissions = new LongHashSet();

    if (((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(Permission.READ_COMMENT, project, getMe())) {
      permissions.add(READ_COMMENT);
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(Permission.CREATE_COMMENT, project, getMe())) {
      permissions.add(CREATE_COMMENT);
    }
    return permissions;
  }

  /**
   * Throws IllegalArgumentException on null. The local id alone is used as the cache key in the
   * project-keyed maps.
   */
  private long getEntityLocalId(@NotNull Entity entity) {
    if (entity == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "e", "jetbrains/charisma/smartui/dto/IssueRequestDataHolder", "getEntityLocalId"));
    }
    return entity.getId().getLocalId();
  }

  /**
   * Caches a prototype only when its transient entity is not read-only. Read-only prototypes are
   * fetched through the association on each call.
   */
  public Entity getCustomFieldPrototype(Entity projectCustomField) {
    EntityId id = projectCustomField.getId();
    Entity prototype = projectCustomFieldPrototypes.get(id);

    if (EntityOperations.equals(prototype, null)) {
      prototype = AssociationSemantics.getToOne(projectCustomField, "prototype");
      if (!((TransientEntity) prototype).isReadonly()) {
        projectCustomFieldPrototypes.put(id, prototype);
      }
    }

    return prototype;
  }

  /**
   * Returns null when no cluster has been set for this root issue in the current request.
   */
  @Nullable
  public List<Entity> getDuplicateClusterUnflushed(Entity root) {
    return duplicateClustersUnflushed.get(((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root));
  }

  public void setDuplicateClusterUnflushed(Entity root, List<Entity> cluster) {
    duplicateClustersUnflushed.put(((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root), cluster);
  }

  /**
   * Marks and checks issues by persistent local id. Adding the same issue twice has no effect.
   */
  public boolean areVotesRecountedFor(Entity issue) {
    return votesRecounted.contains(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue));
  }

  public void votesRecountedFor(Entity issue) {
    votesRecounted.add(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue));
  }

  /**
   * Ignores a null project. A null projectCustomField is stored as a real entry, which records
   * that the lookup was done.
   */
  public void setProjectCustomField(@Nullable Entity project, String name, @Nullable Entity projectCustomField) {
    if (!EntityOperations.equals(project, null)) {
      projectCustomFields.put(project.getId().toString() + '#' + name, projectCustomField);
    }
  }

  /**
   * Uses containsKey, so it reports true even when the stored field is null. That tells "looked
   * up, none found" apart from "not looked up".
   */
  public boolean hasProjectCustomField(@Nullable Entity project, String name) {
    return !EntityOperations.equals(project, null) && projectCustomFields.containsKey(project.getId().toString() + '#' + name);
  }

  @Nullable
  public Entity getProjectCustomField(@Nullable Entity project, String name) {
    return EntityOperations.equals(project, null) ? null :
      projectCustomFields.get(project.getId().toString() + '#' + name);
  }

  public boolean watchRulesInited() {
    return watchFoldersToWatchRules != null;
  }

  /**
   * Replaces any existing map, which drops rules recorded earlier in the request.
   */
  public void initWatchRules() {
    watchFoldersToWatchRules = new HashMap<Entity, Entity>();
  }

  /**
   * Keys the rule by its watchFolder association. A later rule for the same folder replaces the
   * earlier one.
   */
  public void setWatchRuleByWatchFolder(Entity rule) {
    watchFoldersToWatchRules.put(AssociationSemantics.getToOne(rule, "watchFolder"), rule);
  }

  public Entity getWatchRuleByWatchFolder(Entity folder) {
    return watchFoldersToWatchRules.get(folder);
  }

  /**
   * Pins the first issue it sees. A call for a different issue logs a warning and returns false.
   * Example: after calls for issue A, a call for issue B returns false even if cf is B's priority
   * field. The priority project custom field is looked up once and compared with cf.
   */
  public boolean isVerticalPropertiesIssuePriorityField(Entity issue, Entity cf) {
    if (EntityOperations.equals(verticalPropertiesIssue, null)) {
      verticalPropertiesIssue = issue;
    } else if (!EntityOperations.equals(verticalPropertiesIssue, issue)) {
      if (log.isWarnEnabled()) {
        log.warn("This method can be used for vertical properties only and for the same issue only!");
      }
      return false;
    }

    if (EntityOperations.equals(verticalPropertiesIssuePriorityField, null)) {
      verticalPropertiesIssuePriorityField = IssuePriorityService.getPriorityProjectCustomField(issue);
    }

    return EntityOperations.equals(cf, verticalPropertiesIssuePriorityField);
  }

  /**
   * Reads the star tag from the resident user at call time rather than from the cached user. A
   * null result is not remembered, so the lookup repeats.
   */
  public Entity getStar() {
    if (EntityOperations.equals(star, null)) {
      star = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTag(IssueTagImpl.getStar(), false, CurrentUserResidence.getResident());
    }
    return star;
  }

  /**
   * Reads sidebarHidden from the user profile once. A null stored value would fail when it is
   * unboxed on return.
   */
  public boolean isSidebarHidden() {
    if (sidebarHidden == null) {
      sidebarHidden = (Boolean) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).getUserProfile(getMe()), "sidebarHidden", Boolean.class, null);
    }
    return sidebarHidden;
  }

  public Entity getMe() {
    return myMe;
  }

  private void setMe(Entity value) {
    myMe = value;
  }

  public DateTimeZone getMyTimeZone() {
    return myMyTimeZone;
  }

  private void setMyTimeZone(DateTimeZone value) {
    myMyTimeZone = value;
  }

  public String getDateFieldFormat() {
    return myDateFieldFormat;
  }

  private void setDateFieldFormat(String value) {
    myDateFieldFormat = value;
  }

  public boolean getMyExceptionCollapsed() {
    return myMyExceptionCollapsed;
  }

  private void setMyExceptionCollapsed(boolean value) {
    myMyExceptionCollapsed = value;
  }

  public boolean getHasAccessToCommands() {
    return myHasAccessToCommands;
  }

  private void setHasAccessToCommands(boolean value) {
    myHasAccessToCommands = value;
  }

  public boolean getIsGuest() {
    return myIsGuest;
  }

  private void setIsGuest(boolean value) {
    myIsGuest = value;
  }

  public boolean getVerticalProperties() {
    return myVerticalProperties;
  }

  public void setVerticalProperties(boolean value) {
    myVerticalProperties = value;
  }

  /**
   * Returns null outside request processing. Otherwise it returns the request's holder, creating
   * it and storing it as an attribute on the first call.
   */
  @Nullable
  public static IssueRequestDataHolder get() {
    if (!BaseApplication.isInsideRequestProcessing()) {
      return null;
    }
    HttpServletRequest req = BaseApplication.getRequest();
    IssueRequestDataHolder dto = (IssueRequestDataHolder)req.getAttribute(NAME);
    if (dto == null) {
      dto = new IssueRequestDataHolder();
      req.setAttribute(NAME, dto);
    }
    return dto;
  }

  /**
   * Never constructs a holder. It returns null when none exists yet or when there is no request.
   */
  public static IssueRequestDataHolder getDontCreate() {
    if (!BaseApplication.isInsideRequestProcessing()) {
      return null;
    }
    HttpServletRequest req = BaseApplication.getRequest();
    return (IssueRequestDataHolder) req.getAttribute(NAME);
  }
}
