/*
 * Persistence behaviour for a project-level custom field entity that joins a project to a field
 * prototype. The class keeps no per-entity state: each method takes the entity as __this__ and
 * reads or writes its properties and links. Value reads, writes, filtering and rendering are
 * delegated to the prototype's handler, which is looked up with
 * DnqUtils.getPersistentClassInstance. A flush trigger checks that a field marked as not allowed
 * to be empty has a non-null default, and that a field allowed to be empty has non-empty
 * empty-value text. The bulk operations fill defaults into empty issues or clear values in
 * batches, each in its own transaction. While they run, they switch off the rule engine, events,
 * issue updates and duplicate processing.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldEditor;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.plugins.SuppliedFieldManager;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectCustomFieldImpl extends BasePersistentClassImpl {

  /**
   * Entity type name: run() registers this instance under it, and constructor() looks the instance
   * up by it.
   */
  private static String __ENTITY_TYPE__ = "ProjectCustomField";
  protected static Log log = LogFactory.getLog(ProjectCustomFieldImpl.class);

  /**
   * Registers this instance as the handler for ProjectCustomField entities. It must run before
   * constructor() or any getPersistentClassInstance lookup for this type, because those resolve
   * the instance through this registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds a new field entity: its empty-value text comes from generateEmptyFieldText, it is
   * aggregated into the project's fields and linked as an instance of the prototype, and it starts
   * with canBeEmpty true.
   */
  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set((entity), "nullValueText", generateEmptyFieldText(prototype), String.class);
    AggregationAssociationSemantics.setManyToOne(project, "fields", "project", entity);
    UndirectedAssociationSemantics.setManyToOne(prototype, "instances", "prototype", entity);
    PrimitiveAssociationSemantics.set((entity), "canBeEmpty", true, Boolean.class);
    // The own ordinal is set only when the project sorts its fields. Otherwise getOrdinal takes
    // the prototype's ordinal, so none is needed here. The count is read after the field is linked
    // to the project above, so fields created one after another get rising ordinals.
    if ((Boolean) PrimitiveAssociationSemantics.get((project), "fieldsSorted", Boolean.class, null)) {
      PrimitiveAssociationSemantics.set((entity), "ordinal", AssociationSemantics.getToManySize((project), "fields"), Integer.class);
    }
    // Also records the prototype in the project's directed prototypes list, beside the field
    // itself.
    DirectedAssociationSemantics.createToMany((project), "prototypes", (prototype));
    return entity;
  }
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {

    super.executeBeforeFlushTrigger(entity);
    // Case canBeEmpty false: at least one default must be non-null. For example, defaults [null,
    // X] pass at the first non-null one, while [null] or an empty sequence fall through to the
    // exception. In this base class getDefaultValues throws, so a subtype must override it.
    if (!((Boolean) PrimitiveAssociationSemantics.get((entity), "canBeEmpty", Boolean.class, null))) {
      for (Object defaultValue : Sequence.fromIterable(getDefaultValues((entity)))) {
        if (null != defaultValue) {
          return;
        }
      }
      // A removed entity is not attached to the exception, which then carries only the message; a
      // live one is passed as a TransientEntity.
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.Can_t_use_null_default_value")));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.Can_t_use_null_default_value"), (TransientEntity) entity));
      }
    } else {
      // Case canBeEmpty true: the text shown for an empty value must be non-null and non-empty. A
      // single space passes, because only null and length 0 count as empty.
      if (isEmpty_w8lih4_a0a0a1a2((String) PrimitiveAssociationSemantics.get((entity), "nullValueText", String.class, null))) {
        if (EntityOperations.isRemoved(entity)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.Can_t_use_empty_null_value_text")));
        } else {
          throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.Can_t_use_empty_null_value_text"), (TransientEntity) entity));
        }
      }
    }
  }
  /**
   * Issues that hold a value for this field. The query takes every Issue of the project, then
   * excludes those the prototype's filterIssues matches for a null value. This query does not drop
   * drafts or deleted issues, unlike filterIssues below.
   */
  public Iterable<Entity> getIssuesWithValues(final Entity __this__) {
    final Iterable<Entity> allProjectIssues = QueryOperations.query(((Iterable<Entity>) null), "Issue", new LinkEqual("project", AssociationSemantics.getToOne((__this__), "project")));
    return QueryOperations.exclude(allProjectIssues, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype((__this__)), "CustomFieldPrototype")).filterIssues(allProjectIssues, null, getPrototype((__this__))));
  }
  /**
   * Issues of this field's project whose value matches the given value, as decided by the
   * prototype. Drafts and deleted issues are removed first.
   */
  public Iterable<Entity> filterIssues(final Object value, final Entity __this__) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype((__this__)), "CustomFieldPrototype")).filterIssues(IssueImpl.excludeDraftsAndDeleted(AssociationSemantics.getToMany(AssociationSemantics.getToOne((__this__), "project"), "issues")), value, getPrototype((__this__)));
  }
  /**
   * Gets the renderer from the prototype's type-level handler, passing this field's empty-value
   * text so that empty values are shown with it. The single-value variant below differs only in
   * the renderer method it calls.
   */
  public FieldValueRenderer getValueRenderer(final Entity __this__) {
    return (FieldValueRenderer) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "AbstractCustomFieldPrototype")).getValueRenderer((String) PrimitiveAssociationSemantics.get((__this__), "nullValueText", String.class, null), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__));
  }
  public FieldValueRenderer getSingleValueRenderer(final Entity __this__) {
    return (FieldValueRenderer) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "AbstractCustomFieldPrototype")).getSingleValueRenderer((String) PrimitiveAssociationSemantics.get((__this__), "nullValueText", String.class, null), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__));
  }
  /**
   * Reads the issue's value through the prototype and renders it at BASIC detail. The next two
   * methods do the same at FULL and PRIMITIVE detail.
   */
  public String getValuePresentation(final Entity issue, final Entity __this__) {
    return (String) getValueRenderer((__this__)).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "CustomFieldPrototype")).getValue((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)), DetalizationLevel.BASIC);
  }
  public String getFullValuePresentation(final Entity issue, final Entity __this__) {
    return (String) getValueRenderer((__this__)).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "CustomFieldPrototype")).getValue((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)), DetalizationLevel.FULL);
  }
  public String getValueString(final Entity issue, final Entity __this__) {
    return (String) getValueRenderer((__this__)).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "CustomFieldPrototype")).getValue((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)), DetalizationLevel.PRIMITIVE);
  }
  /**
   * Parses the string with createValueFromString and stores the result through the prototype. In
   * this base class the parse throws, so the call works only on subtypes that override it.
   */
  public void setValueString(final Entity issue, final String newValue, final Entity __this__) {
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype((__this__)), "CustomFieldPrototype")).setValue((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).createValueFromString(newValue, (__this__)), getPrototype((__this__)));
  }
  /**
   * Base fields have no bundle; the result is always null here.
   */
  public Entity getBundle(final Entity __this__) {
    return null;
  }
  /**
   * Colour is chosen by the renderer from the issue's current value. The background and foreground
   * helpers below read bg() and fg() from this result.
   */
  public FieldColor getColor(final Entity issue, final Entity __this__) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getValueRenderer((__this__)).getColor(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "CustomFieldPrototype")).getValue((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)));
  }
  public String getCssClass(final Entity issue, final Entity __this__) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getValueRenderer((__this__)).getCssClass(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "CustomFieldPrototype")).getValue((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)));
  }
  public String getBackgroundColor(final Entity issue, final Entity __this__) {
    return (String) ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getColor((issue), (__this__)).bg();
  }
  public String getForegroundColor(final Entity issue, final Entity __this__) {
    return (String) ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getColor((issue), (__this__)).fg();
  }
  /**
   * Rejects every call: NullPointerException for a null entity, UnsupportedOperationException
   * otherwise. The flush trigger, moveValue and the bulk default-filling calls all depend on a
   * subtype overriding it.
   */
  public Iterable<Object> getDefaultValues(final Entity __this__) {
    if (EntityOperations.equals((__this__), null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  /**
   * Same pattern as getDefaultValues. A subtype must supply the parse used by setValueString and
   * createValueFromStringSequence.
   */
  public Object createValueFromString(final String valueStr, final Entity __this__) {
    if (EntityOperations.equals((__this__), null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  public boolean canCreateValueFromString(final String value, final Entity __this__) {
    return value == PrimitiveAssociationSemantics.get((__this__), "nullValueText", String.class, null);
  }
  /**
   * Multiplicity is a property of the prototype's type, not of this project-level field.
   */
  public boolean isMultivalue(final Entity __this__) {
    return (boolean) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype((__this__)), "AbstractCustomFieldPrototype")).getType(getPrototype((__this__))).isMultiValue();
  }
  /**
   * Parses each string and keeps only non-null results. For example, if "b" parses to null,
   * ["a","b","c"] yields two values. An empty input gives an empty list.
   */
  public Iterable<Object> createValueFromStringSequence(final Iterable<String> values, final Entity __this__) {
    List<Object> vals = ListSequence.fromList(new ArrayList<Object>());
    for (String v : Sequence.fromIterable(values)) {
      Object val = createValueFromString(v, (__this__));
      if (val != null) {
        ListSequence.fromList(vals).addElement(val);
      }
    }
    return vals;
  }
  /**
   * Base fields keep no extra parameters, so the setter ignores its input and the getter returns a
   * new empty map on each call.
   */
  public void setAdditionalParameters(final Map<String, String> additionalParameters, final Entity __this__) {
    // Do nothing
  }
  public Map<String, String> getAdditionalParameters(final Entity __this__) {
    return MapSequence.fromMap(new HashMap<String, String>());
  }
  public boolean isSimple(final Entity __this__) {
    return false;
  }
  /**
   * Nothing changes when the target project has a field with the same prototype, since the value
   * can stay. Otherwise the issue gets the target's field defaults if getProjectCustomField finds
   * one, or is cleared with an empty sequence.
   */
  public void moveValue(final Entity issue, final Entity newProject, final Entity __this__) {
    if (!(canMoveValue(newProject, (__this__)))) {
      Entity newField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "CustomFieldPrototype")).getProjectCustomField(newProject, AssociationSemantics.getToOne((__this__), "prototype"));
      if (!EntityOperations.equals((newField), null)) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "CustomFieldPrototype")).setValues((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((newField), "ProjectCustomField")).getDefaultValues((newField)), AssociationSemantics.getToOne((__this__), "prototype"));
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "CustomFieldPrototype")).setValues((issue), Sequence.fromIterable(Collections.emptyList()), AssociationSemantics.getToOne((__this__), "prototype"));
      }
    }
  }
  /**
   * True when the issue's current value set equals the default set. First the sizes must match.
   * Then the current values are added to the default set, and the size must not grow. Example:
   * defaults {A,B} and current {A,C}: the sizes are 2 and 2, but the union {A,B,C} has 3, so the
   * result is false. The defaults set is changed by this check, but it is local.
   */
  public boolean hasDefaultValue(final Entity issue, final Entity __this__) {
    final Set<Object> defaultValies = SetSequence.fromSetWithValues(new HashSet<Object>(), (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getDefaultValues(__this__)));
    final Set<Object> currentValues = SetSequence.fromSetWithValues(new HashSet<Object>(), (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "AbstractCustomFieldPrototype")).getValues((issue), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__))));
    return SetSequence.fromSet(defaultValies).count() == SetSequence.fromSet(currentValues).count() && SetSequence.fromSet(defaultValies).addSequence((ISequence) SetSequence.fromSet(currentValues)).count() == SetSequence.fromSet(currentValues).count();
  }
  /**
   * A null project never qualifies. The field's own project always does. Any other project
   * qualifies only if one of its fields uses the same prototype.
   */
  protected boolean canMoveValue(final Entity project, final Entity __this__) {
    if (EntityOperations.equals(project, null)) {
      return false;
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne((__this__), "project"), project)) {
      return true;
    }
    return !QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany((project), "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne((__this__), "prototype"))));
  }
  /**
   * Sorted projects order fields by the field's own ordinal, and others by the prototype's
   * ordinal. The prototype is read through getPrototype, which may use the request cache.
   */
  public int getOrdinal(final Entity __this__) {
    return (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "project"), "fieldsSorted", Boolean.class, null) ? (Integer) PrimitiveAssociationSemantics.get((__this__), "ordinal", Integer.class, null) : (Integer) PrimitiveAssociationSemantics.get(getPrototype((__this__)), "ordinal", Integer.class, null);
  }
  /**
   * Same choice as getOrdinal, but the prototype is read straight from the link, bypassing the
   * request-scoped IssueRequestDataHolder.
   */
  public int getOrdinalNoCache(final Entity __this__) {
    return (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "project"), "fieldsSorted", Boolean.class, null) ? (Integer) PrimitiveAssociationSemantics.get((__this__), "ordinal", Integer.class, null) : (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "prototype"), "ordinal", Integer.class, null);
  }
  /**
   * The wrapper is built by the prototype's type for the given container and this field.
   */
  public CustomFieldWrapper getWrapper(IssueContainer issueContainer, final Entity __this__) {
    return (CustomFieldWrapper) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((__this__), "prototype")).getFieldWrapper(issueContainer, (__this__));
  }
  /**
   * Checks this field against the current user's read-permitted project fields.
   */
  public boolean isReadAccessible(final Entity __this__) {
    final Iterable<Entity> readAccesibleFields = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(false, CurrentUserResidence.getResident());
    return QueryOperations.contains(readAccesibleFields, (__this__));
  }
  /**
   * Requires two things: no unfinished job for the field or its prototype, and the field being in
   * the current user's write-permitted set.
   */
  public boolean isWriteAccessible(final Entity __this__) {
    return this.canBeEdited((__this__)) && QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getWritePermittedProjectCustomFields(false, CurrentUserResidence.getResident()), (__this__));
  }
  /**
   * Issue-level check, after the job check. If the user is not the reporter and the issue has no
   * permitted group, the project-wide write set is used. Otherwise the issue decides, using the
   * permission named by the prototype's writePermissionName. Enum.valueOf throws if that name is
   * null or matches no Permission constant.
   */
  public boolean isWriteAccessible(final Entity issue, final Entity __this__) {
    Entity user = CurrentUserResidence.getResident();
    return this.canBeEdited((__this__)) && ((!EntityOperations.equals(AssociationSemantics.getToOne((issue), "reporter"), user)) && EntityOperations.equals(AssociationSemantics.getToOne((issue), "permittedGroup"), null) ? QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getWritePermittedProjectCustomFields(false, user), (__this__)) : (boolean) ((IssueImpl) DnqUtils.getPersistentClassInstance((issue), "Issue")).isAccessible(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(getPrototype((__this__)), "writePermissionName", String.class, null)).getOperation(), (issue)));
  }
  /**
   * Same decision as the issue-level write check, but for an explicit user and the prototype's
   * readPermissionName, with no job check.
   */
  public boolean isReadAccessible(final Entity issue, final Entity user, final Entity __this__) {
    return (!EntityOperations.equals(AssociationSemantics.getToOne((issue), "reporter"), user)) && EntityOperations.equals(AssociationSemantics.getToOne((issue), "permittedGroup"), null) ? QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getReadPermittedProjectCustomFields(false, user), (__this__)) : (boolean) ((IssueImpl) DnqUtils.getPersistentClassInstance((issue), "Issue")).isAccessible(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(getPrototype((__this__)), "readPermissionName", String.class, null)).getOperation(), user, (issue));
  }
  /**
   * Inside a request with an IssueRequestDataHolder, the prototype comes from that holder.
   * Otherwise it is read from the prototype link.
   */
  public Entity getPrototype(final Entity __this__) {
    final IssueRequestDataHolder d = IssueRequestDataHolder.get();
    if (d == null) {
      return AssociationSemantics.getToOne((__this__), "prototype");
    }
    return d.getCustomFieldPrototype((__this__));
  }
  /**
   * Editing is blocked while a user-action job is still running for this field or for its
   * prototype.
   */
  protected boolean canBeEdited(final Entity __this__) {
    return !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).isThereJobForThisField((__this__)));
  }
  private boolean isThereJobForThisField(final Entity __this__) {
    return ((UserActionJobContainer) (ServiceLocator.getBean("userActionJobContainer"))).hasNotFinishedJobForEntity((__this__)) || ((UserActionJobContainer) (ServiceLocator.getBean("userActionJobContainer"))).hasNotFinishedJobForEntity(getPrototype((__this__)));
  }
  /**
   * Throws a localized error naming the prototype when the check in isThereJobForThisField finds
   * an unfinished job.
   */
  public void assertCanBeEdited(final Entity __this__) {
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).isThereJobForThisField((__this__))) {
      throw new LocalizedLogicException(new LocalizationObject("ProjectCustomField.Can_t_set_value_to_field_{0}_at_this_moment_Please_try_later", ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "prototype"), "name", String.class, null))));
    }
  }
  /**
   * Gets or creates the given prototype's field in this field's project, via the prototype's type.
   * It then copies canBeEmpty, nullValueText and ordinal. Default values are not copied by this
   * base version.
   */
  public Entity clone(final Entity prototype, final Entity __this__) {
    Entity newField = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((prototype), "AbstractCustomFieldPrototype")).getType((prototype)).getProjectCustomField(AssociationSemantics.getToOne((__this__), "project"), (prototype));
    PrimitiveAssociationSemantics.set((newField), "canBeEmpty", (Boolean) PrimitiveAssociationSemantics.get((__this__), "canBeEmpty", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set((newField), "nullValueText", (String) PrimitiveAssociationSemantics.get((__this__), "nullValueText", String.class, null), String.class);
    PrimitiveAssociationSemantics.set((newField), "ordinal", (Integer) PrimitiveAssociationSemantics.get((__this__), "ordinal", Integer.class, null), Integer.class);
    return newField;
  }
  /**
   * An editor registered for this field in the editor manager wins. Otherwise the prototype type's
   * default editor template is used. The mobile variant below follows the same order.
   */
  public String getEditorTemplateName(final Entity __this__) {
    CustomFieldEditor cfe = ((CustomFieldEditorManager) (ServiceLocator.getBean("customFieldEditorManager"))).get(__this__);
    if (cfe != null) {
      return cfe.getEditorTemplateName();
    }
    return (String) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)).getEditor();
  }
  public String getEditorMobileTemplateName(final Entity __this__) {
    CustomFieldEditor cfe = ((CustomFieldEditorManager) (ServiceLocator.getBean("customFieldEditorManager"))).get(__this__);
    if (cfe != null) {
      return cfe.getEditorMobileTemplateName();
    }
    return (String) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototype(__this__)).getEditorMobile();
  }
  protected void clearDefaults(final Entity __this__) {
  }
  /**
   * Concatenates "_", the entity's persistent id and the type name, with no separator between the
   * last two. For example, id X with type name T gives "_XT".
   */
  public String getTypeDependentId(final Entity __this__) {
    return "_" + DnqUtils.toPersistentId(__this__) + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype((__this__)), "AbstractCustomFieldPrototype")).getType(getPrototype((__this__))).getName();
  }
  /**
   * Base fields never set defaults on drafts.
   */
  protected boolean shouldSetDefaultValuesForDrafts(Entity entity) {
    return false;
  }
  /**
   * Runs only when the field may not be empty and it is either new or had canBeEmpty changed in
   * the current transaction. It then gives the field's defaults to every issue of the project
   * whose value list is empty.
   */
  protected void processDefaultValuesChange(final Entity __this__) {
    if (!((Boolean) PrimitiveAssociationSemantics.get((__this__), "canBeEmpty", Boolean.class, null))) {
      if (EntityOperations.isNew(__this__) || EntityOperations.hasChanges(((TransientEntity) __this__), "canBeEmpty")) {
        // The rule engine, event marker, issue updates and duplicate processing are switched off
        // before the bulk write. The finally block switches them back in reverse order even if an
        // issue update throws, so these switches never stay off.
        try {
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
          IssueImpl.setUpdateEnabled(false);
          IssueImpl.setDuplicatesProcessingEnabled(false);
          // The filter and the visitor both go through getPrototype, so they use the
          // request-cached prototype when a holder is present.
          Sequence.fromIterable(QueryOperations.query(((Iterable<Entity>) null), "Issue", new LinkEqual("project", AssociationSemantics.getToOne((__this__), "project")))).where(new IWhereFilter<Entity>() {

            public boolean accept(Entity it) {
              return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(ProjectCustomFieldImpl.this.getPrototype((__this__)), "AbstractCustomFieldPrototype")).getValues((it), ProjectCustomFieldImpl.this.getPrototype((__this__)))).isEmpty();
            }

          }).visitAll(new IVisitor<Entity>() { public void visit(Entity it) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(ProjectCustomFieldImpl.this.getPrototype((__this__)), "CustomFieldPrototype")).setValues((it), ProjectCustomFieldImpl.this.getDefaultValues((__this__)), ProjectCustomFieldImpl.this.getPrototype((__this__)));
          }});
        } finally {
          IssueImpl.setDuplicatesProcessingEnabled(true);
          IssueImpl.setUpdateEnabled(true);
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    }
  }
  /**
   * Before clearing, canBeEmpty is set to true and nullValueText to "Undefined". This way the
   * flush trigger accepts the field once its values are gone. The flush then writes these settings
   * before the batch transactions start.
   */
  public void clearValuesSafe(final Entity __this__) {
    PrimitiveAssociationSemantics.set((__this__), "canBeEmpty", true, Boolean.class);
    PrimitiveAssociationSemantics.set((__this__), "nullValueText", "Undefined", String.class);
    clearDefaults((__this__));
    DnqUtils.getCurrentTransientSession().flush();
    // One-element array, so that the batch callbacks can carry the previous batch's first issue
    // from call to call.
    final Entity[] lastFirst = new Entity[1];
    String description = "Set null values for the field " + PrimitiveAssociationSemantics.get(getPrototype((__this__)), "name", String.class, null) + " in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "project"), "shortName", String.class, null);
    // RefactoringUtil.doUnit calls the callback with a batch size. Each call opens a new
    // transaction and clears up to count issues. Cleared issues drop out of getIssuesWithValues,
    // so the next call reaches new ones. The callback returns the number handled, which feeds the
    // "Processed %d issues" message.
    RefactoringUtil.doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {

      public Integer invoke(Integer count) {
        final Wrappers._int processed = new Wrappers._int(0);
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {

          public void invoke() {
            // Issues are taken from the head of the current query, so only the batch size limits
            // each transaction.
            Iterable<Entity> issuesToProcess = QueryOperations.take((Iterable<Entity>) getIssuesWithValues((__this__)), count);
            ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).preventLooping(lastFirst, issuesToProcess, (__this__));
            for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
              processed.value++;
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(ProjectCustomFieldImpl.this.getPrototype((__this__)), "CustomFieldPrototype")).setValues(issue, null, ProjectCustomFieldImpl.this.getPrototype((__this__)));
            }
          }

        });
        return processed.value;
      }

    }, description);
  }
  /**
   * The whole batch run is wrapped in the same switches as processDefaultValuesChange. Every batch
   * transaction therefore runs without rules, events, issue updates or duplicate processing, and
   * the finally block restores them.
   */
  public void setDefaultValuesToIssuesWithNullValue(final Entity __this__) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
      IssueImpl.setUpdateEnabled(false);
      IssueImpl.setDuplicatesProcessingEnabled(false);
      final Entity[] lastFirst = new Entity[1];
      String descrition = "Set default values for the field " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "prototype"), "name", String.class, null) + " in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((__this__), "project"), "shortName", String.class, null);
      RefactoringUtil.doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {

        public Integer invoke(Integer count) {
          final Wrappers._int processed = new Wrappers._int(0);
          _Txn.runNew(new _FunctionTypes._void_P0_E0() {

            public void invoke() {
              // The type's filterIssues with a null value picks the project issues whose field is
              // empty. Each batch fills up to count of them with the defaults, so they leave the
              // result for the next batch.
              Iterable<Entity> issuesToProcess = QueryOperations.take((Iterable<Entity>) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((__this__), "prototype")).filterIssues(QueryOperations.query(((Iterable<Entity>) null), "Issue", new LinkEqual("project", AssociationSemantics.getToOne((__this__), "project"))), AssociationSemantics.getToOne((__this__), "prototype"), null), count);
              ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).preventLooping(lastFirst, issuesToProcess, (__this__));
              for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
                processed.value++;
                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "CustomFieldPrototype")).setValues(issue, (Iterable<Object>) getDefaultValues((__this__)), AssociationSemantics.getToOne((__this__), "prototype"));
              }
            }

          });
          return processed.value;
        }

      }, descrition);
    } finally {
      IssueImpl.setUpdateEnabled(true);
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
  private void preventLooping(final Entity[] lastFirst, final Iterable<Entity> nextPack, final Entity __this__) {
    if (!(QueryOperations.isEmpty(nextPack))) {
      Entity nextFirst = QueryOperations.getFirst(nextPack);
      if (EntityOperations.equals(lastFirst[0], nextFirst)) {
        ((PersistentEntityStore) (ServiceLocator.getBean("persistentEntityStore"))).getEntityIterableCache().clear();
        if (log.isWarnEnabled()) {
          log.warn("This is a message showing workaround for refactoring looping bug on " + nextFirst);
        }
      }
      lastFirst[0] = nextFirst;
    }
  }
  /**
   * True when at least one prototype from the list below is available.
   */
  public boolean canBeReplacedWithAnotherCustomField(final Entity __this__) {
    return !QueryOperations.isEmpty(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField")).getPrototypesToReplaceWith((__this__)));
  }
  /**
   * Candidate prototypes of the same type, taken from other projects relative to this field's
   * project.
   */
  public Iterable<Entity> getPrototypesToReplaceWith(final Entity __this__) {
    return CustomFieldPrototypeImpl.getFieldsByTypeForOtherProjects(AssociationSemantics.getToOne((__this__), "project"), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((__this__), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((__this__), "prototype")));
  }
  /**
   * Static entry point for creating a field. It needs run() to have registered the handler under
   * the entity type first.
   */
  public static Entity constructor(Entity project, Entity prototype) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }
  /**
   * Clears every issue's value in batches, removes the field and flushes, all with rules, events,
   * issue updates and duplicate processing switched off. The switches are restored in finally even
   * if the clearing or the flush throws.
   */
  public static void clearValuesAndDelete(final Entity field) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
      IssueImpl.setUpdateEnabled(false);
      IssueImpl.setDuplicatesProcessingEnabled(false);
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).clearValuesSafe((field));
      EntityOperations.remove(field);
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
      IssueImpl.setUpdateEnabled(true);
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
  /**
   * Uses the empty text of the first built-in supplied field whose name matches the prototype's
   * name, ignoring case. Otherwise it returns the localized "No {name}" message with the
   * prototype's name presentation in lower case. A null prototype name matches no supplied field,
   * because equalsIgnoreCase(null) is false.
   */
  public static String generateEmptyFieldText(final Entity prototype) {
    final BaseSuppliedField baseSuppliedField = (BaseSuppliedField) Sequence.fromIterable(((SuppliedFieldManager) (ServiceLocator.getBean("suppliedFieldManager"))).getSuppliedField()).where(new IWhereFilter<SuppliedField>() {

      public boolean accept(SuppliedField it) {
        return it instanceof BaseSuppliedField;
      }

    }).findFirst(new IWhereFilter<SuppliedField>() {

      public boolean accept(SuppliedField suppliedField) {
        return ((BaseSuppliedField) suppliedField).getFieldName().equalsIgnoreCase((String) PrimitiveAssociationSemantics.get((prototype), "name", String.class, null));
      }

    });
    if (baseSuppliedField != null) {
      return baseSuppliedField.getEmptyFieldText();
    }
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.No_{custom_field_prototype_name}", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype).toLowerCase());
  }
  /**
   * Only null and "" count as empty; whitespace-only text does not.
   */
  public static boolean isEmpty_w8lih4_a0a0a1a2(String value) {
    return (value == null || value.length() == 0);
  }
}
