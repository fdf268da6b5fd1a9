/*
 * Persistent behaviour for board swimlane settings that group issues by the values of one custom
 * field. A settings entity links to a field prototype through "field" and to its board through
 * "parent". It stores the selected values as one "values" string, which getValues and setValues
 * convert through AgileImpl. init fills in a missing field and missing values. isSwimlane,
 * filterSwimlanes and getFilterSwimlanesQuery then match issues whose field value name is among
 * those values, and makeSwimlane writes those values onto an issue. Each instance method takes the
 * settings entity as its last argument and reaches related behaviour through
 * DnqUtils.getPersistentClassInstance.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.IssueBasedSwimlaneSettingsProvider;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneSettingsProvider;
import jetbrains.youtrack.agile.sprint.dto.SwimlanesDisabledSettingsProvider;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;

public class IssueBasedSwimlaneSettingsImpl extends SwimlaneSettingsImpl {
  /**
   * Entity type name under which run registers this instance and under which the static
   * constructor looks it up again.
   */
  private static String __ENTITY_TYPE__ = "IssueBasedSwimlaneSettings";

  /**
   * Registers this object as the behaviour instance for the entity type; the static constructor
   * depends on this lookup, so run has to happen before constructor is used.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds the base entity through the superclass, then links the given prototype as the swimlane
   * field.
   */
  protected Entity _constructor(Entity prototype, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "field", prototype);
    return entity;
  }

  /**
   * Chooses one default value from the values the board allows for the field. The FEATURE issue
   * type name wins when it is among them; otherwise the first possible value is taken. If no value
   * is found, nothing is written and "values" keeps its content.
   */
  private void resetValuesToDefault(final Entity entity) {
    Iterable<String> possibleValues = AgileExt.getPossibleValues(AssociationSemantics.getToOne(entity, "parent"), AssociationSemantics.getToOne(entity, "field"));

    String value = null;

    String presentation = IssueTypeSuppliedField.Types.FEATURE.getName();
    if (Sequence.fromIterable(possibleValues).contains(presentation)) {
      value = presentation;
    } else {
      value = Sequence.fromIterable(possibleValues).first();
    }

    if (value != null) {
      ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).setValues(Sequence.singleton(value), entity);
    }
  }

  /**
   * A prototype qualifies only when it is non-null and its type is a bundle field type.
   */
  public boolean isValidCustomFieldPrototype(Entity cfp, final Entity entity) {
    return !(EntityOperations.equals(cfp, null)) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(cfp, "AbstractCustomFieldPrototype")).getType(cfp) instanceof BundleCustomFieldType;
  }

  public String getCustomFieldTypeIsInvalidMessage(final Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueBasedSwimlaneSettings.Field_should_have_enum_1_or_enum_type", new Object[]{});
  }

  /**
   * swimlaneId is the local id of the issue that heads the swimlane; getIssueById turns it into an
   * entity. A missing issue raises LogicException. Both access checks run before
   * IssueExt.addSubtask, so a denied check leaves the issues unlinked.
   */
  public void addIssueToSwimlane(Entity issue, long swimlaneId, final Entity entity) {
    final Entity parent = ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getIssueById(swimlaneId, entity);
    if (EntityOperations.equals(parent, null)) {
      throw new LogicException("There is no such issue");
    }
    // The denial message is built eagerly with the parent's id, before the predicate is evaluated.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).isAccessible(Operation.LINK, parent);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueBasedSwimlaneSettings.You_do_not_have_access_to_add_subtasks_to_issue_{0}", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).getId(parent)}));
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.LINK, issue);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueBasedSwimlaneSettings.You_do_not_have_access_to_add_issue_{0}_as_a_subtask", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}));
    IssueExt.addSubtask(parent, issue);
  }

  /**
   * Returns the local ids of the sprint's issues that onlySwimlanes keeps. This method applies no
   * access filtering of its own.
   */
  public Iterable<Long> getUnsecuredSortedByIdSwimlanes(Entity sprint, final Entity entity) {
    return Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).onlySwimlanes(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getUnsortedIssues(false, null, sprint), sprint)).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return IssueExt.getLocalId(it);
      }
    });
  }

  /**
   * The "enabled" flag chooses the provider: an issue-based one carrying the field and values, or
   * the disabled provider for the sprint.
   */
  public SwimlaneSettingsProvider getSettingsProvider(Entity sprint, final Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null)) {
      return new IssueBasedSwimlaneSettingsProvider(sprint, AssociationSemantics.getToOne(entity, "field"), ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity));
    } else {
      return new SwimlanesDisabledSettingsProvider(sprint);
    }

  }

  public Entity getUsedField(final Entity entity) {
    return AssociationSemantics.getToOne(entity, "field");
  }

  public void setUsedField(Entity field, final Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "field", field);
  }

  /**
   * The field is filled first because resetValuesToDefault reads it. The first choice is the
   * prototype named like the issue-type field, when its type is a single bundle type. Otherwise it
   * is the first prototype of single-enum type among the distinct fields of all the board's
   * projects. If getFirst finds nothing, the field stays unset.
   */
  public void init(final Entity entity) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "field"), null)) {
      Iterable<Entity> projects = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "Agile")).getProjects(AssociationSemantics.getToOne(entity, "parent"));

      // Searches all CustomFieldPrototype entities by name, not only those attached to the board's
      // projects.
      Entity typeField = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "CustomFieldPrototype", new PropertyEqual("name", ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getFieldName())));
      if (!(EntityOperations.equals(typeField, null)) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(typeField, "AbstractCustomFieldPrototype")).getType(typeField) instanceof SingleBundleFieldType) {
        DirectedAssociationSemantics.setToOne(entity, "field", typeField);
      } else {
        // Flattens each project's "fields", removes duplicates, maps each project field to its
        // prototype, then keeps only prototypes of the single-enum type.
        DirectedAssociationSemantics.setToOne(entity, "field", QueryOperations.getFirst(CustomFieldPrototypeImpl.filterByType(Sequence.fromIterable(QueryOperations.distinct(Sequence.fromIterable(projects).translate(new ITranslator2<Entity, Entity>() {
          public Iterable<Entity> translate(Entity it) {
            return AssociationSemantics.getToMany(it, "fields");
          }
        }))).select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return AssociationSemantics.getToOne(it, "prototype");
          }
        }), (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType"))));
      }
    }

    // Defaults are applied only when no values are stored yet, so values the user has set survive
    // repeated init calls.
    if (Sequence.fromIterable(((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity)).isEmpty()) {
      ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).resetValuesToDefault(entity);
    }
  }

  /**
   * Looks up the issue's project field whose prototype is the settings field. If the project has
   * no such field, the issue is left untouched. Each stored value that the project field can
   * create is set on the issue in order; values it cannot create are skipped.
   */
  public void makeSwimlane(Entity issue, final Entity entity) {
    Iterable<String> values = ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity);
    Entity projectField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "field"))));
    if (EntityOperations.equals(projectField, null)) {
      return;
    }
    for (String value : Sequence.fromIterable(values)) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).canCreateValueFromString(value, projectField)) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "CustomFieldPrototype")).setValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).createValueFromString(value, projectField), AssociationSemantics.getToOne(entity, "field"));
      }

    }
  }

  /**
   * Collects the names of the issue's current values for the field and intersects them with the
   * stored values. For example, an issue value "Epic" with stored values "Epic" and "Feature"
   * gives the intersection "Epic", so the result is true.
   */
  public boolean isSwimlane(Entity issue, final Entity entity) {
    Iterable<String> seq = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "field"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "Field"), "name", String.class, null);
      }
    });
    return Sequence.fromIterable(seq).intersect(Sequence.fromIterable(((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity))).isNotEmpty();
  }

  /**
   * Parsing of the stored string is delegated to AgileImpl.toValuesSequence, the inverse of
   * toValuesString in setValues.
   */
  public Iterable<String> getValues(final Entity entity) {
    return AgileImpl.toValuesSequence((String) PrimitiveAssociationSemantics.get(entity, "values", String.class, null));
  }

  public void setValues(Iterable<String> values, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "values", AgileImpl.toValuesString(values), String.class);
  }

  /**
   * Only Issue entities can be swimlanes here; any other entity is reported as not accessible.
   */
  public boolean isSwimlaneAccessible(Entity swimlane, Operation op, Entity entity) {
    if (DnqUtils._instanceOf(swimlane, "Issue")) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(swimlane, "Issue"), "Issue")).isAccessible(op, DnqUtils.cast(swimlane, "Issue"));
    } else {
      return false;
    }
  }

  /**
   * Builds a persistent id from the Issue entity type id and the given local id, then loads it in
   * the current thread's transient session.
   */
  private Entity getIssueById(long swimlaneId, Entity entity) {
    return DnqUtils.cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(new PersistentEntityId(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Issue", false), swimlaneId)), "Issue");
  }

  /**
   * Builds one condition per stored value, each requiring the field link to reach a Field with
   * that name, and joins them with Or. For example, values A and B give Or(A, B). With isSwimlane
   * false the whole condition is negated, keeping issues that match none of the values. With no
   * stored values both modes return an empty Issue query, because the early return comes before
   * the negation.
   */
  public Iterable<Entity> filterSwimlanes(Iterable<Entity> issues, boolean isSwimlane, final Entity entity) {
    NodeBase node = null;
    for (String swimlaneType : Sequence.fromIterable(((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity))) {
      // The link is addressed by the field prototype's id, and the target entity type is Field.
      NodeBase linkEqual = new LinksEqualDecorator(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(entity, "field")), new PropertyEqual("name", swimlaneType), "Field");
      if (node == null) {
        node = linkEqual;
      } else {
        node = new Or(node, linkEqual);
      }
    }
    if (node == null) {
      return QueryOperations.empty("Issue");
    }
    if (!(isSwimlane)) {
      node = new UnaryNot(node);
    }
    return QueryOperations.query(issues, "Issue", node);
  }

  /**
   * Because && binds tighter than ||, this reads: there is no matching project field, or the issue
   * allows LINK and the field can either be empty or still has an unused value for the issue.
   */
  public boolean canMakeOrphan(Entity issue, final Entity entity) {
    Entity field = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "SwimlaneSettings")).getProjectFieldForIssue(issue, entity);
    return EntityOperations.equals(field, null) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.LINK, issue) && ((Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null) || ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "SwimlaneSettings")).getUnusedValueForIssue(issue, entity) != null);
  }

  /**
   * Acts only when the issue's parent matches the sprint. It then clears the issue's inward
   * subtask links, detaching it from its parent.
   */
  public void makeOrphan(Entity sprint, Entity issue, Entity entity) {
    if (((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).issueMatchesSprint(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue), sprint)) {
      IssueLinkPrototypeUtil.clearLinks(issue, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()));
    }
  }

  /**
   * Produces query text of the form "<field name>: -{v1}, -{v2}". For example, field "Type" with
   * values Feature and Bug gives "Type: -{Feature}, -{Bug}", using each value's presentation for
   * the board. An empty string is returned when swimlanes are disabled, the field is unset or no
   * values are stored.
   */
  public String getFilterSwimlanesQuery(final Entity entity) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null))) {
      return "";
    }
    Iterable<String> values = ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity);
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "field"), null) || !(Sequence.fromIterable(values).isNotEmpty())) {
      return "";
    }
    StringBuilder builder = new StringBuilder(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "field")));
    builder.append(": ");
    builder.append(IterableUtils.join(Sequence.fromIterable(values).select(new ISelector<String, String>() {
      public String select(String value) {
        return "-{" + AgileExt.getValuePresentation(AssociationSemantics.getToOne(entity, "parent"), AssociationSemantics.getToOne(entity, "field"), value) + "}";
      }
    }), ", "));
    return builder.toString();
  }

  /**
   * Gets the registered behaviour instance with a null entity and delegates creation to
   * _constructor; this depends on run having registered the instance.
   */
  public static Entity constructor(Entity prototype) {
    return ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(prototype, __ENTITY_TYPE__);
  }

  /**
   * The callback passed to setUpValues makes sure the board's swimlane settings are issue-based.
   * Settings of another kind are removed and unlinked first, so that the null check below creates
   * the new settings in the same call. Existing issue-based settings are kept as they are.
   */
  public static void updateSettings(final Entity agile, Entity prototype, Iterable<String> values) {
    SwimlaneSettingsImpl.setUpValues(agile, prototype, values, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(DnqUtils._instanceOf(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "IssueBasedSwimlaneSettings"))) {
          EntityOperations.remove(AssociationSemantics.getToOne(agile, "swimlaneSettings"));
          AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", null);
        }
        if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null)) {
          AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", IssueBasedSwimlaneSettingsImpl.constructor(prototype));
        }
      }
    });
  }
}
