/*
 * Keeps swimlane settings in which each row is one string value of a single custom field, and an
 * issue belongs to a row by holding that value. The settings entity owns a "field" link and a set
 * of aggregated "values" children. setValues keeps those children in step with a set of names, and
 * getValues, getSettingsProvider and getUnsecuredSortedByIdSwimlanes read them back.
 * addIssueToSwimlane and makeOrphan change an issue's field value once two checks pass: the
 * issue's UPDATE access and canUpdateSwimlaneField. The static constructor looks up the instance
 * that run registered under the entity type name, so run has to happen first.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.AttributeBasedSwimlanesSettingsProvider;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneSettingsProvider;
import jetbrains.youtrack.agile.sprint.dto.SwimlanesDisabledSettingsProvider;

public class AttributeBasedSwimlaneSettingsImpl extends SwimlaneSettingsImpl {
  /**
   * Entity type name: run registers this instance under it, and constructor looks the instance up
   * by it.
   */
  private static String __ENTITY_TYPE__ = "AttributeBasedSwimlaneSettings";

  @Override
  public void run() {
    // Registers this object as the handler for the entity type, so the static constructor and
    // other classes' lookups by type name reach it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // Adds nothing beyond what the parent constructor creates; the field link and values are set
    // afterwards.
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  @Override
  public boolean isValidCustomFieldPrototype(Entity cfp, Entity swimlaneSetting) {
    // A missing prototype is rejected before its type is looked up.
    if (EntityOperations.equals(cfp, null)) {
      return false;
    }
    // Any SingleBundleFieldType is accepted, subclasses included because of instanceof; of user
    // fields, only the registered singleUserFieldType bean is accepted, compared by reference.
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(cfp, "AbstractCustomFieldPrototype")).getType(cfp);
    return (type instanceof SingleBundleFieldType) || ((type == (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType"))) ;
  }

  @Override
  public String getFilterSwimlanesQuery(Entity swimlaneSetting) {
    // Adds no filter clause for this settings kind.
    return "";
  }

  @Override
  public String getCustomFieldTypeIsInvalidMessage(Entity swimlaneSetting) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeBasedSwimlaneSettings.Field_should_have_enum_1_type", new Object[0]);
  }

  @Override
  public Entity getUsedField(Entity swimlaneSetting) {
    // The swimlane field is the settings entity's "field" link; getSettingsProvider, makeOrphan
    // and addIssueToSwimlane read the same link directly.
    return AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field");
  }

  @Override
  public void setUsedField(Entity newField, Entity swimlane) {
    // Note the argument order: the new field comes first, then the settings entity.
    DirectedAssociationSemantics.setToOne(swimlane, "field", newField);
  }

  /**
   * Does nothing here. Together with isSwimlane returning false and filterSwimlanes dropping all
   * issues when asked for swimlanes, this means no issue is itself a swimlane row in this kind.
   */
  @Override
  public void makeSwimlane(Entity issue, Entity swimlane) {
  }

  @Override
  public boolean isSwimlane(Entity issue, Entity swimlane) {
    return false;
  }

  @Override
  public SwimlaneSettingsProvider getSettingsProvider(Entity sprint, Entity swimlaneSetting) {
    // The enabled flag picks the provider: enabled settings pass the field and all value entities,
    // and disabled ones get a provider built from the sprint alone.
    if (((Boolean) PrimitiveAssociationSemantics.get(swimlaneSetting, "enabled", Boolean.class, null))) {
      return new AttributeBasedSwimlanesSettingsProvider(sprint, AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"), AssociationSemantics.<Entity>getToMany(swimlaneSetting, "values"));
    } else {
      return new SwimlanesDisabledSettingsProvider(sprint);
    }
  }

  @Override
  public Iterable<String> getValues(Entity swimlaneSetting) {
    // Maps each value entity to its name and drops duplicates, so two entities both named "High"
    // give a single "High".
    return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(swimlaneSetting, "values"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }).distinct();
  }

  @Override
  public void setValues(Iterable<String> newvalues, Entity swimlaneSetting) {
    // Copies the requested names into a hash set, so ["A","A","B"] becomes {A,B} and duplicates
    // never create two rows.
    Set<String> newvaluesSet = SetSequence.fromSetWithValues(new HashSet<String>(), newvalues);
    // First pass: removes every existing value entity whose name is not in the new set.
    for (Entity v : Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(swimlaneSetting, "values")))) {
      if (!(SetSequence.fromSet(newvaluesSet).contains(PrimitiveAssociationSemantics.get(v, "name", String.class, null)))) {
        EntityOperations.remove(v);
      }
    }
    // Second pass: re-reads the values link after the removals and creates only the names still
    // missing. For example, old {A,C} and new {A,B} removes C, creates B and keeps A with its
    // entity id. Kept ids matter because the rows are addressed by local entity id in
    // addIssueToSwimlane and getUnsecuredSortedByIdSwimlanes.
    for (String newV : SetSequence.fromSet(newvaluesSet).subtract(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(swimlaneSetting, "values"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }))) {
      // Each new value is aggregated under the settings entity through the values/parent pair, so
      // the settings entity owns it.
      AggregationAssociationSemantics.<Entity>createOneToMany(swimlaneSetting, "values", "parent", AttributeValueImpl.constructor(newV, swimlaneSetting));
    }
  }

  @Override
  public boolean isSwimlaneAccessible(Entity swimlane, Operation operation, Entity swimlaneSetting) {
    // Every row is reported accessible; the permission checks happen when an issue is moved, in
    // addIssueToSwimlane.
    return true;
  }

  @Override
  public Iterable<Entity> filterSwimlanes(Iterable<Entity> issues, boolean isSwimlane, Entity swimlaneSetting) {
    // A request for issues that are swimlanes themselves gets an empty Issue query, because this
    // kind has none; otherwise the issues pass through unfiltered.
    if (isSwimlane) {
      return QueryOperations.<Entity>empty("Issue");
    }
    return issues;
  }

  @Override
  public void makeOrphan(Entity sprint, Entity issue, Entity swimlaneSetting) {
    // Finds the project field that backs the swimlane field for the issue.
    Entity pcf = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "SwimlaneSettings")).getProjectFieldForIssue(issue, swimlaneSetting);
    // Returns without change unless the presentation of the issue's current value is one of the
    // row names; for example, "Low" against rows {High, Normal} is left alone. Otherwise the field
    // is set to the value getUnusedValueForIssue supplies.
    if (!(Sequence.fromIterable(((Iterable<String>) ((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "AttributeBasedSwimlaneSettings")).getValues(swimlaneSetting))).contains(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getValuePresentation(issue, pcf)))) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"), "CustomFieldPrototype")).setValue(issue, ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "SwimlaneSettings")).getUnusedValueForIssue(issue, swimlaneSetting), AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"));
  }

  @Override
  public boolean canMakeOrphan(Entity issue, Entity swimlaneSetting) {
    Entity pcf = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "SwimlaneSettings")).getProjectFieldForIssue(issue, swimlaneSetting);
    // If there is no project field for the issue, nothing needs changing and the answer is true.
    if (EntityOperations.equals(pcf, null)) {
      return true;
    }
    // The current user must be able to update the issue at all.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE,issue))) {
      return false;
    }
    // If the user may not edit the swimlane field in the issue's project, an issue whose non-empty
    // value is one of the rows cannot be moved out. An empty value, or a value outside the rows,
    // still passes.
    if (!(((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "AttributeBasedSwimlaneSettings")).canUpdateSwimlaneField(issue, swimlaneSetting))) {
      String issueCurrentValue = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getValueString(issue, pcf);
      if ((issueCurrentValue != null && issueCurrentValue.length() > 0) && Sequence.fromIterable(((Iterable<String>) getValues(swimlaneSetting))).contains(issueCurrentValue)) {
        return false;
      }
    }
    // Finally the issue needs a value to move to: either the field may be empty, or
    // getUnusedValueForIssue returns a non-null value.
    return (Boolean) PrimitiveAssociationSemantics.get(pcf, "canBeEmpty", Boolean.class, null) || (((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "SwimlaneSettings")).getUnusedValueForIssue(issue, swimlaneSetting) != null);
  }

  @Override
  public void addIssueToSwimlane(final Entity issue, long swimlaneId, final Entity swimlaneSetting) {
    // The message is built once with the issue id and is reused by the last check unless the issue
    // is a draft.
    final String errorMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeSwimlaneRow.You_do_not_have_permission_to_edit_issue", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)});
    // First check: the current user must be able to update the issue.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE,issue);
      }
    }, errorMessage);
    // swimlaneId is the local id of an AttributeValue entity; combined with that type's id, it
    // loads the entity from the current thread session, cast to AttributeValue.
    final Entity value = DnqUtils.<Entity>cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(new PersistentEntityId((((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("AttributeValue", false)), swimlaneId)), "AttributeValue");
    // If no such value entity is found, an access security exception is thrown with the cannot-set
    // message.
    if (EntityOperations.equals(value, null)) {
      UserImpl.throwAccessSecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeSwimlaneRow.Can_t_set_value", new Object[]{PrimitiveAssociationSemantics.get(value, "name", String.class, null), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}));
      return;
    }
    // Turns the row name into a field value for the issue's project.
    final Object pValue = ((AttributeValueImpl) DnqUtils.getPersistentClassInstance(value, "AttributeValue")).getValueForProject(AssociationSemantics.<Entity>getToOne(issue, "project"), value);
    // A null value means the project's field cannot accept that name, and the cannot-set exception
    // is thrown.
    if (pValue == null) {
      UserImpl.throwAccessSecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeSwimlaneRow.Can_t_set_value", new Object[]{PrimitiveAssociationSemantics.get(value, "name", String.class, null), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}));
      return;
    }
    // The current value is read so that moving an issue into the row it already holds needs no
    // field-edit permission.
    final Object oldValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"));
    // Second check: passes when the old value is the same object as the new one (reference
    // comparison) or when the user may edit the field in the issue's project. A draft issue gets
    // the create-issue message instead. Only after this check is the new value written.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return oldValue == pValue || ((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSetting, "AttributeBasedSwimlaneSettings")).canUpdateSwimlaneField(issue, swimlaneSetting);
      }
    }, (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) ?
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeBasedSwimlaneSettings.You_do_not_have_permissions_to_create_issue_for_this_swimlane", new Object[0]) :
      errorMessage
    ));
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"), "CustomFieldPrototype")).setValue(issue, pValue, AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"));
  }

  /**
   * True when the issue's project is among the projects in which the current resident can access
   * the swimlane field prototype.
   */
  private boolean canUpdateSwimlaneField(Entity issue, Entity swimlaneSetting) {
    return QueryOperations.contains(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field"), "CustomFieldPrototype")).getAccessibleProjects(CurrentUserResidence.getResident(), false, AssociationSemantics.<Entity>getToOne(swimlaneSetting, "field")), AssociationSemantics.<Entity>getToOne(issue, "project"));
  }

  @Override
  public Iterable<Long> getUnsecuredSortedByIdSwimlanes(Entity sprint, Entity swimlaneSetting) {
    // Swimlane ids are the local ids of the value entities, sorted ascending; for example, ids 12,
    // 5, 9 come out as 5, 9, 12.
    return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(swimlaneSetting, "values"))).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return it.getId().getLocalId();
      }
    }).sort(new ISelector<Long, Comparable<?>>() {
      public Comparable<?> select(Long it) {
        return it;
      }
    }, true);
  }

  public static Entity constructor() {
    // Creates the entity through the instance registered in run.
    return ((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Passes the agile, field and names to setUpValues, with a callback that makes sure the agile's
   * swimlaneSettings is of this kind.
   */
  public static void updateSettings(final Entity agile, final Entity newField, Iterable<String> newSwimlaneValues) {
    SwimlaneSettingsImpl.setUpValues(agile, newField, newSwimlaneValues, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A settings entity of another kind is removed and the link is cleared.
        if (!(DnqUtils._instanceOf(AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"), "AttributeBasedSwimlaneSettings"))) {
          EntityOperations.remove(AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"));
          AggregationAssociationSemantics.<Entity>setOneToOne(agile, "swimlaneSettings", "parent", null);
        }
        // An empty link, including one just cleared, gets a new attribute-based settings entity;
        // an existing one of this kind is kept.
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"), null)) {
          AggregationAssociationSemantics.<Entity>setOneToOne(agile, "swimlaneSettings", "parent", AttributeBasedSwimlaneSettingsImpl.constructor());
        }
      }
    });
  }
}
