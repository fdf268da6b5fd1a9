/*
 * Caches what an issue list needs while it is rendered for one request: the current user's facts,
 * comment permissions, custom field types, names and editors, visible fields, detail-level flags
 * and the priority field. get() keeps one instance per servlet request as a request attribute, so
 * every caller in that request shares the same maps. Each lookup fills its cache on first use and
 * answers later calls from it. Caches are keyed by project local id or by entity id; the Boolean
 * flags are fixed by the first call.
 */
package jetbrains.charisma.smartui.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

import webr.framework.controller.BaseApplication;

public class IssueListDTO {
  private static String NAME = IssueListDTO.class.getName();

  /**
   * Bit values for the two comment permissions, READ_COMMENT = 1 and CREATE_COMMENT = 2;
   * hasPermission looks these numbers up in a per-project set.
   */
  private static int READ_COMMENT = 1;
  private static int CREATE_COMMENT = 1 << 1;

  /**
   * Maps a project's local id to the set of permission values the current user holds there, filled
   * by initPermissions on first access.
   */
  private LongHashMap<LongHashSet> projectPermissions = new LongHashMap<LongHashSet>();
  private LongHashMap<Entity> projectPriority = new LongHashMap<Entity>();
  private Map<EntityId, String> pcfToName = new HashMap<EntityId, String>();
  private Map<EntityId, String> pcfToEditor = new HashMap<EntityId, String>();
  private Map<EntityId, CustomFieldType> nameToType = new HashMap<EntityId, CustomFieldType>();

  /**
   * Keyed by project local id, so the first issue of a project decides the field list reused for
   * all its issues in this request.
   */
  private LongHashMap<List<Entity>> projectToVisibleFields = new LongHashMap<List<Entity>>();
  /**
   * A null Boolean means not yet computed; after the first call the value is kept no matter which
   * request entity later callers pass.
   */
  private Boolean summaryMode;
  private Boolean descriptionMode;
  private Boolean propertiesMode;
  private Boolean byVisible;
  private Entity propertyVisibility;
  private Boolean priorityVisible;

  /**
   * Private so instances come only from get(); reads the current resident once and stores time
   * zone, exception-collapse setting, command access and guest status for the whole request.
   */
  private IssueListDTO() {
    setMe(CurrentUserResidence.getResident());
    setMyTimeZone(((UserImpl)DnqUtils.getPersistentClassInstance(getMe(), "User")).getTimeZone(getMe()));
    setMyExceptionCollapsed(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getMe(), "profile"), "exceptionsCollapsed", Boolean.class, null).booleanValue());
    setHasAccessToCommands(((UserImpl)DnqUtils.getPersistentClassInstance(getMe(), "User")).hasAccessToCommands(getMe()));
    setIsGuest(((UserImpl)DnqUtils.getPersistentClassInstance(getMe(), "User")).isGuest(getMe()));
  }

  /**
   * Caches the field's prototype type by the field's entity id, so each field's prototype is asked
   * for its type at most once per request.
   */
  @NotNull
  public CustomFieldType getCustomFieldType(Entity field) {
    EntityId id = field.getId();
    CustomFieldType type = nameToType.get(id);
    if (type == null) {
      type = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype"));
      nameToType.put(id, type);
    }
    return type;
  }

  public boolean hasReadCommentPermission(Entity p) {
    return hasPermission(p, READ_COMMENT);
  }

  public boolean hasCreateCommentPermission(Entity p) {
    return hasPermission(p, CREATE_COMMENT);
  }

  /**
   * A null result is not cached, so a request without a property visibility re-reads the
   * association on every call.
   */
  public Entity getPropertyVisibility(Entity r) {
    if (EntityOperations.equals(propertyVisibility, null)) {
      propertyVisibility = AssociationSemantics.getToOne(r, "propertyVisibility");
    }
    return propertyVisibility;
  }

  /**
   * Compares the request's detail level with SUMMARY once; isDescriptionMode and isPropertiesMode
   * do the same for their levels, so at most one of the three is true.
   */
  public boolean isSummaryMode(Entity r) {
    if (summaryMode == null) {
      summaryMode = EntityOperations.equals(((SearchRequestImpl)DnqUtils.getPersistentClassInstance(r, "SearchRequest")).getDetailLevel(r), DetailLevelImpl.SUMMARY.get());
    }
    return summaryMode;
  }

  public boolean isDescriptionMode(Entity r) {
    if (descriptionMode == null) {
      descriptionMode = EntityOperations.equals(((SearchRequestImpl)DnqUtils.getPersistentClassInstance(r, "SearchRequest")).getDetailLevel(r), DetailLevelImpl.DESCRIPTION.get());
    }
    return descriptionMode;
  }

  public boolean isPropertiesMode(Entity r) {
    if (propertiesMode == null) {
      propertiesMode = EntityOperations.equals(((SearchRequestImpl)DnqUtils.getPersistentClassInstance(r, "SearchRequest")).getDetailLevel(r), DetailLevelImpl.PROPERTIES.get());
    }
    return propertiesMode;
  }

  /**
   * Uses the cached property visibility of the first request entity to decide if the BY predefined
   * field is shown.
   */
  public boolean isByVisible(Entity r) {
    if (byVisible == null) {
      byVisible = PredefinedField.BY.isVisible(getPropertyVisibility(r));
    }
    return byVisible;
  }

  /**
   * Returns the accessible custom fields of the issue that the given visibility shows, leaving out
   * fields whose prototype type is ReadOnlyFieldType.
   */
  public List<Entity> getVisibleFields(Entity i, final PropertyVisibilityDTO v) {
    long projectId = getEntityLocalId(AssociationSemantics.getToOne(i, "project"));
    List<Entity> fields = projectToVisibleFields.get(projectId);
    if (fields == null) {
      // The filter runs once per project; a different PropertyVisibilityDTO passed later for the
      // same project does not change the cached list.
      fields = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).getAccessibleCustomFields(i)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return v.isVisible(AssociationSemantics.getToOne(it, "prototype")) && !(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType);
        }
      }).toListSequence();
      projectToVisibleFields.put(projectId, fields);
    }
    return fields;
  }

  /**
   * Caches the type-dependent id of a project custom field by entity id;
   * getProjectCustomFieldEditor does the same for the editor template name.
   */
  public String getProjectCustomFieldName(Entity f) {
    EntityId id = f.getId();
    String name = pcfToName.get(id);
    if (name == null) {
      name = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).getTypeDependentId(f);
      pcfToName.put(id, name);
    }
    return name;
  }

  public String getProjectCustomFieldEditor(Entity f) {
    EntityId id = f.getId();
    String name = pcfToEditor.get(id);
    if (name == null) {
      name = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).getEditorTemplateName(f);
      pcfToEditor.put(id, name);
    }
    return name;
  }

  /**
   * Returns null for a null project; otherwise caches the priority field per project local id, but
   * a null field is asked for again on each call.
   */
  @Nullable
  public Entity getPriority(@Nullable Entity p) {
    if (EntityOperations.equals(p, null)) {
      return null;
    }
    long projectId = getEntityLocalId(p);
    Entity field = projectPriority.get(projectId);
    if (EntityOperations.equals(field, null)) {
      field = IssuePriorityService.getPriorityField(p);
      projectPriority.put(projectId, field);
    }
    return field;
  }

  /**
   * Computed once from the first field passed; later calls return the same answer even for another
   * field or request.
   */
  public boolean isPriorityVisible(Entity r, Entity field) {
    if (priorityVisible == null) {
      priorityVisible = ((PropertyVisibilityImpl)DnqUtils.getPersistentClassInstance(getPropertyVisibility(r), "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(field, "prototype"), getPropertyVisibility(r));
    }
    return priorityVisible;
  }

  /**
   * Example: for a user who can read but not create comments, the project's set is {1}, so
   * READ_COMMENT (1) is found and CREATE_COMMENT (2) is not.
   */
  private boolean hasPermission(Entity p, int permission) {
    long projectId = getEntityLocalId(p);
    LongHashSet permissions = projectPermissions.get(projectId);
    if (permissions == null) {
      permissions = initPermissions(p);
      projectPermissions.put(projectId, permissions);
    }
    return permissions.contains(permission);
  }

  /**
   * Asks the user entity about each of the two comment permissions for project p and records the
   * matching bit value.
   */
  private LongHashSet initPermissions(Entity p) {
    LongHashSet permissions = new LongHashSet();
    if (((UserImpl)DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(Permission.READ_COMMENT, p, getMe())) {
      permissions.add(READ_COMMENT);
    }
    if (((UserImpl)DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(Permission.CREATE_COMMENT, p, getMe())) {
      permissions.add(CREATE_COMMENT);
    }
    return permissions;
  }

  /**
   * Only the local id is used as key, so projects are told apart by that id alone.
   */
  private long getEntityLocalId(Entity e) {
    return e.getId().getLocalId();
  }

  private Entity myMe;
  private DateTimeZone myMyTimeZone;
  private boolean myMyExceptionCollapsed;
  private boolean myHasAccessToCommands;
  private boolean myIsGuest;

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

  /**
   * Throws IllegalStateException outside request processing because the instance lives on the
   * current HttpServletRequest.
   */
  public static IssueListDTO get() {
    if (!BaseApplication.isInsideRequestProcessing()) {
      throw new IllegalStateException();
    }
    HttpServletRequest req = BaseApplication.getRequest();
    IssueListDTO dto = (IssueListDTO) req.getAttribute(NAME);
    // The first call in a request builds the instance and stores it under the class name; later
    // calls in that request get the same object.
    if (dto == null) {
      dto = new IssueListDTO();
      req.setAttribute(NAME, dto);
    }
    return dto;
  }
}
