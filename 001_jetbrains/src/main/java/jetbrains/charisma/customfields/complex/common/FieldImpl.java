/*
 * A Field entity belongs to one bundle through the aggregation link "children"/"bundle" and
 * carries a name, an ordinal, a description and a colorIndex. Before each flush, the name of a new
 * or renamed field is trimmed and validated. merge runs the registered field-merge handlers inside
 * a user-action job, with the rule engine, issue updates and duplicate processing suspended for
 * that work, and then deletes the source field. Entities are built through the static constructors
 * or through findOrCreate. findOrCreate's creator narrows its query only by the chosen parameters
 * and fills in every parameter on a newly created entity.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Set;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class FieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Field";
  /**
   * Joined with a colour index by getIndexColor, giving values such as "c3".
   */
  private final static String CLASS_PREFIX = "c";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The new entity is attached to its bundle before its properties are set.
   */
  protected Entity _constructor(Entity bundle, String name, int ordinal, String description, String typeName) {
    Entity __this__ = super._constructor(typeName);

    AggregationAssociationSemantics.setManyToOne(bundle, "children", "bundle", __this__);

    PrimitiveAssociationSemantics.set(__this__, "name", name, String.class);

    PrimitiveAssociationSemantics.set(__this__, "ordinal", Integer.valueOf(ordinal), Integer.class);

    PrimitiveAssociationSemantics.set(__this__, "description", description, String.class);

    return __this__;
  }

  protected Entity _constructor(Entity bundle, String typeName) {
    Entity __this__ = super._constructor(typeName);

    AggregationAssociationSemantics.setManyToOne(bundle, "children", "bundle", __this__);

    return __this__;
  }

  /**
   * Runs only for new fields or fields whose "name" changed. The trimmed name is written back, so
   * a name such as "  Bug " is stored as "Bug", and a name that is blank after trimming is
   * rejected.
   */
  public void executeBeforeFlushTrigger(final Entity field) {
    super.executeBeforeFlushTrigger(field);

    if (EntityOperations.isNew(field) || EntityOperations.hasChanges((TransientEntity) field, "name")) {
      PrimitiveAssociationSemantics.set(field, "name", trim((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)), String.class);

      if (isNullOrEmpty((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null))) {
        // For a removed field the exception carries no entity reference; otherwise the field is
        // attached to it.
        throw EntityOperations.isRemoved(field) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name_can_t_be_empty"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name_can_t_be_empty"), (TransientEntity) field));
      }

      String capitalizedName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name");

      Constraints.assertNoBadChars(field, "name", capitalizedName, "</>");
      Constraints.assertNameIsOk(field, "name", capitalizedName, "..");
    }
  }

  /**
   * Always throws: NullPointerException for a null entity, UnsupportedOperationException
   * otherwise.
   */
  public Entity createCopy(Entity bundle, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getPresentation(Entity field) {
    return (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }

  public void setColor(int index, Entity field) {
    PrimitiveAssociationSemantics.set(field, "colorIndex", Integer.valueOf(index), Integer.class);
  }

  public String getMyColor(Entity field) {
    // A field with no colorIndex is treated as index 0, giving "c0".
    return getIndexColor((Integer) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, Integer.valueOf(0)));
  }

  /**
   * Flattens the problems reported by every registered checker, in checker order, into one list;
   * the identity select only adapts each checker's list to a sequence.
   */
  public List<DeleteFieldProblem> getDeleteFieldProblems(final Entity field) {
    return ListSequence.fromList(((DeleteFieldCheckers) ServiceLocator.getBean("deleteFieldCheckers")).getCheckers()).translate(new ITranslator2<DeleteFieldChecker, DeleteFieldProblem>() {
      public Iterable<DeleteFieldProblem> translate(DeleteFieldChecker checker) {
        return ListSequence.fromList(checker.getDeleteFieldProblems(field)).select(new ISelector<DeleteFieldProblem, DeleteFieldProblem>() {
          public DeleteFieldProblem select(DeleteFieldProblem problem) {
            return problem;
          }
        });
      }
    }).toListSequence();
  }

  /**
   * Both fields must share a bundle, otherwise IllegalArgumentException is thrown before any job
   * is created. The work is handed to the user-action job container under the label "Merge two
   * fields".
   */
  public void merge(final Entity to, final Entity fieldCopy) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(to, "bundle"), AssociationSemantics.getToOne(fieldCopy, "bundle")))) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Can_t_merge_two_fields_from_different_bundles"));
    }

    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        // The switches below are turned off before the transaction and restored in the finally
        // block in reverse order, so they are reset even if a handler throws.
        try {
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
          // These are static switches on IssueImpl; the finally block sets them back to true, not
          // to their earlier values.
          IssueImpl.setDuplicatesProcessingEnabled(false);
          IssueImpl.setUpdateEnabled(false);
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              ListSequence.fromList(((MergeFieldHandlers) ServiceLocator.getBean("mergeFieldHandlers")).getHandlers()).visitAll(new IVisitor<MergeFieldHandler>() {
                public void visit(MergeFieldHandler h) {

                  h.handleFieldMerge(fieldCopy, to);

                  // Flushing after each handler persists its changes before the next handler runs.
                  DnqUtils.getCurrentTransientSession().flush();
                }
              });

              // The source field is removed last, inside the same transaction as the handlers.
              EntityOperations.remove(fieldCopy);
            }
          });
        } finally {
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();

          IssueImpl.setUpdateEnabled(true);
          IssueImpl.setDuplicatesProcessingEnabled(true);

          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    }, "Merge two fields", fieldCopy, to);
  }

  /**
   * Copies name and ordinal as they are, even when null. A missing description becomes "<no
   * description>" and a missing colorIndex becomes 0.
   */
  public void copyProperties(Entity field, final Entity fieldCopy) {
    PrimitiveAssociationSemantics.set(fieldCopy, "name", (Comparable) PrimitiveAssociationSemantics.get(field, "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(fieldCopy, "ordinal", (Comparable) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(fieldCopy, "description", (Comparable) PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>"), String.class);
    PrimitiveAssociationSemantics.set(fieldCopy, "colorIndex", (Comparable) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, Integer.valueOf(0)), Integer.class);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal, String description) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, description, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static String getIndexColor(int index) {
    // Index 3 gives "c3"; no range check is done, so -1 gives "c-1".
    return CLASS_PREFIX + index;
  }

  /**
   * Assigns 0, 1, 2, … in iteration order, so fields [a, b, c] get ordinals 0, 1 and 2 whatever
   * they held before.
   */
  public static void reorder(final Iterable<Entity> fields) {
    int i = 0;
    for (Entity f : Sequence.fromIterable(fields)) {
      PrimitiveAssociationSemantics.set(f, "ordinal", Integer.valueOf(i++), Integer.class);
    }
  }

  public static String trim(String str) {
    return (str == null) ? null : str.trim();
  }

  public static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * The query starts from the parent creator's query and adds one filter for each listed
   * parameter. Example: with queriedParams {"bundle", "name"}, matching ignores ordinal and
   * description, yet created() still sets all four values on a new entity.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity bundle, final String name, final int ordinal, final String description, Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final Entity __var__bundle = bundle;
    final String __var__name = name;
    final int __var__ordinal = ordinal;
    final String __var__description = description;

    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("bundle")) {
          result = QueryOperations.query(result, "Field", new LinkEqual("bundle", __var__bundle));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "Field", new PropertyEqual("name", __var__name));
        }
        if (queriedParams.contains("ordinal")) {
          result = QueryOperations.query(result, "Field", new PropertyEqual("ordinal", Integer.valueOf(__var__ordinal)));
        }
        if (queriedParams.contains("description")) {
          result = QueryOperations.query(result, "Field", new PropertyEqual("description", __var__description));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        parent.created(entity);
        // The parent's created callback runs first; then the entity is attached to the bundle and
        // given the captured values.
        AggregationAssociationSemantics.setManyToOne(__var__bundle, "children", "bundle", entity);
        PrimitiveAssociationSemantics.set(entity, "name", __var__name, String.class);
        PrimitiveAssociationSemantics.set(entity, "ordinal", Integer.valueOf(__var__ordinal), Integer.class);
        PrimitiveAssociationSemantics.set(entity, "description", __var__description, String.class);
      }
    };
  }

  public static Entity findOrCreate(Entity bundle, String name, int ordinal, String description, String[] queriedParams) {
    // Turns the parameter-name array into a set and passes it to getEntityCreator, then calls
    // create on the resulting creator.
    return getEntityCreator(__ENTITY_TYPE__, bundle, name, ordinal, description, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
