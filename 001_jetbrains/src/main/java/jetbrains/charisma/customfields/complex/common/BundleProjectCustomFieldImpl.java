/*
 * Stores and checks a project-level custom field whose allowed values are the "children" Field
 * entities of a linked bundle, and keeps issue values and the field's ordered default values
 * consistent with that bundle. The flush trigger rejects a field with no bundle or with defaults
 * outside it; the setter and mover methods rewrite defaults and issue values by matching Field
 * names. All state lives on the Entity passed to each method, and the shared instance registered
 * by run() is what the other classes and the static constructor reach through
 * DnqUtils.getPersistentClassInstance. moveToBundle turns off rule processing, issue updates and
 * duplicate processing for its whole run and turns them back on in its finally block.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  /**
   * Entity type key used both to register this instance in run() and to look it up again in the
   * static constructor.
   */
  private static String __ENTITY_TYPE__ = "BundleProjectCustomField";
  /**
   * Key of the single entry that setAdditionalParameters reads and getAdditionalParameters writes.
   */
  private static final String BUNDLE_PARAM = "bundle";

  @Override
  public void run() {
    // Registers this object as the handler for the entity type, so later lookups by
    // "BundleProjectCustomField", such as in constructor() and moveValue(), return it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Adds nothing to the parent construction; the bundle link must still be set before flush, or
   * executeBeforeFlushTrigger throws.
   */
  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    final Entity entity = super._constructor(project, prototype, _entityType_);
    return entity;
  }

  public void executeBeforeFlushTrigger(final Entity entity) {
    // Parent checks run first, so their failures come before the bundle checks below.
    super.executeBeforeFlushTrigger(entity);
    // principal rule: REQUIRED; for role: bundle
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.No_bundle")))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.No_bundle")), (TransientEntity) entity));
    }
    // Fails when the bundle's children do not contain the defaults, taken in their stored order by
    // element-order property.
    if (!(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).containsSequence(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)))))) {
      // Builds the error text from the names of defaults that are not children of the bundle,
      // joined by ", ", e.g. defaults "A" and "B" missing from the bundle give "A, B".
      final String defaultValuesPresentation = IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(entity, "defaultValues"), AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }), ", ");
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Wrong_default_values_for_field_{0}_Bundle_{1}_doesn_t_contain_values_{2}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), defaultValuesPresentation})))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Wrong_default_values_for_field_{0}_Bundle_{1}_doesn_t_contain_values_{2}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), defaultValuesPresentation})), (TransientEntity) entity));
    }
    // Reached only after both checks pass, so default-value change handling sees a valid bundle
    // and valid defaults.
    processDefaultValuesChange(entity);
  }

  /**
   * True only when the parent allows the move and the target project has a field of the same
   * prototype that points at the same bundle, so issue values can stay as they are.
   */
  protected boolean canMoveValue(Entity project, Entity entity) {
    if (!(super.canMoveValue(project, entity))) {
      return false;
    }
    // First field of the target project sharing this field's prototype, or null when the project
    // has none.
    Entity thatField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "BundleProjectCustomField");

    // this bundle-project-custom-field has a bundle that equals new one
    return (!EntityOperations.equals(thatField, null) ? EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), AssociationSemantics.getToOne(thatField, "bundle")) : false);
  }

  public void moveValue(Entity issue, Entity project, Entity entity) {
    // When the value can be kept unchanged nothing is done; otherwise values are remapped into the
    // target project's bundle or cleared.
    if (!(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField")).canMoveValue(project, entity))) {
      final Entity newField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "BundleProjectCustomField");
      if (!(EntityOperations.equals(newField, null))) {
        // the project has custom-field, moving field to another bundle

        final Iterable<String> oldValueNames = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, String>() {
          public String select(Object it) {
            return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "Field"), "name", String.class, null);
          }
        });
        // Picks the target bundle's children whose names match an old value, e.g. an issue at
        // "High" gets the target bundle's "High" if one exists.
        final Iterable<Object> newValues = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(newField, "bundle"), "children")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return Sequence.fromIterable(oldValueNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
          }
        }).select(new ISelector<Entity, Object>() {
          public Object select(Entity it) {
            return it;
          }
        });
        // If the target field may not be empty and no name matched, the issue takes the target
        // field's default values; otherwise it gets the matched values, possibly none.
        if (!((Boolean) PrimitiveAssociationSemantics.get(newField, "canBeEmpty", Boolean.class, null)) && !(Sequence.fromIterable(newValues).isNotEmpty())) {
          // new field has no elements to set
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newField, "BundleProjectCustomField")).getDefaultValues(newField), AssociationSemantics.getToOne(entity, "prototype"));
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(newValues).toListSequence(), AssociationSemantics.getToOne(entity, "prototype"));
        }
      } else {
        // no such field in the project
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.<Object>emptyList()), AssociationSemantics.getToOne(entity, "prototype"));
      }
    }
  }

  /**
   * Accepted if the parent accepts the string or some bundle child has exactly that name.
   */
  public boolean canCreateValueFromString(String str, Entity entity) {
    return super.canCreateValueFromString(str, entity) || !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"), "Field", new PropertyEqual("name", str))));
  }

  /**
   * Tries exact name, then presentation equality, then the field's null-value text; a null string
   * or no match ends in the exception below.
   */
  public Object createValueFromString(final String str, Entity entity) {
    if (str != null) {
      // Exact name match among the bundle children, taking the first one found.
      Entity f = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"), "Field", new PropertyEqual("name", str)));
      if (!(EntityOperations.equals(f, null))) {
        return f;
      }

      // Fallback that compares each child's presentation text with the string using isEqual.
      f = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return isEqual(((FieldImpl) DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it), str);
        }
      }));
      if (!(EntityOperations.equals(f, null))) {
        return f;
      }

      // Case-insensitive match with the field's nullValueText means "no value", so null is
      // returned instead of a Field.
      if (str.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null))) {
        // special "no value" text
        return null;
      }
    }
    // Same localized message in both branches, naming the string and the prototype's name; only a
    // non-removed entity is attached.
    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", new Object[]{str, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)})))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", new Object[]{str, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)})), (TransientEntity) entity));
  }

  /**
   * Replaces the defaults while recording their order: the counter restarts at 0 and each added
   * item gets the counter after adding 256, so three items get 256, 512 and 768, and
   * getDefaultValues reads them back in the order given.
   */
  public void setDefaultValues(final Iterable<Entity> newDefaultValues, final Entity entity) {
    // The block is invoked at once only for its side effects; its return value is dropped.
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(newDefaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = item;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // The inner set stores the raised counter on the field and returns it, and that same
            // number becomes the item's element order.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  /**
   * Returns the defaults sorted ascending by the element order written in setDefaultValues, typed
   * as Object for callers that pass them on to setValues.
   */
  public Iterable<Object> getDefaultValues(Entity entity) {
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }
    });
  }

  public void setAdditionalParameters(Map<String, String> params, final Entity entity) {
    // A present bundle name switches the bundle; an absent one only requires that a bundle is
    // already set.
    String bundleName = MapSequence.fromMap(params).get(BUNDLE_PARAM);
    if (bundleName != null) {
      // Searches every FieldBundle by name, taking the first match, or null when none exists.
      final Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", bundleName)));
      // A different bundle makes the current defaults unusable, so they are cleared and the field
      // is allowed to be empty, which keeps the flush check on defaults from failing.
      if (!(EntityOperations.equals(bundle, AssociationSemantics.getToOne(entity, "bundle")))) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
            return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
          }
        }.invoke();
        PrimitiveAssociationSemantics.set(entity, "canBeEmpty", true, Boolean.class);
      }
      // Runs after the clearing above, so a missing bundle still leaves the defaults cleared and
      // canBeEmpty set to true before the exception.
      if (EntityOperations.equals(bundle, null)) {
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]", (TransientEntity) entity));
      }
      DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    } else {
      // With no parameter given, a field that has no bundle yet cannot be completed.
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Parameter [bundle] is required")) : new ConstraintsValidationException(new UserConstraintValidationException("Parameter [bundle] is required", (TransientEntity) entity));
      }
    }
  }

  public Map<String, String> getAdditionalParameters(Entity entity) {
    // One-entry map from "bundle" to the current bundle's name, the inverse of what
    // setAdditionalParameters reads.
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{BUNDLE_PARAM}).withValues(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)});
  }

  public Entity getBundle(Entity entity) {
    return AssociationSemantics.getToOne(entity, "bundle");
  }

  /**
   * Same reset as the first step of setDefaultValues: no defaults and the order counter back to 0.
   */
  protected void clearDefaults(final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
      }
    }.invoke();
  }

  /**
   * True if the field may be empty, or if at least one default's name is also a child name in the
   * given bundle, e.g. defaults "Low" and "High" against children "High" and "Normal" share
   * "High".
   */
  public boolean canMoveToBundle(Entity bundle, Entity entity) {
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) || Sequence.fromIterable(AssociationSemantics.getToMany(bundle, "children")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }).distinct().intersect(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }).distinct()).isNotEmpty();
  }

  /**
   * Points the field at a new bundle, remaps its defaults by name, then rewrites each issue's
   * values page by page with side effects switched off.
   */
  public void moveToBundle(final Entity newBundle, final Entity entity) {
    // The following switches are paired with their reversal in the finally block, so an exception
    // part way through still restores normal processing.
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      IssueImpl.setUpdateEnabled(false);
      IssueImpl.setDuplicatesProcessingEnabled(false);
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();

      // Set first, so every later read of the bundle link in this method sees the new bundle.
      DirectedAssociationSemantics.setToOne(entity, "bundle", newBundle);

      // Names shared by the new bundle's children and the old defaults, each turned into the first
      // child of the new bundle with that name.
      Iterable<Entity> newDefaults = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }).distinct().intersect(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }).distinct()).select(new ISelector<String, Entity>() {
        public Entity select(String it) {
          return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(newBundle, "children"), "Field", new PropertyEqual("name", it)));
        }
      }).toListSequence();
      // Writes the remapped defaults with fresh order numbers; the issue loop below falls back to
      // these.
      setDefaultValues(newDefaults, entity);

      // Flushes the bundle and defaults before any issue is changed.
      DnqUtils.getCurrentTransientSession().flush();

      int processed = 0;
      boolean goon = true;
      while (goon) {
        goon = false;
        // Takes the next page of the project's issues: skip the ones already handled, then take
        // processed + 100 - processed, which is 100, e.g. issues 0 to 99, then 100 to 199.
        Iterable<Entity> unprocessed = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"), processed), processed + 100 - processed)).toListSequence();

        for (Entity issue : Sequence.fromIterable(unprocessed)) {
          // Names of the issue's current values under the old bundle.
          final Iterable<String> oldValueNames = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, String>() {
            public String select(Object it) {
              return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "Field"), "name", String.class, null);
            }
          });
          // New bundle children whose names match, copied to a list before being set on the issue.
          Iterable<Object> newValues = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return Sequence.fromIterable(oldValueNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
            }
          }).select(new ISelector<Entity, Object>() {
            public Object select(Entity it) {
              return it;
            }
          }).toListSequence();
          // An issue left with no matching value on a field that cannot be empty receives the new
          // defaults instead.
          if (Sequence.fromIterable(newValues).isEmpty() && !((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null))) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity), AssociationSemantics.getToOne(entity, "prototype"));
          } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(entity, "prototype"));
          }
          // Counts handled issues so the next page skips them.
          processed++;
          // Any issue seen keeps the loop going; an empty page leaves this false and stops it.
          goon = true;
        }
        // Flushes each page before loading the next one.
        DnqUtils.getCurrentTransientSession().flush();
      }
    } finally {
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      // Turns issue updates and duplicate processing back on after the event marker is removed and
      // before the rule engine stops ignoring the thread.
      IssueImpl.setUpdateEnabled(true);
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * The copy links to the same bundle and gets the source's defaults in their stored order, with
   * new order numbers assigned by setDefaultValues.
   */
  public Entity clone(Entity prototype, Entity entity) {
    Entity newField = DnqUtils.cast(super.clone(prototype, entity), "BundleProjectCustomField");
    DirectedAssociationSemantics.setToOne(newField, "bundle", AssociationSemantics.getToOne(entity, "bundle"));
    ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newField, "BundleProjectCustomField")).setDefaultValues(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)), newField);
    return newField;
  }

  protected boolean shouldSetDefaultValuesForDrafts(Entity entity) {
    // True for an entity not yet saved or one whose defaults changed in the current session.
    return EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "defaultValues");
  }

  public static Entity constructor(Entity project, Entity prototype) {
    // Uses the instance registered in run() to build a new entity of this type.
    return ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  private static boolean isEqual(Object first, Object second) {
    // Null-tolerant equality: two nulls are equal, a null and a non-null are not.
    return (first != null ? first.equals(second) : first == second);
  }
}
